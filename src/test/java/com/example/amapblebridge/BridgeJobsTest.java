package com.example.amapblebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lightbox.LightBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
  static final String AMAP = "AUTONAVI_STANDARD_BROADCAST_SEND";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<ActivityController<?>> activities = new ArrayList<>();
  private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  private LightBox box;
  private MainActivity main;

  @Before public void plugInBoxAndOpenApp() {
    box = new LightBox().attach(app);
    forgetSignals(app);
    main = open(MainActivity.class);
  }

  @After public void closeEverything() {
    for (ActivityController<?> controller : activities) controller.pause().stop().destroy();
    for (ServiceController<?> controller : services.values()) controller.destroy();
  }

  @Test public void startAsksPermissionsRunsInForegroundConnectsAndSyncsSettings() {
    click(main, R.id.button_start);
    String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
    assertEquals(List.of(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
        List.of(asked));
    shadowOf(app).grantPermissions(asked);
    main.onRequestPermissionsResult(7, asked, new int[] {0, 0});
    run();
    assertNotNull(shadowOf(services.get(BridgeService.class.getName()).get()).getLastForegroundNotification());
    assertEquals("已连接 AMAP-TRAFFIC-LIGHT", text(main, R.id.text_status));
    assertArrayEquals(new byte[] {0x01, 100, 100}, box.writes(7).get(0));
    assertEquals("设备设置已同步", BridgeService.deviceSettingsStatus);
  }

  @Test public void deniedPermissionsSayWhyAndStartNothing() {
    click(main, R.id.button_start);
    main.onRequestPermissionsResult(7, shadowOf(main).getLastRequestedPermission().requestedPermissions,
        new int[] {-1, -1});
    run();
    assertEquals(app.getString(R.string.status_permission_denied), text(main, R.id.text_status));
    assertTrue(services.isEmpty());
  }

  @Test public void trafficLightBroadcastBecomesCruiseFrameAndLanesAndRoadReachThePanel() {
    startBridge();
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 60073).putExtra("lightsData",
        "[{\"dir\":1,\"status\":0,\"countdown\":30},{\"dir\":2,\"status\":1,\"countdown\":12}]"));
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 13012).putExtra("EXTRA_DRIVE_WAY",
        "{\"drive_way_enabled\":\"true\",\"drive_way_size\":2,\"drive_way_info\":"
            + "[{\"drive_way_number\":0,\"drive_way_lane_Back_icon\":1},"
            + "{\"drive_way_number\":1,\"drive_way_lane_Back_icon\":0}]}"));
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 60021).putExtra("curRoadName", "长安街"));
    run();
    assertArrayEquals(new byte[] {1, 0, 0, 0, 'G', 12, 0, 'R', 30, 0, 'G', 12, 0, 'O', 0, 0},
        box.writes(3).get(0));
    String panel = texts(main.findViewById(R.id.signal_preview));
    assertTrue(panel, panel.contains("绿灯") && panel.contains("第 1 道 · 左转"));
    assertTrue(panel, panel.contains("车道 · 2 条") && panel.contains("当前道路 · 长安街"));
  }

  @Test public void flatFieldsGoOutAsTl1TextOnTheCommandCharacteristic() {
    box = new LightBox(2, 7).attach(app);
    startBridge();
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 60073)
        .putExtra("trafficLightStatus", 1).putExtra("redLightCountDownSeconds", 30));
    run();
    assertEquals(List.of("TL1,1,R,30\n"), ascii(box.writes(2)));
  }

  @Test public void testButtonsSendEachColourAndNeedPermissionsFirst() {
    click(main, R.id.button_red);
    assertEquals(app.getString(R.string.permission_start_first), ShadowToast.getTextOfLatestToast());
    startBridge();
    for (int id : new int[] {R.id.button_red, R.id.button_yellow, R.id.button_green, R.id.button_off}) {
      click(main, id);
      run();
    }
    assertEquals(List.of("TL1,1,R,5\n", "TL1,2,Y,5\n", "TL1,3,G,5\n", "TL1,4,O,0\n"), ascii(box.writes(2)));
    assertTrue(text(main, R.id.text_status).startsWith("手动测试：OFF"));
  }

  @Test public void stopEndsTheServiceAndSaysStopped() {
    startBridge();
    click(main, R.id.button_stop);
    run();
    assertTrue(services.isEmpty());
    assertEquals(app.getString(R.string.status_stopped), text(main, R.id.text_status));
  }

  @Test public void settingsScreenSavesEachControlAndWritesItToTheBox() {
    startBridge();
    click(main, R.id.button_settings);
    SettingsActivity settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
    click(settings, R.id.switch_buzzer);
    click(settings, R.id.switch_ten_second_beep);
    ((RadioGroup) settings.findViewById(R.id.led_wiring)).check(R.id.wiring_3v3);
    ((RadioGroup) settings.findViewById(R.id.display_type)).check(R.id.display_direct);
    SeekBar volume = settings.findViewById(R.id.volume_level);
    volume.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    click(settings, R.id.switch_auto_start);
    run();
    assertFalse(settings.findViewById(R.id.switch_mirror_display).isEnabled());
    assertEquals("蜂鸣器音量 95%", text(settings, R.id.volume_label));
    assertEquals("{auto_start=true, buzzer_enabled=false, buzzer_volume=95, common_anode=true, "
        + "direct_display=true, ten_second_beep=true}",
        new java.util.TreeMap<>(app.getSharedPreferences("bridge_settings", 0).getAll()).toString());
    List<byte[]> written = box.writes(7);
    assertArrayEquals(new byte[] {0x1a, 95, 100}, written.get(written.size() - 1));
    assertEquals("设备设置已同步", text(settings, R.id.text_buzzer_status));
  }

  @Test public void previewPanelAndFullscreenPageShowTheLight() {
    assertTrue(texts(main.findViewById(R.id.signal_preview)).contains("等待信号灯数据"));
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 60073)
        .putExtra("lightsData", "[{\"dir\":2,\"status\":0,\"countdown\":7}]"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    click(main, R.id.button_fullscreen);
    SignalScreenActivity screen = open(SignalScreenActivity.class, shadowOf(main).getNextStartedActivity());
    String page = texts(screen.getWindow().getDecorView());
    assertTrue(page, page.contains("红灯") && page.contains("07") && page.contains("退出全屏"));
    assertTrue(texts(main.findViewById(R.id.signal_preview)).contains("红灯"));
  }

  @Test public void overlayAsksPermissionTogglesAndStopsFromItsNotification() {
    click(main, R.id.button_overlay);
    Intent ask = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
    main.onActivityResult(8, Activity.RESULT_CANCELED, null);
    assertEquals("请允许显示在其他应用上层", ShadowToast.getTextOfLatestToast());
    ShadowSettings.setCanDrawOverlays(true);
    main.onActivityResult(8, Activity.RESULT_OK, null);
    run();
    assertTrue(OverlayService.isRunning());
    assertEquals("关闭悬浮窗", text(main, R.id.button_overlay));
    click(main, R.id.button_overlay);
    run();
    assertFalse(OverlayService.isRunning());
    click(main, R.id.button_overlay);
    run();
    try {
      shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1002).actions[0].actionIntent.send();
    } catch (android.app.PendingIntent.CanceledException e) {
      throw new AssertionError(e);
    }
    run();
    assertFalse(OverlayService.isRunning());
    assertEquals("开启悬浮窗", text(main, R.id.button_overlay));
  }

  @Test public void diagnosticsShowTheLastBroadcast() {
    click(main, R.id.button_diagnostics);
    run();
    assertEquals(app.getString(R.string.raw_waiting), text(main, R.id.text_raw));
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 60021).putExtra("curRoadName", "长安街"));
    run();
    assertTrue(text(main, R.id.text_raw).contains("curRoadName=长安街"));
    click(main, R.id.button_diagnostics);
    assertEquals(View.GONE, main.findViewById(R.id.text_raw).getVisibility());
    assertEquals("查看广播诊断", text(main, R.id.button_diagnostics));
  }

  @Test public void openNavigationAppOrToastWhenMissing() {
    click(main, R.id.button_open_amap);
    assertEquals(app.getString(R.string.amap_unavailable), ShadowToast.getTextOfLatestToast());
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.autonavi.amapauto");
    PackageInfo amap = new PackageInfo();
    amap.packageName = "com.autonavi.amapauto";
    shadowOf(app.getPackageManager()).installPackage(amap);
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolve(launch));
    click(main, R.id.button_open_amap);
    assertEquals("com.autonavi.amapauto", shadowOf(main).getNextStartedActivity().getPackage());
  }

  @Test public void bootStartsTheBridgeOnlyWithAutoStartAndPermissions() {
    app.getSharedPreferences("bridge_settings", 0).edit().putBoolean("auto_start", true).commit();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    run();
    assertTrue(services.isEmpty());
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    run();
    assertEquals("已连接 AMAP-TRAFFIC-LIGHT", BridgeService.currentStatus);
  }

  @Test public void flasherOpensFromTheBridge() {
    click(main, R.id.button_flasher);
    Intent flasher = shadowOf(main).getNextStartedActivity();
    assertEquals(amap.trafficlight.flasher.MainActivity.class.getName(), flasher.getComponent().getClassName());
    assertTrue(flasher.getBooleanExtra("amap.trafficlight.flasher.OPENED_FROM_BRIDGE", false));
    open(amap.trafficlight.flasher.MainActivity.class, flasher);
  }

  @Test public void eachFirmwareLevelGetsTheSettingsItHoldsAndSaysWhatIsMissing() {
    app.getSharedPreferences("bridge_settings", 0).edit().putBoolean("ten_second_beep", true).commit();
    assertEquals("已有设置已同步。调节音量和亮度需 C3 v1.4.2", syncWith(new LightBox(2, 6)));
    assertArrayEquals(new byte[] {0x03}, box.writes(6).get(0));
    assertEquals("设备设置已同步。切换数码管类型需更新 C3 固件", syncWith(new LightBox(2, 5)));
    assertEquals("当前固件不支持同步设置，请更新 C3 固件", syncWith(new LightBox(2)));
    assertEquals("设备缺少约定的 BLE 服务，请确认烧录的是本项目固件", syncWith(new LightBox(3)));
    box = new LightBox(2, 4).attach(app);
    startBridge();
    assertEquals("旧固件仅同步蜂鸣器总开关，请更新 C3 固件", BridgeService.deviceSettingsStatus);
    app.getSharedPreferences("bridge_settings", 0).edit().putBoolean("ten_second_beep", false).commit();
    app.getSharedPreferences("bridge_settings", 0).edit().putBoolean("buzzer_enabled", false).commit();
    run();
    assertEquals(List.of("\u0001", "\u0000"), ascii(box.writes(4)));
  }

  @Test public void droppedLinkSaysSoThenReconnectsAndSyncsAgain() {
    startBridge();
    box.drop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals("BLE 已断开，正在重连…", text(main, R.id.text_status));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    run();
    assertEquals("已连接 AMAP-TRAFFIC-LIGHT", text(main, R.id.text_status));
    assertEquals(2, box.writes(7).size());
  }

  @Test public void bluetoothTurnedOffWhileScanningScansAgainOnceItIsBackOn() {
    box.leave(app);
    startBridge();
    assertEquals("正在扫描 AMAP-TRAFFIC-LIGHT…", text(main, R.id.text_status));
    // As Android does, turning Bluetooth off ends the scan without a callback.
    BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
    for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) scanner.stopScan(callback);
    shadowOf(adapter).setEnabled(false);
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertEquals("蓝牙未开启", text(main, R.id.text_status));
    box.attach(app);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    run();
    assertEquals("已连接 AMAP-TRAFFIC-LIGHT", text(main, R.id.text_status));
  }

  private String syncWith(LightBox connected) {
    box = connected.attach(app);
    startBridge();
    String status = BridgeService.deviceSettingsStatus == null
        ? BridgeService.currentStatus : BridgeService.deviceSettingsStatus;
    click(main, R.id.button_stop);
    run();
    return status;
  }

  /**
   * Clears what LiveSignals keeps from earlier tests: the clock restarts with each test, so old
   * lanes, road name and cruise mode would otherwise still look fresh.
   */
  static void forgetSignals(Application app) {
    LiveSignals.acquire(app);
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 10001).putExtra("TYPE", 0)
        .putExtra("CUR_ROAD_NAME", ""));
    app.sendBroadcast(new Intent(AMAP).putExtra("KEY_TYPE", 13012));
    shadowOf(Looper.getMainLooper()).idle();
    LiveSignals.release(app);
    LiveSignals.raw = "";
    LiveSignals.show(TrafficLight.off());
  }

  void startBridge() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    click(main, R.id.button_start);
    run();
  }

  /** Runs the services the app started or stopped, as Android would, then lets time pass. */
  void run() {
    for (int round = 0; round < 4; round++) {
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        Intent started = intent;
        services.computeIfAbsent(started.getComponent().getClassName(),
            name -> Robolectric.buildService(serviceClass(name), started).create())
            .withIntent(started).startCommand(0, 1);
      }
      while ((intent = shadowOf(app).getNextStoppedService()) != null) {
        ServiceController<?> stopped = services.remove(intent.getComponent().getClassName());
        if (stopped != null) stopped.destroy();
      }
      services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf()
          && controller.destroy() != null);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
  }

  private static Class<? extends Service> serviceClass(String name) {
    try {
      return Class.forName(name).asSubclass(Service.class);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  private <T extends Activity> T open(Class<T> type) {
    return open(type, new Intent(app, type));
  }

  private <T extends Activity> T open(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    activities.add(controller);
    return controller.get();
  }

  private static android.content.pm.ResolveInfo resolve(Intent launch) {
    android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = launch.getPackage();
    info.activityInfo.name = "MainMapActivity";
    return info;
  }

  static void click(Activity activity, int id) {
    View view = activity.findViewById(id);
    assertTrue(view.performClick() || view instanceof android.widget.CompoundButton);
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String texts(View view) {
    if (view instanceof TextView) return ((TextView) view).getText() + "\n";
    StringBuilder all = new StringBuilder();
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        all.append(texts(((ViewGroup) view).getChildAt(index)));
      }
    }
    return all.toString();
  }

  static List<String> ascii(List<byte[]> values) {
    List<String> texts = new ArrayList<>();
    for (byte[] value : values) texts.add(new String(value, StandardCharsets.US_ASCII));
    return texts;
  }
}
