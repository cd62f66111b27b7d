/*
 * Bridges parsed traffic-light signals from LiveSignals to a BLE peripheral while running as a
 * foreground service. It scans for a device advertising BridgeConfig.SERVICE_UUID, connects, looks
 * up the command, cruise and settings characteristics, and then writes to them. Traffic-light
 * commands and device-settings writes share one queue, drained by flushPending, which allows a
 * single GATT write at a time; each write completion calls it again. Disconnects and failures
 * clear the per-connection state and schedule a rescan after 5 seconds. Status text goes to the
 * static fields, the log, the ongoing notification and a package-local broadcast.
 */
package com.example.amapblebridge;

import amap.traffic.CruiseLights;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class BridgeService extends Service {
  public static final String ACTION_START = "com.example.amapblebridge.START";
  public static final String ACTION_STOP = "com.example.amapblebridge.STOP";
  public static final String ACTION_TEST = "com.example.amapblebridge.TEST";

  private static final String TAG = "AmapBleBridge";
  private static final String CHANNEL_ID = "bridge";
  private static final int NOTIFICATION_ID = 1001;

  /**
   * Latest status text from publish, readable by other classes in the package; cleared in
   * onDestroy.
   */
  static String currentStatus;
  /**
   * Describes settings-sync progress for the current connection; reset to null on disconnect,
   * reconnect and destroy.
   */
  static String deviceSettingsStatus;

  /**
   * Receives the GATT callbacks (connectGatt is given this handler), scan retries and settings
   * retries, so removeCallbacksAndMessages(null) in onDestroy cancels all pending retries at once.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Incremented before each light command write, so the first command after start carries 1.
   */
  private final AtomicLong sequence = new AtomicLong();

  private BluetoothAdapter adapter;
  private BluetoothLeScanner scanner;
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic commandCharacteristic;
  private BluetoothGattCharacteristic cruiseCharacteristic;
  private BluetoothGattCharacteristic settingsCharacteristic;
  private SharedPreferences settings;
  private boolean scanning;
  /**
   * Only one GATT write may be outstanding; set by startWrite when the stack accepts a write,
   * cleared in onCharacteristicWrite or when the connection is dropped.
   */
  private boolean writeInFlight;
  private boolean supportsDisplayType;
  private boolean supportsLevels;
  private boolean supportsOptions;
  /**
   * A settings write waiting to go out; flushPending sends it before any pending light command.
   */
  private boolean settingsPending;
  /**
   * Tries since the last queueDeviceSettings; retryDeviceSettings gives up once this reaches 3.
   */
  private int settingsAttempts;
  /**
   * Holds only the newest unsent light: sendLight overwrites an older one that has not been
   * written yet.
   */
  private TrafficLight pendingCommand;

  private final SharedPreferences.OnSharedPreferenceChangeListener settingsListener =
      (prefs, key) -> {
        boolean buzzerSettingChanged = BridgeConfig.BUZZER_ENABLED.equals(key);
        // The buzzer key counts for any settings firmware, and the option keys count only when
        // supportsOptions is set. supportsOptions is also true when the level or display
        // characteristic was found, so those keys count on newer firmware too.
        boolean deviceSettingChanged = buzzerSettingChanged
            || (supportsOptions && (BridgeConfig.TEN_SECOND_BEEP.equals(key)
            || BridgeConfig.MIRROR_DISPLAY.equals(key)
            || BridgeConfig.COMMON_ANODE.equals(key)
            || BridgeConfig.DIRECT_DISPLAY.equals(key)));
        boolean levelSettingChanged = BridgeConfig.BUZZER_VOLUME.equals(key)
            || BridgeConfig.DISPLAY_BRIGHTNESS.equals(key);
        if ((deviceSettingChanged || (supportsLevels && levelSettingChanged))
            && settingsCharacteristic != null) {
          queueDeviceSettings();
        }
      };

  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      BluetoothDevice device = result.getDevice();
      // The scan filter admits only devices advertising the service UUID, so the first result ends
      // the scan and is connected to.
      stopScan();
      publish("发现 " + safeDeviceName(device) + "，正在连接…", "");
      connect(device);
    }

    @Override
    public void onScanFailed(int errorCode) {
      scanning = false;
      publish("BLE 扫描失败，错误码 " + errorCode + "，稍后重试", "");
      // Scan failures are retried through the same 5-second delayed re-check as other failures.
      scheduleScan();
    }
  };

  private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
      // Callbacks from a connection that has since been replaced or closed are ignored.
      if (connection != gatt) {
        return;
      }
      if (newState == BluetoothProfile.STATE_CONNECTED) {
        publish("BLE 已连接，正在发现服务…", "");
        // Without connect permission, discovery is not started and the link stays up with no
        // characteristics found.
        if (!hasConnectPermission()) {
          return;
        }
        connection.discoverServices();
      } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
        publish("BLE 已断开，正在重连…", "");
        // Per-connection state is cleared so the next connection starts from scratch; any unsent
        // light is dropped here.
        commandCharacteristic = null;
        cruiseCharacteristic = null;
        settingsCharacteristic = null;
        supportsOptions = false;
        supportsDisplayType = false;
        supportsLevels = false;
        settingsPending = false;
        deviceSettingsStatus = null;
        writeInFlight = false;
        pendingCommand = null;
        // closeGatt also nulls gatt when it is this connection, which lets the scheduled
        // ensureScanningOrConnected start a new scan.
        closeGatt(connection);
        scheduleScan();
      }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt connection, int status) {
      if (connection != gatt) {
        return;
      }
      if (status != BluetoothGatt.GATT_SUCCESS) {
        publish("服务发现失败：" + status, "");
        reconnectLater();
        return;
      }
      BluetoothGattService service = connection.getService(BridgeConfig.SERVICE_UUID);
      commandCharacteristic = service == null
          ? null
          : service.getCharacteristic(BridgeConfig.COMMAND_UUID);
      cruiseCharacteristic = service == null
          ? null
          : service.getCharacteristic(UUID.fromString(CruiseLights.CHARACTERISTIC_UUID));
      settingsCharacteristic = service == null
          ? null
          : service.getCharacteristic(BridgeConfig.LEVEL_OPTIONS_UUID);
      // Lookup falls through from newest to oldest settings characteristic, and each flag is true
      // when any characteristic at or above its level was found. Example: only OPTIONS_UUID
      // present gives supportsLevels false, supportsDisplayType false, supportsOptions true; only
      // BUZZER_UUID present gives all three false but a non-null settingsCharacteristic.
      supportsLevels = settingsCharacteristic != null;
      if (!supportsLevels && service != null) {
        settingsCharacteristic = service.getCharacteristic(BridgeConfig.DISPLAY_OPTIONS_UUID);
      }
      supportsDisplayType = settingsCharacteristic != null;
      if (!supportsDisplayType && service != null) {
        settingsCharacteristic = service.getCharacteristic(BridgeConfig.OPTIONS_UUID);
      }
      supportsOptions = settingsCharacteristic != null;
      if (!supportsOptions && service != null) {
        settingsCharacteristic = service.getCharacteristic(BridgeConfig.BUZZER_UUID);
      }
      // The command characteristic is required; without it the connection is dropped and a rescan
      // scheduled.
      if (commandCharacteristic == null) {
        publish("设备缺少约定的 BLE 服务，请确认烧录的是本项目固件", "");
        reconnectLater();
        return;
      }
      deviceSettingsStatus = settingsCharacteristic == null
          ? "当前固件不支持同步设置，请更新 C3 固件"
          : "正在同步到设备";
      publish("已连接 AMAP-TRAFFIC-LIGHT", "");
      // Settings go first; their write completion calls flushPending, which then sends any waiting
      // light.
      if (settingsCharacteristic != null) {
        queueDeviceSettings();
      } else {
        flushPending();
      }
    }

    @Override
    public void onCharacteristicWrite(
        BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
      if (connection != gatt) {
        return;
      }
      // Cleared first so the flushPending calls below can start the next write.
      writeInFlight = false;
      // Matched by UUID to tell a settings write from a light command write.
      boolean settingsWrite = settingsCharacteristic != null
          && settingsCharacteristic.getUuid().equals(characteristic.getUuid());
      if (settingsWrite) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
          retryDeviceSettings();
        } else if (!settingsPending) {
          if (supportsLevels) {
            deviceSettingsStatus = "设备设置已同步";
          } else if (supportsDisplayType) {
            deviceSettingsStatus = "已有设置已同步。调节音量和亮度需 C3 v1.4.2";
          } else if (!supportsOptions) {
            deviceSettingsStatus = "旧固件仅同步蜂鸣器总开关，请更新 C3 固件";
          } else if (settings.getBoolean(BridgeConfig.DIRECT_DISPLAY, false)) {
            deviceSettingsStatus = "五线直驱需要 C3 v1.4.1 或更新固件";
          } else {
            deviceSettingsStatus = "设备设置已同步。切换数码管类型需更新 C3 固件";
          }
        }
      }
      if (status != BluetoothGatt.GATT_SUCCESS) {
        publish("BLE 写入失败：" + status, "");
        // After a failed settings write with a retry queued, flushing now would resend immediately
        // and skip the 250 ms delay, so the posted retry does the flush instead.
        if (!settingsWrite || !settingsPending) {
          flushPending();
        }
        return;
      }
      flushPending();
    }
  };

  /**
   * Turning Bluetooth off ends a running scan without any callback, so the flag is cleared here
   * and the 5-second re-check starts a new scan once Bluetooth is back on.
   */
  private final BroadcastReceiver adapterOff = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
        scanning = false;
        scheduleScan();
      }
    }
  };

  /**
   * A single Runnable instance, so scheduleScan can cancel an earlier pending retry with
   * removeCallbacks.
   */
  private final Runnable scanRetry = this::ensureScanningOrConnected;

  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
    startForeground(NOTIFICATION_ID, notification("正在启动桥接…"));
    BluetoothManager manager = getSystemService(BluetoothManager.class);
    adapter = manager == null ? null : manager.getAdapter();
    settings = getSharedPreferences(BridgeConfig.SETTINGS, MODE_PRIVATE);
    settings.registerOnSharedPreferenceChangeListener(settingsListener);
    registerReceiver(adapterOff, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    // Parse errors are published with the raw broadcast text; valid signals are queued for the
    // device.
    LiveSignals.acquire(this);
    LiveSignals.forwarder = (parsed, raw) -> {
      if (parsed.error) {
        publish("广播解析错误：" + parsed.message, raw);
      } else {
        sendLight(parsed.light);
      }
    };
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, as on a sticky restart, is handled like ACTION_START.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) {
      stopSelf();
      return START_NOT_STICKY;
    }
    if (ACTION_TEST.equals(action)) {
      String color = intent.getStringExtra(BridgeConfig.EXTRA_TEST_COLOR);
      TrafficLight.Color light = colorFromCode(color);
      // Colored test lights get a countdown of 5, OFF gets 0.
      TrafficLight test = new TrafficLight(light, light == TrafficLight.Color.OFF ? 0 : 5, -1);
      LiveSignals.show(test);
      sendLight(test);
      publish("手动测试：" + test, "");
    }
    // Every action except stop, including a test, also makes sure a scan or connection is under
    // way.
    ensureScanningOrConnected();
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    mainHandler.removeCallbacksAndMessages(null);
    stopScan();
    LiveSignals.forwarder = null;
    LiveSignals.release(this);
    settings.unregisterOnSharedPreferenceChangeListener(settingsListener);
    unregisterReceiver(adapterOff);
    currentStatus = null;
    deviceSettingsStatus = null;
    // The connection is closed only when connect permission is still held.
    if (gatt != null && hasConnectPermission()) {
      gatt.disconnect();
      gatt.close();
    }
    gatt = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Missing permission or adapter gives up until the next start command; Bluetooth being off
   * schedules a re-check in 5 seconds.
   */
  private void ensureScanningOrConnected() {
    if (!hasBlePermissions()) {
      publish("缺少附近设备权限，请返回 App 授权后重试", "");
      return;
    }
    if (adapter == null) {
      publish("本机不支持蓝牙", "");
      return;
    }
    if (!adapter.isEnabled()) {
      publish("蓝牙未开启", "");
      scheduleScan();
      return;
    }
    // Nothing is started while a connection exists or a scan is already running.
    if (gatt == null && !scanning) {
      startScan();
    }
  }

  private void startScan() {
    if (!hasScanPermission() || adapter == null) {
      return;
    }
    scanner = adapter.getBluetoothLeScanner();
    if (scanner == null) {
      publish("无法创建 BLE 扫描器", "");
      return;
    }
    ScanFilter filter = new ScanFilter.Builder()
        .setServiceUuid(new ParcelUuid(BridgeConfig.SERVICE_UUID))
        .build();
    ScanSettings settings = new ScanSettings.Builder()
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .build();
    // Marks the scan active so stopScan and ensureScanningOrConnected can tell whether a scan is
    // running.
    scanning = true;
    publish("正在扫描 AMAP-TRAFFIC-LIGHT…", "");
    scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
  }

  private void stopScan() {
    if (!scanning) {
      return;
    }
    // Cleared before stopping, so a stop error still leaves the service free to scan again.
    scanning = false;
    if (scanner != null && hasScanPermission()) {
      try {
        scanner.stopScan(scanCallback);
      } catch (Exception error) {
        Log.w(TAG, "stopScan", error);
      }
    }
  }

  private void scheduleScan() {
    // Removing first keeps at most one retry pending, so repeated failures don't stack up scans.
    mainHandler.removeCallbacks(scanRetry);
    mainHandler.postDelayed(scanRetry, BridgeConfig.SCAN_RETRY_MS);
  }

  private void connect(BluetoothDevice device) {
    if (!hasConnectPermission()) {
      return;
    }
    if (gatt != null) {
      // Any earlier connection is closed before connecting directly (autoConnect false) over LE
      // 1M.
      gatt.close();
    }
    gatt = device.connectGatt(
        this,
        false,
        gattCallback,
        BluetoothDevice.TRANSPORT_LE,
        BluetoothDevice.PHY_LE_1M_MASK,
        mainHandler);
  }

  /**
   * Unlike the disconnect callback, this keeps pendingCommand, so a waiting light is sent after
   * the next connection finishes setup.
   */
  private void reconnectLater() {
    BluetoothGatt oldGatt = gatt;
    commandCharacteristic = null;
    cruiseCharacteristic = null;
    settingsCharacteristic = null;
    supportsOptions = false;
    supportsDisplayType = false;
    supportsLevels = false;
    settingsPending = false;
    deviceSettingsStatus = null;
    writeInFlight = false;
    gatt = null;
    if (oldGatt != null) {
      closeGatt(oldGatt);
    }
    scheduleScan();
  }

  private void closeGatt(BluetoothGatt connection) {
    if (hasConnectPermission()) {
      try {
        connection.close();
      } catch (Exception error) {
        Log.w(TAG, "closeGatt", error);
      }
    }
    // gatt is nulled only when it is this connection, so closing a stale one doesn't drop the
    // current link.
    if (gatt == connection) {
      gatt = null;
    }
  }

  private void sendLight(TrafficLight light) {
    pendingCommand = light;
    flushPending();
  }

  private void queueDeviceSettings() {
    // Each settings change gets a fresh set of three tries.
    settingsAttempts = 0;
    settingsPending = true;
    deviceSettingsStatus = "正在同步到设备";
    flushPending();
  }

  private void retryDeviceSettings() {
    // flushPending increments settingsAttempts before each write. Trace: first failure leaves it
    // at 1, so a retry is posted; after the third failure it is 3, so syncing stops and the
    // failure message is set.
    settingsPending = settingsAttempts < 3;
    if (settingsPending) {
      mainHandler.postDelayed(this::flushPending, 250L);
    } else {
      deviceSettingsStatus = "设备设置同步失败，可重新切换设置";
    }
  }

  /**
   * Single gate for all writes: it returns without writing while a write is in flight, when there
   * is no connection or command characteristic, or without connect permission.
   */
  private synchronized void flushPending() {
    if (writeInFlight || gatt == null || commandCharacteristic == null || !hasConnectPermission()) {
      return;
    }
    if (settingsPending) {
      settingsPending = false;
      settingsAttempts++;
      byte[] value = BridgeConfig.deviceOptions(settings, settingsCharacteristic.getUuid());
      if (!startWrite(settingsCharacteristic, value)) {
        retryDeviceSettings();
      }
      // Returns while the settings write is outstanding or a retry is queued, so the light command
      // waits behind settings.
      if (writeInFlight || settingsPending) {
        return;
      }
    }
    if (pendingCommand == null) {
      return;
    }
    TrafficLight light = pendingCommand;
    pendingCommand = null;
    // Lights with cruise data use the cruise characteristic when the device has one; otherwise the
    // command is sent as ASCII text on the command characteristic.
    BluetoothGattCharacteristic target = light.cruise != null && cruiseCharacteristic != null
        ? cruiseCharacteristic
        : commandCharacteristic;
    long seq = sequence.incrementAndGet();
    byte[] value = target == cruiseCharacteristic
        ? light.cruise.toWire(seq, light.color.wireCode, light.countdown)
        : light.toWire(seq).getBytes(StandardCharsets.US_ASCII);
    if (!startWrite(target, value)) {
      // Kept for the next flushPending call, unless a newer light replaces it first.
      pendingCommand = light;
      publish("BLE 写入未启动，将在下一状态时重试", "");
    }
  }

  private boolean startWrite(BluetoothGattCharacteristic target, byte[] value) {
    // From API 33 the write call takes the value and returns a status code; older APIs set the
    // value on the characteristic and return a boolean. Either way writeInFlight is true only when
    // the write was accepted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      int result = gatt.writeCharacteristic(target, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      writeInFlight = result == BluetoothGatt.GATT_SUCCESS;
    } else {
      target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
      target.setValue(value);
      writeInFlight = gatt.writeCharacteristic(target);
    }
    return writeInFlight;
  }

  private boolean hasBlePermissions() {
    return hasScanPermission() && hasConnectPermission();
  }

  private boolean hasScanPermission() {
    // Before Android 12, scanning depends on fine location and no runtime connect permission is
    // checked.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
          == PackageManager.PERMISSION_GRANTED;
    }
    return checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
        == PackageManager.PERMISSION_GRANTED;
  }

  private boolean hasConnectPermission() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
  }

  private String safeDeviceName(BluetoothDevice device) {
    // The device name needs connect permission; the address is used otherwise or when no name is
    // set.
    if (!hasConnectPermission()) {
      return device.getAddress();
    }
    String name = device.getName();
    return name == null ? device.getAddress() : name;
  }

  private TrafficLight.Color colorFromCode(String code) {
    // Single-letter codes are matched ignoring case; any other value, null included, maps to OFF.
    if ("R".equalsIgnoreCase(code)) {
      return TrafficLight.Color.RED;
    }
    if ("Y".equalsIgnoreCase(code)) {
      return TrafficLight.Color.YELLOW;
    }
    if ("G".equalsIgnoreCase(code)) {
      return TrafficLight.Color.GREEN;
    }
    return TrafficLight.Color.OFF;
  }

  private void publish(String state, String raw) {
    currentStatus = state;
    // Raw text is appended to the log line only when non-empty.
    Log.i(TAG, state + (raw.isEmpty() ? "" : " " + raw));
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.notify(NOTIFICATION_ID, notification(state));
    }
    // The broadcast is limited to this app's package and carries both the status and the raw text.
    Intent update = new Intent(BridgeConfig.ACTION_STATE)
        .setPackage(getPackageName())
        .putExtra(BridgeConfig.EXTRA_STATE, state)
        .putExtra(BridgeConfig.EXTRA_RAW, raw);
    sendBroadcast(update);
  }

  private void createNotificationChannel() {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        "高德信号灯桥接",
        NotificationManager.IMPORTANCE_LOW);
    channel.setDescription("保持高德广播接收和 BLE 连接");
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
  }

  private Notification notification(String text) {
    Intent open = new Intent(this, MainActivity.class);
    // Tapping the notification opens MainActivity; the immutable PendingIntent is reused with
    // FLAG_UPDATE_CURRENT.
    PendingIntent pending = PendingIntent.getActivity(
        this,
        0,
        open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setContentTitle("高德信号灯 BLE 桥接")
        .setContentText(text)
        .setContentIntent(pending)
        .setOngoing(true)
        .build();
  }
}
