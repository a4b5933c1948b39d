/*
 * Exercises the gate on the application context: it reads the stored plugin handle and the
 * manifest's opt-out flag, caches the flag until resetForTests, and clears the handle preferences
 * either at once or on a background task that awaitClearForTests waits for. The helpers here store
 * handles and flip the meta-data so the receiver test can reuse them.
 */
package io.flutter.plugins.firebase.messaging;

import static io.flutter.plugins.firebase.messaging.BackgroundHandlerStartDecision.Action.*;
import static io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundExecutor.*;
import static io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundGate.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs on the app's shipped manifest, whose meta-data enables the background handler. */
@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingBackgroundGateTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** Stores the handles as the Flutter engine's side would. */
  static SharedPreferences storeHandles(Context context) {
    SharedPreferences preferences =
        context.getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
    // commit writes synchronously, so the gate sees both handles as soon as this returns; 42 is
    // just a non-zero handle.
    preferences.edit().putLong(CALLBACK_HANDLE_KEY, 42L).putLong(USER_CALLBACK_HANDLE_KEY, 7L).commit();
    return preferences;
  }

  /** Sets the installed package's meta-data as a build that opts out ships it. */
  static void optOut(Context context) {
    // Edits the installed package info that Robolectric's package manager returns, so the gate's
    // next uncached read finds false in the meta-data.
    shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName())
        .applicationInfo
        .metaData
        .putBoolean(METADATA_KEY, false);
  }

  /**
   * The manifest flag is cached statically, so it is reset before and after each test or an
   * opt-out would leak into the next.
   */
  @Before
  @After
  public void resetCache() {
    resetForTests();
  }

  @Test
  public void storedHandleStartsAndNoHandleSkips() {
    assertEquals(SKIP, decide(context));
    storeHandles(context);
    assertEquals(START, decide(context));
    assertFalse(handlerDisabled(context));
  }

  @Test
  public void optOutSkipsAndClearsEveryHandle() throws InterruptedException {
    optOut(context);
    SharedPreferences preferences = storeHandles(context);
    assertEquals(SKIP_AND_CLEAR, decide(context));
    assertTrue(handlerDisabled(context));

    // The synchronous clear is checked first, then handles are stored again so the async path has
    // something to remove.
    clearHandles(context);
    assertTrue(preferences.getAll().isEmpty());
    storeHandles(context);
    clearHandlesAsync(context);
    awaitClearForTests();
    assertTrue(preferences.getAll().isEmpty());
  }

  @Test
  public void nullContextSkipsAndIsNotCached() {
    storeHandles(context);
    optOut(context);
    // A null context yields SKIP without reading or caching the flag, so the next real read still
    // sees the opt-out.
    assertEquals(SKIP, decide(null));
    assertEquals(SKIP_AND_CLEAR, decide(context));
  }

  @Test
  public void manifestIsReadOnceUntilReset() {
    storeHandles(context);
    assertEquals(START, decide(context));
    // The opt-out comes after the first read, so the cached flag keeps START until the cache is
    // reset.
    optOut(context);
    assertEquals(START, decide(context));
    resetForTests();
    assertEquals(SKIP_AND_CLEAR, decide(context));
  }
}
