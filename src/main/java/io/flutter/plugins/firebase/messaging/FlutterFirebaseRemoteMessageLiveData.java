package io.flutter.plugins.firebase.messaging;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;

import com.google.firebase.messaging.RemoteMessage;

/** The app's one LiveData of incoming remote messages, fed by the dispatcher. */
class FlutterFirebaseRemoteMessageLiveData extends LiveData<RemoteMessage> {
  @Nullable private static FlutterFirebaseRemoteMessageLiveData instance;

  @NonNull
  static synchronized FlutterFirebaseRemoteMessageLiveData getInstance() {
    if (instance == null) {
      instance = new FlutterFirebaseRemoteMessageLiveData();
    }
    return instance;
  }

  /** Hands the message to the observers; must run on the main thread. */
  void notifyObservers(@NonNull RemoteMessage remoteMessage) {
    setValue(remoteMessage);
  }
}
