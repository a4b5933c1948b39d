package io.flutter.plugins.firebase.messaging;

import androidx.annotation.Nullable;

/**
 * Pure "should the background isolate start" decision, free of Android framework dependencies.
 */
final class BackgroundHandlerStartDecision {
  enum Action {
    /** Start the background isolate and run the Dart handler. */
    START,
    /** Leave persisted handles intact. */
    SKIP,
    /** The installed build has opted out: clear any persisted handles. */
    SKIP_AND_CLEAR,
  }

  private BackgroundHandlerStartDecision() {}

  /**
   * Decides whether a background isolate may start.
   *
   * @param callbackHandle the persisted Dart callback handle, or 0 when none is registered.
   * @param manifestEnabled the build-time {@code firebase_messaging_background_handler_enabled}
   *     value, or {@code null} when it is absent or unreadable. Only an explicit {@code false}
   *     from the installed build opts out.
   * @return the action to take; never allows starting without a non-zero callback handle.
   */
  static Action decide(long callbackHandle, @Nullable Boolean manifestEnabled) {
    // An explicit opt-out wins even when no handle is stored, so it still clears leftovers. A null
    // value (absent or unreadable) never opts out.
    if (Boolean.FALSE.equals(manifestEnabled)) {
      return Action.SKIP_AND_CLEAR;
    }
    if (callbackHandle == 0L) {
      return Action.SKIP;
    }
    return Action.START;
  }

  @Nullable
  static Boolean manifestValue(@Nullable Object value) {
    // Accepts a Boolean or a case-insensitive "true"/"false" string. Any other value, such as
    // "yes", "0" or a number, gives null and so does not opt out.
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value instanceof String) {
      String string = (String) value;
      if ("true".equalsIgnoreCase(string)) {
        return true;
      }
      if ("false".equalsIgnoreCase(string)) {
        return false;
      }
    }
    return null;
  }
}
