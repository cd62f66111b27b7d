package amap.trafficlight.flasher;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private static final String USB_PERMISSION = "amap.trafficlight.flasher.USB_PERMISSION";
    public static final String EXTRA_OPENED_FROM_BRIDGE = "amap.trafficlight.flasher.OPENED_FROM_BRIDGE";
    private static final int PICK_FIRMWARE = 1;
    private static final String BUILT_IN_C3_NAME = "内置 C3 v1.4.2 · 音量与亮度";

    private static final int ERROR = 0xffa42a26;
    private static final int MUTED = 0xff475e60;
    private static final int ACCENT = 0xff176550;
    private static final int INK = 0xff173b0b;
    private static final int BACKGROUND = 0xfff1f5f3;

    private UsbManager usbManager;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<UsbSerialDriver> devices = new ArrayList<>();

    private FirmwareImage image;
    private FirmwareImage pendingImage;
    private UsbSerialDriver awaitingPermission;
    private boolean busy;

    private TextView deviceStatus;
    private Button back;
    private Spinner devicePicker;
    private Button refresh;
    private Button selectC3;
    private Button selectFile;
    private TextView firmwareStatus;
    private TextView operationStatus;
    private Switch bootSwitch;
    private TextView bootStatus;
    private Button bootPermission;
    private ProgressBar progress;
    private TextView progressText;
    private Button detect;
    private Button start;
    private String fileName;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (USB_PERMISSION.equals(intent.getAction())) {
                handlePermission(intent);
                return;
            }
            refreshDevices();
            if (awaitingPermission != null && !isAttached(awaitingPermission.getDevice())) {
                awaitingPermission = null;
                pendingImage = null;
                finishOperation("USB 已断开，请连接设备后重试", true);
            }
        }
    };

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        buildScreen();
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        refreshDevices();
        updateBootStatus();
        if (bootSwitch != null) {
            BootReceiver.cancelNotification(this);
        }
    }

    @Override protected void onDestroy() {
        unregisterReceiver(usbReceiver);
        worker.shutdown();
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        if (!busy) {
            super.onBackPressed();
        }
    }

    private void buildScreen() {
        LinearLayout root = vertical();
        root.setBackgroundColor(BACKGROUND);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout page = vertical();
        page.setPadding(dp(20), dp(22), dp(20), dp(24));
        scroll.addView(page);

        boolean openedFromBridge = getIntent().getBooleanExtra(EXTRA_OPENED_FROM_BRIDGE, false);
        if (openedFromBridge) {
            back = button("返回首页", false);
            back.setOnClickListener(view -> onBackPressed());
            LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            backParams.bottomMargin = dp(12);
            page.addView(back, backParams);
        }

        LinearLayout header = vertical();
        header.setPadding(dp(20), dp(20), dp(20), dp(20));
        header.setBackground(surface(INK, 0, 18));
        header.addView(label("信号灯固件烧录", 28, Color.WHITE, true));
        TextView subtitle = label("ESP32-C3 · USB OTG" + versionLabel(), 14, 0xffade9d2, false);
        add(header, subtitle, 7);
        page.addView(header);

        if (!openedFromBridge && checkSelfPermission(
                Manifest.permission.RECEIVE_BOOT_COMPLETED) == PackageManager.PERMISSION_GRANTED) {
            addBootSettings(page);
        }

        LinearLayout usb = card(page, "USB 设备");
        deviceStatus = label("", 14, MUTED, false);
        add(usb, deviceStatus, 6);
        devicePicker = new Spinner(this, Spinner.MODE_DROPDOWN);
        devicePicker.setContentDescription("选择 USB 设备");
        usb.addView(devicePicker, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));
        refresh = button("刷新 USB 设备", false);
        refresh.setOnClickListener(view -> refreshDevices());
        add(usb, refresh, 4);
        detect = button("检测芯片", false);
        detect.setOnClickListener(view -> {
            UsbSerialDriver selected = selectedDevice();
            if (!busy && selected != null) {
                requestDevice(selected, null);
            }
        });
        add(usb, detect, 8);
        add(usb, label("若连接下载模式失败，按住 BOOT，按一下 RESET，再松开 BOOT 后重试。", 14, MUTED, false), 9);

        LinearLayout firmware = card(page, "固件");
        selectC3 = button(BUILT_IN_C3_NAME, false);
        selectC3.setOnClickListener(view -> loadFirmware(FirmwareImage.Chip.C3, null));
        add(firmware, selectC3, 10);
        selectFile = button("导入合并固件 .bin", false);
        selectFile.setOnClickListener(view -> pickFile());
        add(firmware, selectFile, 8);
        firmwareStatus = label("请选择要烧录的固件", 14, MUTED, false);
        add(firmware, firmwareStatus, 10);

        LinearLayout status = card(page, "烧录");
        operationStatus = label("连接设备并选择固件后即可开始", 14, MUTED, false);
        operationStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(status, operationStatus, 6);
        LinearLayout progressRow = new LinearLayout(this);
        progressRow.setGravity(Gravity.CENTER_VERTICAL);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
        progressRow.addView(progress, new LinearLayout.LayoutParams(0, dp(12), 1));
        progressText = label("0%", 14, INK, true);
        progressText.setGravity(Gravity.END);
        progressRow.addView(progressText, new LinearLayout.LayoutParams(dp(54), dp(24)));
        add(status, progressRow, 12);
        start = button("开始烧录", true);
        start.setOnClickListener(view -> confirmFlash());
        add(status, start, 10);
        setContentView(root);
        updateButtons();
    }


    private void addBootSettings(LinearLayout page) {
        LinearLayout card = card(page, "启动设置");
        bootSwitch = new Switch(this);
        bootSwitch.setText("开机自动启动");
        bootSwitch.setTextColor(INK);
        bootSwitch.setMinHeight(dp(48));
        bootSwitch.setChecked(BootReceiver.isEnabled(this));
        card.addView(bootSwitch, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        bootStatus = label("", 14, MUTED, false);
        add(card, bootStatus, 4);
        bootPermission = button("允许开机打开界面", false);
        bootPermission.setOnClickListener(view -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
                bootStatus.setText("设备未提供此设置，可通过开机通知打开。");
            }
        });
        add(card, bootPermission, 8);
        bootSwitch.setOnCheckedChangeListener((view, checked) -> {
            BootReceiver.setEnabled(this, checked);
            updateBootStatus();
            if (checked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !BootReceiver.canOpenApp(this)
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
            }
        });
    }

    private void updateBootStatus() {
        if (bootSwitch == null) {
            return;
        }
        boolean enabled = bootSwitch.isChecked();
        boolean openSupported = BootReceiver.canOpenApp(this);
        bootPermission.setVisibility(enabled && !openSupported ? View.VISIBLE : View.GONE);
        if (!enabled) {
            bootStatus.setText("开启后，设备启动时打开烧录工具。");
        } else if (openSupported) {
            bootStatus.setText("开机后打开烧录界面，写入固件仍需手动确认。");
        } else {
            bootStatus.setText("Android 10 及以上需允许显示在其他应用上层才能自动打开。也可以开启通知，开机后点通知打开。");
        }
    }

    private String versionLabel() {
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            return version == null ? "" : " · v" + version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void refreshDevices() {
        UsbSerialDriver selected = selectedDevice();
        devices.clear();
        devices.addAll(UsbSerialProber.getDefaultProber().findAllDrivers(usbManager));
        Collections.sort(devices, (left, right) -> Integer.compare(
                left.getDevice().getDeviceId(), right.getDevice().getDeviceId()));
        List<String> labels = new ArrayList<>();
        int restored = 0;
        for (int index = 0; index < devices.size(); index++) {
            UsbSerialDriver driver = devices.get(index);
            UsbDevice device = driver.getDevice();
            labels.add(deviceLabel(driver));
            if (selected != null && selected.getDevice().equals(device)) {
                restored = index;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        devicePicker.setAdapter(adapter);
        devicePicker.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
        if (!devices.isEmpty()) {
            devicePicker.setSelection(restored);
        }
        deviceStatus.setText(devices.isEmpty() ? "未检测到可用的 USB 串口设备" : "选择要烧录的 USB 设备");
        updateButtons();
    }

    private UsbSerialDriver selectedDevice() {
        int index = devicePicker.getSelectedItemPosition();
        return index >= 0 && index < devices.size() ? devices.get(index) : null;
    }

    private String deviceLabel(UsbSerialDriver driver) {
        UsbDevice device = driver.getDevice();
        String product = device.getProductName();
        if (product != null) {
            product = product.replace("\u0000", "").trim();
        }
        if (product == null || product.isEmpty()) {
            product = driver.getClass().getSimpleName().replace("SerialDriver", "");
        }
        String suffix = devices.size() > 1 ? " · #" + device.getDeviceId() : "";
        return String.format(Locale.ROOT, "%s · %04X:%04X%s",
                product, device.getVendorId(), device.getProductId(), suffix);
    }

    private void pickFile() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        request.setType("*/*");
        request.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(request, PICK_FIRMWARE);
        } catch (ActivityNotFoundException ignored) {
            finishOperation("设备没有可用的文件选择器", true);
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK_FIRMWARE && result == RESULT_OK && data != null && data.getData() != null) {
            loadFirmware(null, data.getData());
        }
    }

    private void loadFirmware(FirmwareImage.Chip chip, Uri uri) {
        image = null;
        fileName = null;
        firmwareStatus.setText("正在检查固件…");
        setProgress("正在读取固件…", 0, false);
        setBusy(true);
        worker.execute(() -> {
            try {
                String name = chip == null ? displayName(uri) : BUILT_IN_C3_NAME;
                try (InputStream input = chip == null
                        ? getContentResolver().openInputStream(uri)
                        : getAssets().open("firmware/" + chip.asset + ".merged.bin")) {
                    if (input == null) {
                        throw new IOException("无法读取固件文件");
                    }
                    FirmwareImage loaded = FirmwareImage.fromMerged(input, chip);
                    onUi(() -> {
                        image = loaded;
                        fileName = name;
                        firmwareStatus.setText(name + "\n" + (chip == null ? loaded.chip.label + " · " : "")
                                + ((loaded.bytes + 1023) / 1024) + " KB 待写入");
                        finishOperation("固件已通过检查", false);
                    });
                }
            } catch (IOException | RuntimeException error) {
                onUi(() -> {
                    firmwareStatus.setText("请选择要烧录的固件");
                    finishOperation(readableError(error), true);
                });
            }
        });
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return "导入的固件";
    }

    private void confirmFlash() {
        UsbSerialDriver selected = selectedDevice();
        FirmwareImage chosen = image;
        if (busy || selected == null || chosen == null) {
            return;
        }
        String impact = chosen.segments.length == 1
                ? "导入镜像将从 0x0 连续覆盖 Flash，镜像范围内的设备数据可能被清除。"
                : "此操作会覆盖引导程序、分区表、OTA 启动记录和信号灯应用。";
        new AlertDialog.Builder(this)
                .setTitle("烧录 " + chosen.chip.label)
                .setMessage(fileName + "\n" + deviceLabel(selected) + "\n\n" + impact
                        + "\n\n烧录期间请保持 App 打开，并保持 USB 连接。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认烧录", (dialog, which) -> requestDevice(selected, chosen))
                .show();
    }

    private void requestDevice(UsbSerialDriver driver, FirmwareImage selected) {
        if (!isAttached(driver.getDevice())) {
            refreshDevices();
            finishOperation("USB 已断开，请连接设备后重试", true);
            return;
        }
        setProgress("正在打开 USB 设备…", 0, false);
        setBusy(true);
        if (usbManager.hasPermission(driver.getDevice())) {
            runDeviceOperation(driver, selected);
            return;
        }
        awaitingPermission = driver;
        pendingImage = selected;
        setProgress("请允许 App 访问 USB 设备", 0, false);
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        PendingIntent intent = PendingIntent.getBroadcast(this, 0,
                new Intent(USB_PERMISSION).setPackage(getPackageName()), flags);
        try {
            usbManager.requestPermission(driver.getDevice(), intent);
        } catch (RuntimeException error) {
            awaitingPermission = null;
            pendingImage = null;
            intent.cancel();
            finishOperation(readableError(error), true);
        }
    }

    private void handlePermission(Intent intent) {
        UsbSerialDriver driver = awaitingPermission;
        if (driver == null) {
            return;
        }
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null || !device.equals(driver.getDevice())) {
            return;
        }
        awaitingPermission = null;
        FirmwareImage selected = pendingImage;
        pendingImage = null;
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                && usbManager.hasPermission(device)) {
            runDeviceOperation(driver, selected);
        } else {
            finishOperation("USB 授权被拒绝，请重新开始并允许设备访问", true);
        }
    }

    private boolean isAttached(UsbDevice target) {
        return usbManager.getDeviceList().containsKey(target.getDeviceName());
    }

    private void runDeviceOperation(UsbSerialDriver driver, FirmwareImage selected) {
        worker.execute(() -> {
            try {
                String inspected = useDevice(driver, selected);
                onUi(() -> {
                    if (inspected != null) {
                        finishOperation(inspected, false);
                    } else {
                        setBusy(false);
                    }
                });
            } catch (IOException | RuntimeException error) {
                onUi(() -> finishOperation(readableError(error), true));
            }
        });
    }

    private String useDevice(UsbSerialDriver driver, FirmwareImage selected) throws IOException {
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        if (connection == null) {
            throw new IOException("无法打开 USB 设备，请重新连接并授权");
        }
        UsbSerialPort port = driver.getPorts().get(0);
        try {
            port.open(connection);
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            UsbDevice usbDevice = driver.getDevice();
            // Native USB-Serial/JTAG port of the chip: needs a DTR/RTS reset into the ROM bootloader.
            if (usbDevice.getVendorId() == 0x303a && usbDevice.getProductId() == 0x1001) {
                onUi(() -> setProgress("正在切换 USB 下载模式…", 0, false));
                enterNativeDownloadMode(port);
            }
            EspRom rom = new EspRom(new EspRom.Serial() {
                @Override public void write(byte[] data, int timeoutMillis) throws IOException {
                    port.write(data, timeoutMillis);
                }

                @Override public int read(byte[] data, int timeoutMillis) throws IOException {
                    return port.read(data, timeoutMillis);
                }
            });
            if (selected == null) {
                onUi(() -> setProgress("正在检测 ESP32 下载模式…", 0, false));
                return rom.inspect();
            }
            rom.flash(selected, (message, percent) -> onUi(() -> setProgress(message, percent, false)));
            return null;
        } finally {
            if (port.isOpen()) {
                try {
                    port.close();
                } catch (IOException ignored) {
                }
            } else {
                connection.close();
            }
        }
    }

    private static void enterNativeDownloadMode(UsbSerialPort port) throws IOException {
        port.setRTS(false);
        port.setDTR(false);
        SystemClock.sleep(100);
        port.setDTR(true);
        SystemClock.sleep(100);
        port.setRTS(true);
        port.setDTR(false);
        SystemClock.sleep(100);
        port.setRTS(false);
        SystemClock.sleep(150);
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                action.run();
            }
        });
    }

    private void setBusy(boolean value) {
        busy = value;
        if (value) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        updateButtons();
    }

    private void updateButtons() {
        if (back != null) {
            back.setEnabled(!busy);
        }
        devicePicker.setEnabled(!busy);
        refresh.setEnabled(!busy);
        detect.setEnabled(!busy && !devices.isEmpty());
        selectC3.setEnabled(!busy);
        selectFile.setEnabled(!busy);
        start.setEnabled(!busy && image != null && !devices.isEmpty());
        start.setAlpha(start.isEnabled() ? 1 : 0.45f);
    }

    private void finishOperation(String message, boolean failed) {
        setProgress(message, progress.getProgress(), failed);
        setBusy(false);
    }

    private void setProgress(String message, int value, boolean failed) {
        operationStatus.setText(message);
        operationStatus.setTextColor(failed ? ERROR : value == 100 ? ACCENT : MUTED);
        progress.setProgress(value);
        progressText.setText(value + "%");
    }

    private static String readableError(Exception error) {
        String message = error.getLocalizedMessage();
        return message == null || message.trim().isEmpty()
                ? "操作失败，请重新连接设备后重试" : message;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout card(LinearLayout page, String title) {
        LinearLayout card = vertical();
        card.setPadding(dp(16), dp(15), dp(16), dp(16));
        card.setBackground(surface(Color.WHITE, 0xffd8e4df, 15));
        card.addView(label(title, 18, INK, true));
        add(page, card, 12);
        return card;
    }

    private void add(LinearLayout parent, View child, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topMargin);
        parent.addView(child, params);
    }

    private TextView label(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    private Button button(String text, boolean primary) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(14);
        button.setTextColor(primary ? Color.WHITE : INK);
        button.setAllCaps(false);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setStateListAnimator(null);
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x26457869),
                surface(primary ? ACCENT : 0xffeaf4ef, 0, 9), null));
        return button;
    }

    private GradientDrawable surface(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(dp(1), stroke);
        }
        return drawable;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
