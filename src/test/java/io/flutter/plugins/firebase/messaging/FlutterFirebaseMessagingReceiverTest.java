/*
 * Drives the receiver end to end through a broadcast: a push reaches a dispatcher listener, and a
 * push to an opted-out build ends with the stored handles removed.
 */
package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingReceiverTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> received = new ArrayList<>();
  /**
   * One listener instance is kept so that removeListener in teardown matches the one that was
   * added.
   */
  private final FlutterFirebaseRemoteMessageDispatcher.Listener listener =
      message -> received.add(message.getMessageId());

  @Before
  public void listen() {
    // The gate's cached manifest flag is reset so an opt-out from another test cannot decide this
    // one.
    FlutterFirebaseMessagingBackgroundGate.resetForTests();
    FlutterFirebaseRemoteMessageDispatcher.getInstance().addListener(listener);
  }

  @After
  public void stopListening() {
    FlutterFirebaseRemoteMessageDispatcher.getInstance().removeListener(listener);
    FlutterFirebaseMessagingBackgroundGate.resetForTests();
  }

  private void push(String id) {
    context.sendBroadcast(
        new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id));
    // Idling the main looper runs the broadcast's onReceive and any delivery posted to the main
    // thread before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void pushReachesTheListener() {
    push("m1");
    assertEquals(List.of("m1"), received);
  }

  @Test
  public void pushToAnOptedOutBuildClearsTheHandles() throws InterruptedException {
    FlutterFirebaseMessagingBackgroundGateTest.optOut(context);
    SharedPreferences preferences = FlutterFirebaseMessagingBackgroundGateTest.storeHandles(context);
    push("m2");
    // The receiver clears the handles on a background task, so the test waits for it before
    // checking the preferences.
    FlutterFirebaseMessagingBackgroundGate.awaitClearForTests();
    assertTrue(preferences.getAll().isEmpty());
  }
}
