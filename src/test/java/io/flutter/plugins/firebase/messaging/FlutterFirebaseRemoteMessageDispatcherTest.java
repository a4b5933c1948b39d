/*
 * Tests the dispatcher's fan-out and its hold-back queue: messages dispatched with no listener are
 * kept for the first listener that joins, capped in count and age, while the catch-all listener
 * given to the constructor sees every message. The test instance runs deliveries inline and reads
 * time from a mutable field, so holding and expiry are deterministic.
 */
package io.flutter.plugins.firebase.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.lifecycle.Observer;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseRemoteMessageDispatcherTest {
  /**
   * The fake clock; tests advance it to age the held messages.
   */
  private long now = 10_000;
  private final List<String> everyMessage = new ArrayList<>();
  /**
   * Runnable::run makes dispatch deliver synchronously, and the third argument receives every
   * message whoever else is listening.
   */
  private final FlutterFirebaseRemoteMessageDispatcher dispatcher =
      new FlutterFirebaseRemoteMessageDispatcher(Runnable::run, () -> now, recorder(everyMessage));

  private static RemoteMessage message(String id) {
    Bundle extras = new Bundle();
    extras.putString("google.message_id", id);
    return new RemoteMessage(extras);
  }

  private static FlutterFirebaseRemoteMessageDispatcher.Listener recorder(List<String> ids) {
    return message -> ids.add(message.getMessageId());
  }

  @Test
  public void appInstanceFeedsLiveDataAndHoldsMessagesForTheFirstListener() {
    List<String> observed = new ArrayList<>();
    List<String> received = new ArrayList<>();
    Observer<RemoteMessage> observer = message -> observed.add(message.getMessageId());
    FlutterFirebaseRemoteMessageLiveData.getInstance().observeForever(observer);
    FlutterFirebaseRemoteMessageDispatcher app = FlutterFirebaseRemoteMessageDispatcher.getInstance();
    FlutterFirebaseRemoteMessageDispatcher.Listener listener = recorder(received);

    // Both messages arrive with no listener, so the LiveData observer sees each one after idle,
    // and the listener added afterwards gets both held messages at once.
    app.dispatch(message("a"));
    app.dispatch(message("b"));
    shadowOf(Looper.getMainLooper()).idle();
    app.addListener(listener);
    app.removeListener(listener);
    FlutterFirebaseRemoteMessageLiveData.getInstance().removeObserver(observer);

    assertEquals(List.of("a", "b"), observed);
    assertEquals(List.of("a", "b"), received);
  }

  @Test
  public void deliversToEveryListenerUntilRemoved() {
    List<String> staying = new ArrayList<>();
    List<String> leaving = new ArrayList<>();
    FlutterFirebaseRemoteMessageDispatcher.Listener stayer = recorder(staying);
    dispatcher.addListener(stayer);
    // This listener removes itself while being notified; it must get message 1 only and must not
    // disturb delivery to the other listener.
    dispatcher.addListener(
        new FlutterFirebaseRemoteMessageDispatcher.Listener() {
          @Override
          public void onRemoteMessage(RemoteMessage remoteMessage) {
            leaving.add(remoteMessage.getMessageId());
            dispatcher.removeListener(this);
          }
        });

    dispatcher.dispatch(message("1"));
    dispatcher.dispatch(message("2"));
    dispatcher.removeListener(stayer);
    dispatcher.dispatch(message("3"));

    assertEquals(List.of("1", "2"), staying);
    assertEquals(List.of("1"), leaving);
    assertEquals(List.of("1", "2", "3"), everyMessage);
  }

  @Test
  public void holdsTheNewestFiftyForTheFirstListenerOnly() {
    List<String> first = new ArrayList<>();
    List<String> second = new ArrayList<>();
    // The loop dispatches one more message than the cap, so the oldest, 0, is dropped and the
    // first listener gets 1 through 50.
    for (int i = 0; i <= FlutterFirebaseRemoteMessageDispatcher.MAX_PENDING_MESSAGES; i++) {
      dispatcher.dispatch(message(String.valueOf(i)));
    }
    dispatcher.addListener(recorder(first));
    // Held messages are handed out once, so the second listener gets none.
    dispatcher.addListener(recorder(second));

    assertEquals(50, first.size());
    assertEquals("1", first.get(0));
    assertEquals(List.of(), second);
  }

  @Test
  public void dropsHeldMessagesOlderThanTheLifetime() {
    List<String> received = new ArrayList<>();
    FlutterFirebaseRemoteMessageDispatcher.Listener listener = recorder(received);
    dispatcher.dispatch(message("kept"));
    // A message exactly one lifetime old is still delivered, so the bound is inclusive.
    now += FlutterFirebaseRemoteMessageDispatcher.PENDING_MESSAGE_LIFETIME_MS;
    dispatcher.addListener(listener);
    dispatcher.removeListener(listener);

    dispatcher.dispatch(message("dropped"));
    // One millisecond past the lifetime, the held message is dropped before the listener joins.
    now += FlutterFirebaseRemoteMessageDispatcher.PENDING_MESSAGE_LIFETIME_MS + 1;
    dispatcher.addListener(listener);

    assertEquals(List.of("kept"), received);
  }
}
