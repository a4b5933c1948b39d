package io.flutter.plugins.firebase.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Delivers {@link RemoteMessage}s to registered listeners on the main thread.
 *
 * <p>When a message arrives while no listener is registered, the message is held in memory
 * instead of being dropped, and delivered as soon as a listener registers.
 *
 * <p>Pending messages are a session cache, not a durable queue. They are capped by count and
 * age so an abandoned process does not retain an unbounded number of push payloads.
 */
class FlutterFirebaseRemoteMessageDispatcher {
  private static final String TAG = "FLTFireMsgDispatcher";

  /**
   * After 50 pending messages, each new arrival evicts the oldest one.
   */
  static final int MAX_PENDING_MESSAGES = 50;
  /**
   * Measured with elapsedRealtime, which keeps counting through deep sleep and ignores wall-clock
   * changes.
   */
  static final long PENDING_MESSAGE_LIFETIME_MS = 60_000;

  interface Clock {
    long elapsedRealtime();
  }

  /** Receives an incoming remote message. */
  interface Listener {
    void onRemoteMessage(@NonNull RemoteMessage remoteMessage);
  }

  /**
   * Created lazily under the class lock. It posts to the main looper and forwards every message to
   * the LiveData observers.
   */
  @Nullable private static FlutterFirebaseRemoteMessageDispatcher instance;

  @NonNull
  static synchronized FlutterFirebaseRemoteMessageDispatcher getInstance() {
    if (instance == null) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      instance =
          new FlutterFirebaseRemoteMessageDispatcher(
              mainHandler::post,
              SystemClock::elapsedRealtime,
              remoteMessage ->
                  FlutterFirebaseRemoteMessageLiveData.getInstance()
                      .notifyObservers(remoteMessage));
    }
    return instance;
  }

  @NonNull private final Executor mainThread;
  @NonNull private final Clock clock;
  @Nullable private final Listener everyMessageListener;
  /**
   * These collections have no lock. deliver changes them on the main thread, so addListener and
   * removeListener need to run there too.
   */
  @NonNull private final List<Listener> listeners = new ArrayList<>();

  @NonNull
  private final ArrayDeque<PendingMessage> pendingMessages = new ArrayDeque<>();

  /**
   * At most one drop is logged per gap without listeners, so a backlog cannot flood the log.
   */
  private boolean loggedDroppedMessages = false;

  @VisibleForTesting
  FlutterFirebaseRemoteMessageDispatcher(
      @NonNull Executor mainThread,
      @NonNull Clock clock,
      @Nullable Listener everyMessageListener) {
    this.mainThread = mainThread;
    this.clock = clock;
    this.everyMessageListener = everyMessageListener;
  }

  /** Dispatches a received message; always delivered on the main thread. */
  void dispatch(@NonNull RemoteMessage remoteMessage) {
    mainThread.execute(() -> deliver(remoteMessage));
  }

  /**
   * Registers a listener and immediately delivers any messages held while no listener existed,
   * dropping those older than {@link #PENDING_MESSAGE_LIFETIME_MS}.
   */
  void addListener(@NonNull Listener listener) {
    listeners.add(listener);
    // Re-arm the drop log for the next message gap rather than logging once for the lifetime of
    // the dispatcher.
    loggedDroppedMessages = false;
    long now = clock.elapsedRealtime();
    while (!pendingMessages.isEmpty()) {
      PendingMessage pending = pendingMessages.poll();
      // Strictly older than the lifetime is dropped. Received at 10_000 and drained at 70_001
      // gives 60_001, so it is dropped; at 70_000 it is delivered.
      if (now - pending.receivedAt > PENDING_MESSAGE_LIFETIME_MS) {
        logDroppedMessage(pending.message, "no engine listened to onMessage in time");
      } else {
        // The whole backlog goes only to the first listener added after the gap. The queue is
        // empty afterwards.
        listener.onRemoteMessage(pending.message);
      }
    }
  }

  /** Unregisters a listener; unknown listeners are ignored. */
  void removeListener(@NonNull Listener listener) {
    listeners.remove(listener);
  }

  private void logDroppedMessage(@NonNull RemoteMessage remoteMessage, @NonNull String reason) {
    if (!loggedDroppedMessages) {
      loggedDroppedMessages = true;
      Log.w(
          TAG,
          "Dropped foreground message "
              + remoteMessage.getMessageId()
              + ": "
              + reason
              + ".");
    }
  }

  private void deliver(@NonNull RemoteMessage remoteMessage) {
    // Sees every message, including ones that are only queued below.
    if (everyMessageListener != null) {
      everyMessageListener.onRemoteMessage(remoteMessage);
    }
    if (listeners.isEmpty()) {
      pendingMessages.add(new PendingMessage(remoteMessage, clock.elapsedRealtime()));
      // Added first, then trimmed. The 51st message evicts the oldest, so the newest 50 are kept.
      if (pendingMessages.size() > MAX_PENDING_MESSAGES) {
        PendingMessage dropped = pendingMessages.poll();
        logDroppedMessage(dropped.message, "too many waiting for onMessage");
      }
      return;
    }
    // Copy so a listener that detaches (mutating `listeners`) mid-dispatch cannot throw.
    for (Listener listener : new ArrayList<>(listeners)) {
      listener.onRemoteMessage(remoteMessage);
    }
  }

  private static final class PendingMessage {
    @NonNull final RemoteMessage message;
    final long receivedAt;

    PendingMessage(@NonNull RemoteMessage message, long receivedAt) {
      this.message = message;
      this.receivedAt = receivedAt;
    }
  }
}
