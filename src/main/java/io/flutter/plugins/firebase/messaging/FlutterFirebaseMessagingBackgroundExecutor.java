package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * Reads and clears the callback handles that the Flutter engine's side persists for background
 * message handling.
 */
final class FlutterFirebaseMessagingBackgroundExecutor {
  /** The SharedPreferences file that holds the handles. */
  static final String SHARED_PREFERENCES_KEY = "io.flutter.firebase.messaging.callback";
  /** The plugin's own callback handle, which starts the background isolate. */
  static final String CALLBACK_HANDLE_KEY = "callback_handle";
  /** The user's Dart background handler, kept beside the plugin handle. */
  static final String USER_CALLBACK_HANDLE_KEY = "user_callback_handle";

  private FlutterFirebaseMessagingBackgroundExecutor() {}

  /** The persisted plugin callback handle, or 0 when none is stored or the context is null. */
  static long readPluginCallbackHandle(@Nullable Context context) {
    if (context == null) {
      return 0L;
    }
    return preferences(context).getLong(CALLBACK_HANDLE_KEY, 0L);
  }

  /** Removes every persisted callback handle; does nothing for a null context. */
  static void clearCallbackHandles(@Nullable Context context) {
    if (context == null) {
      return;
    }
    preferences(context)
        .edit()
        .remove(CALLBACK_HANDLE_KEY)
        .remove(USER_CALLBACK_HANDLE_KEY)
        .commit();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
  }
}
