package io.flutter.plugins.firebase.messaging;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start: does the host's part, pushing a message to the app for each id in
 * -Dids=a,b, and listens as an engine would. Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingReceiverExample {
  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    for (String id : System.getProperty("ids", "").split(",")) {
      context.sendBroadcast(
          new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id));
    }
    FlutterFirebaseRemoteMessageDispatcher.getInstance()
        .addListener(message -> System.out.println("received " + message.getMessageId()));
    shadowOf(Looper.getMainLooper()).idle();
  }
}
