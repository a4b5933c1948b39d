package io.flutter.plugins.firebase.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives a push that Android delivers from Firebase Cloud Messaging, hands the message to the
 * dispatcher and gates the background handler. Starting the background isolate on START is the
 * Flutter engine's part.
 */
public class FlutterFirebaseMessagingReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    FlutterFirebaseRemoteMessageDispatcher.getInstance()
        .dispatch(new RemoteMessage(intent.getExtras()));
    if (FlutterFirebaseMessagingBackgroundGate.decide(context)
        == BackgroundHandlerStartDecision.Action.SKIP_AND_CLEAR) {
      FlutterFirebaseMessagingBackgroundGate.clearHandlesAsync(context);
    }
  }
}
