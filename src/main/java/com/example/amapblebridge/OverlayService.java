/*
 * Foreground service that floats a SignalPanel over other apps in the top-right corner and redraws
 * it every 250 ms. Other components use the static running instance to check whether it is active
 * and to hide the bubble while the full-screen page covers it. The service holds a LiveSignals
 * reference from onCreate to onDestroy. It stops itself if the overlay permission is missing or
 * revoked, or when its notification's stop action sends STOP.
 */
package com.example.amapblebridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/** Foreground overlay window showing the recognized signal. */
public final class OverlayService extends Service {
  private static final String CHANNEL = "traffic_overlay";
  private static final String STOP = "stop_overlay";

  /**
   * Set in onCreate and cleared in onDestroy; isRunning and setFullScreenVisible read it.
   */
  private static OverlayService running;
  /** True while the full-screen signal page is in front of the overlay. */
  private static boolean fullScreenVisible;

  static boolean isRunning() { return running != null; }

  /** Hide the bubble while the full-screen page covers it, restore after. */
  static void setFullScreenVisible(boolean visible) {
    fullScreenVisible = visible;
    // The panel is null until the window is attached. The flag is still stored so the next refresh
    // tick applies it.
    if (running != null && running.panel != null) {
      running.panel.setVisibility(visible ? View.GONE : View.VISIBLE);
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      // Stops if overlay permission is revoked while running; onDestroy then removes the window.
      if (!Settings.canDrawOverlays(OverlayService.this)) { stopSelf(); return; }
      if (panel != null) {
        // Visibility is reapplied every tick, which also covers a flag set before the panel
        // existed.
        panel.setVisibility(fullScreenVisible ? View.GONE : View.VISIBLE);
        if (!fullScreenVisible) panel.render();
      }
      handler.postDelayed(this, 250);
    }
  };
  private SignalPanel panel;
  private WindowManager windows;

  @Override public void onCreate() {
    super.onCreate();
    running = this;
    LiveSignals.acquire(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's stop action arrives as a start command with this action.
    if (intent != null && STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // startForeground is called before any early stop, as a service started with
    // startForegroundService must call it promptly.
    startForeground(1002, notification());
    if (!Settings.canDrawOverlays(this)) { stopSelf(); return START_NOT_STICKY; }
    // Repeated start commands do not add a second window.
    if (panel != null) return START_NOT_STICKY;  // already attached

    windows = getSystemService(WindowManager.class);
    SignalPanel floating = new SignalPanel(this, SignalPanel.Size.OVERLAY);
    floating.setElevation(SignalPanel.dp(this, 8));
    floating.setTooltipText("点击全屏显示");
    // Tap to open the full-screen signal page.
    floating.setOnClickListener(v -> startActivity(
        new Intent(this, SignalScreenActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

    // 230 dp wide with wrapped height. Not focusable, so key input keeps going to the app
    // underneath.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        SignalPanel.dp(this, 230), WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    // With END gravity, x is measured from the right edge, so the bubble sits 12 dp in from the
    // top-right corner.
    params.gravity = Gravity.TOP | Gravity.END;
    params.x = SignalPanel.dp(this, 12);
    params.y = SignalPanel.dp(this, 12);
    try {
      windows.addView(floating, params);
      // Assigned only after addView succeeds, so onDestroy removes only a window that was actually
      // attached.
      panel = floating;
      refresh.run();
    } catch (WindowManager.BadTokenException | SecurityException e) {
      // Permission missing or the window system rejected the overlay.
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  private Notification notification() {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "信号灯悬浮窗",
        NotificationManager.IMPORTANCE_LOW));
    // IMMUTABLE is required for PendingIntents on recent Android. UPDATE_CURRENT refreshes extras
    // on an existing matching intent.
    int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    PendingIntent open = PendingIntent.getActivity(this, 1,
        new Intent(this, SignalScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
    // A different request code from the open intent keeps the two PendingIntents distinct.
    PendingIntent stop = PendingIntent.getService(this, 2,
        new Intent(this, OverlayService.class).setAction(STOP), flags);
    return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle("信号灯悬浮窗").setContentText("点按打开全屏")
        .setContentIntent(open)
        .addAction(new Notification.Action.Builder(null, "关闭悬浮窗", stop).build())
        .setOngoing(true).build();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    handler.removeCallbacks(refresh);
    // removeViewImmediate takes the window off before the service goes away.
    if (panel != null) windows.removeViewImmediate(panel);
    running = null;
    LiveSignals.release(this);
    super.onDestroy();
  }
}
