package io.flutter.plugins.firebase.messaging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Gates background message handling.
 *
 * <p>A background isolate starts only when the installed build does not opt out through the
 * manifest <em>and</em> a callback handle has been persisted. The manifest value is read once and
 * cached. A confirmed opt-out clears the persisted handles.
 */
final class FlutterFirebaseMessagingBackgroundGate {
  /** The build-time manifest key gating background isolate startup. */
  static final String METADATA_KEY = "firebase_messaging_background_handler_enabled";

  private static final String TAG = "FLTFireBGExecutor";
  private static final Object manifestLock = new Object();
  /**
   * Runs one task at a time in FIFO order. Clears never overlap, and awaitClearForTests can wait
   * behind every clear queued before it.
   */
  private static final Executor clearExecutor = Executors.newSingleThreadExecutor();

  // Guarded by manifestLock. The flag (not a nullable field) records "read" so a failed or
  // absent manifest value is cached too and the ApplicationInfo lookup never repeats per message.
  private static boolean manifestRead;

  @Nullable private static Boolean manifestEnabled;

  private FlutterFirebaseMessagingBackgroundGate() {}

  /** Gates a background delivery; see {@link BackgroundHandlerStartDecision}. */
  static BackgroundHandlerStartDecision.Action decide(@Nullable Context context) {
    context = applicationContext(context);
    return BackgroundHandlerStartDecision.decide(
        FlutterFirebaseMessagingBackgroundExecutor.readPluginCallbackHandle(context),
        manifestEnabled(context));
  }

  /** Whether the installed build has opted out, based on the cached manifest value. */
  static boolean handlerDisabled(@Nullable Context context) {
    return Boolean.FALSE.equals(manifestEnabled(applicationContext(context)));
  }

  /** Clears persisted callback handles for a confirmed opt-out. */
  static void clearHandles(@Nullable Context context) {
    FlutterFirebaseMessagingBackgroundExecutor.clearCallbackHandles(applicationContext(context));
  }

  /** Clears persisted callback handles on a background single-thread executor. */
  static void clearHandlesAsync(@Nullable Context context) {
    // Resolve the application context before queueing, so the task keeps the app-wide context
    // rather than the caller's.
    final Context appContext = applicationContext(context);
    clearExecutor.execute(() -> clearHandles(appContext));
  }

  @VisibleForTesting
  static void awaitClearForTests() throws InterruptedException {
    CountDownLatch latch = new CountDownLatch(1);
    // This runs only after all earlier queued clears have finished, so the countdown shows they
    // are done.
    clearExecutor.execute(latch::countDown);
    if (!latch.await(5, TimeUnit.SECONDS)) {
      throw new AssertionError("callback handle clear did not finish");
    }
  }

  @VisibleForTesting
  static void resetForTests() {
    synchronized (manifestLock) {
      manifestRead = false;
      manifestEnabled = null;
    }
  }

  @Nullable
  private static Boolean manifestEnabled(@Nullable Context context) {
    synchronized (manifestLock) {
      if (manifestRead) {
        return manifestEnabled;
      }
    }
    // A null context is not cached, so a later call with a real context still reads the manifest.
    if (context == null) {
      return null;
    }
    // Read outside the lock; the guarded block below keeps whichever value landed first.
    final Boolean value = loadManifestEnabled(context);
    // Two threads may both load the value. Only the first store sticks, and every caller returns
    // that same cached value.
    synchronized (manifestLock) {
      if (!manifestRead) {
        manifestEnabled = value;
        manifestRead = true;
      }
      return manifestEnabled;
    }
  }

  @Nullable
  private static Boolean loadManifestEnabled(@NonNull Context context) {
    try {
      ApplicationInfo applicationInfo =
          context
              .getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      // A missing bundle or key gives null. Null is cached and does not opt out.
      if (applicationInfo.metaData == null
          || !applicationInfo.metaData.containsKey(METADATA_KEY)) {
        return null;
      }
      return BackgroundHandlerStartDecision.manifestValue(applicationInfo.metaData.get(METADATA_KEY));
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup is cached as null too, so it is logged at most once per cache reset.
      Log.w(TAG, "Could not read " + METADATA_KEY + " from the manifest.", e);
      return null;
    }
  }

  @Nullable
  private static Context applicationContext(@Nullable Context context) {
    if (context == null) {
      return null;
    }
    Context applicationContext = context.getApplicationContext();
    // Falls back to the given context when it has no application context.
    return applicationContext != null ? applicationContext : context;
  }
}
