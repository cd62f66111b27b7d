/*
 * Control screen that starts and stops the bridge service, tests colours, toggles the overlay and
 * opens the other screens. A 250 ms main-thread loop renders the preview panel and copies status
 * text from BridgeService, OverlayService and LiveSignals into views. Commands go to BridgeService
 * as foreground-service intents whose action picks start or test. Runtime permissions and the
 * overlay permission are checked first, and the bridge is started again once they are granted. The
 * activity holds a LiveSignals reference from onStart to onStop so broadcasts are received while
 * it is visible.
 */
package com.example.amapblebridge;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {
  private static final int REQUEST_PERMISSIONS = 7;
  private static final int REQUEST_OVERLAY = 8;

  private TextView status, raw;
  private Button overlay;
  /**
   * Shown whenever BridgeService.currentStatus is null; stop, permission denial and start change
   * which idle message appears.
   */
  private int idleStatus = R.string.status_idle;
  private SignalPanel panel;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Re-posts itself every 250 ms until onStop removes it. Its views must already exist, so it only
   * runs after onCreate.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      panel.render();
      updateText(status, BridgeService.currentStatus == null
          ? getString(idleStatus) : BridgeService.currentStatus);
      updateText(overlay, OverlayService.isRunning() ? "关闭悬浮窗" : "开启悬浮窗");
      // Raw broadcast text is copied only while the diagnostics view is open.
      if (raw.getVisibility() == View.VISIBLE) {
        updateText(raw, LiveSignals.raw.isEmpty()
            ? getString(R.string.raw_waiting) : LiveSignals.raw);
      }
      handler.postDelayed(this, 250);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    styleSystemBars();
    setContentView(R.layout.activity_main);
    status = findViewById(R.id.text_status);
    raw = findViewById(R.id.text_raw);

    panel = new SignalPanel(this, SignalPanel.Size.PREVIEW);
    ((FrameLayout) findViewById(R.id.signal_preview)).addView(panel);

    overlay = findViewById(R.id.button_overlay);
    overlay.setOnClickListener(v -> toggleOverlay());
    findViewById(R.id.button_fullscreen).setOnClickListener(v ->
        startActivity(new Intent(this, SignalScreenActivity.class)));
    findViewById(R.id.button_diagnostics).setOnClickListener(v -> {
      // The same button both shows and hides the raw view and swaps its own label to match.
      boolean show = raw.getVisibility() != View.VISIBLE;
      raw.setVisibility(show ? View.VISIBLE : View.GONE);
      ((Button) v).setText(show ? "收起广播诊断" : "查看广播诊断");
    });

    findViewById(R.id.button_start).setOnClickListener(v -> startBridge());
    findViewById(R.id.button_stop).setOnClickListener(v -> stopBridge());
    findViewById(R.id.button_open_amap).setOnClickListener(v -> openAmapAuto());
    findViewById(R.id.button_settings).setOnClickListener(v ->
        startActivity(new Intent(this, SettingsActivity.class)));
    // The extra tells the opened screen it was launched from this app.
    findViewById(R.id.button_flasher).setOnClickListener(v -> startActivity(
        new Intent(this, amap.trafficlight.flasher.MainActivity.class)
            .putExtra(amap.trafficlight.flasher.MainActivity.EXTRA_OPENED_FROM_BRIDGE, true)));
    findViewById(R.id.button_red).setOnClickListener(v -> sendTest("R"));
    findViewById(R.id.button_yellow).setOnClickListener(v -> sendTest("Y"));
    findViewById(R.id.button_green).setOnClickListener(v -> sendTest("G"));
    findViewById(R.id.button_off).setOnClickListener(v -> sendTest("O"));
  }

  @Override protected void onStart() {
    super.onStart();
    // Acquiring before the first refresh keeps the receiver registered while the screen is
    // visible. Running refresh directly paints at once and starts the loop.
    LiveSignals.acquire(this);
    refresh.run();
  }

  @Override protected void onStop() {
    // Stopping the loop first means no refresh runs after the LiveSignals reference is given up.
    handler.removeCallbacks(refresh);
    LiveSignals.release(this);
    super.onStop();
  }

  private void styleSystemBars() {
    getWindow().setStatusBarColor(0xFFF2F5FA);
    getWindow().setNavigationBarColor(0xFFF2F5FA);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  private void openAmapAuto() {
    // Null when the package is not installed or has no launcher entry.
    Intent launch = getPackageManager().getLaunchIntentForPackage("com.autonavi.amapauto");
    if (launch != null) {
      try {
        startActivity(launch);
        return;
      } catch (ActivityNotFoundException | SecurityException ignored) {
        // Treat as unavailable below.
      }
    }
    Toast.makeText(this, R.string.amap_unavailable, Toast.LENGTH_SHORT).show();
  }

  private void toggleOverlay() {
    Intent service = new Intent(this, OverlayService.class);
    // A running overlay is stopped. Otherwise it is started if permitted, or the user is sent to
    // the permission screen.
    if (OverlayService.isRunning()) {
      stopService(service);
    } else if (Settings.canDrawOverlays(this)) {
      startForegroundService(service);
    } else {
      startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName())), REQUEST_OVERLAY);
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result code is not used; the permission is checked again directly to decide whether to
    // start the overlay.
    if (requestCode != REQUEST_OVERLAY) return;
    if (Settings.canDrawOverlays(this)) {
      startForegroundService(new Intent(this, OverlayService.class));
    } else {
      Toast.makeText(this, "请允许显示在其他应用上层", Toast.LENGTH_SHORT).show();
    }
  }

  private void startBridge() {
    List<String> missing = missingPermissions();
    if (!missing.isEmpty()) {
      // The start is abandoned here. onRequestPermissionsResult calls startBridge again once every
      // permission is granted.
      requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
      return;
    }
    // Undoes a stopped or denied idle message left by an earlier attempt.
    idleStatus = R.string.status_idle;
    Intent intent = new Intent(this, BridgeService.class)
        .setAction(BridgeService.ACTION_START);
    startForegroundService(intent);
  }

  private void stopBridge() {
    stopService(new Intent(this, BridgeService.class));
    idleStatus = R.string.status_stopped;
    // Set at once so the label does not wait for the next refresh tick.
    status.setText(R.string.status_stopped);
  }

  private void sendTest(String color) {
    // Tests need the same permissions as the bridge but do not request them; the user is told to
    // start the bridge first.
    if (!missingPermissions().isEmpty()) {
      Toast.makeText(this, R.string.permission_start_first, Toast.LENGTH_SHORT).show();
      return;
    }
    Intent intent = new Intent(this, BridgeService.class)
        .setAction(BridgeService.ACTION_TEST)
        .putExtra(BridgeConfig.EXTRA_TEST_COLOR, color);
    startForegroundService(intent);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode != REQUEST_PERMISSIONS) return;
    boolean denied = false;
    // Any entry that is not granted marks the whole request as denied.
    for (int result : grantResults) denied |= result != PackageManager.PERMISSION_GRANTED;
    if (denied) {
      idleStatus = R.string.status_permission_denied;
      status.setText(R.string.status_permission_denied);
    } else {
      startBridge();
    }
  }

  private List<String> missingPermissions() {
    List<String> permissions = new ArrayList<>();
    // From API 31, Bluetooth scan and connect are runtime permissions. Earlier versions need
    // location permission for Bluetooth scanning.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      addIfMissing(permissions, android.Manifest.permission.BLUETOOTH_SCAN);
      addIfMissing(permissions, android.Manifest.permission.BLUETOOTH_CONNECT);
    } else {
      addIfMissing(permissions, android.Manifest.permission.ACCESS_COARSE_LOCATION);
      addIfMissing(permissions, android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
    return permissions;
  }

  private void addIfMissing(List<String> permissions, String permission) {
    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(permission);
    }
  }

  private static void updateText(TextView view, String text) {
    // Skips setText when the text is unchanged, so the 250 ms loop does not re-layout views
    // needlessly.
    if (!TextUtils.equals(view.getText(), text)) view.setText(text);
  }
}
