/*
 * Drives the flasher's MainActivity end to end under Robolectric, finding and clicking views by
 * their exact visible text rather than by id. Each test gets a fresh Esp32C3Rom in plugIn,
 * attaches or detaches it through the application, and checks screen text, broadcasts,
 * notifications or the bytes left in chip.flash. Helpers idle the main looper after each action.
 * For results that one idle does not yet show, await keeps idling and sleeping until the text
 * appears. Picked serves a cache file through a content URI, so the import path runs as it would
 * from the document picker.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import esp32.Esp32C3Rom;

/**
 * Registers Esp32C3Rom.Connection as a shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Esp32C3Rom.Connection.class)
public class FlasherJobsTest {
  private Application app;
  /**
   * Recreated before each test, so flash contents and attach state never carry over from one test
   * to the next.
   */
  private Esp32C3Rom chip;

  @Before public void plugIn() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED");
    chip = new Esp32C3Rom();
  }

  @Test public void listsAndRefreshesDevicesOnAttachAndDetach() {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(shows(screen, "未检测到可用的 USB 串口设备"));
    // Attaching changes nothing on screen until idle() lets the queued broadcast and view updates
    // run.
    chip.attach(app, true);
    idle();
    assertTrue(shows(screen, "USB JTAG/serial debug unit · 303A:1001"));
    chip.detach(app);
    idle();
    assertTrue(shows(screen, "未检测到可用的 USB 串口设备"));
    chip.attach(app, true);
    // click idles after performing the click, so the refreshed list is already showing when the
    // next check runs.
    click(screen, "刷新 USB 设备");
    assertTrue(shows(screen, "选择要烧录的 USB 设备"));
  }

  @Test public void detectsTheChipAfterTheUserAllowsUsbAccess() {
    // Attached with false, so the first detect click must raise the USB access prompt instead of
    // reaching the chip.
    chip.attach(app, false);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(screen, "检测芯片");
    assertTrue(shows(screen, "请允许 App 访问 USB 设备"));
    answerPermission(true);
    // The detection result is awaited rather than checked once, because it may show up only after
    // more than one looper pass.
    await(screen, "检测到 ESP32-C3 · 4 MB Flash");
  }

  @Test public void refusedUsbAccessEndsTheOperation() {
    chip.attach(app, false);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(screen, "检测芯片");
    // Refusing leaves the device without permission in UsbManager, and the operation must end with
    // the refusal message.
    answerPermission(false);
    await(screen, "USB 授权被拒绝，请重新开始并允许设备访问");
  }

  @Test public void flashesAndVerifiesTheBuiltInFirmware() throws Exception {
    chip.attach(app, true);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(screen, "内置 C3 v1.4.2 · 音量与亮度");
    await(screen, "固件已通过检查");
    flash(screen);
    // Reparsing the bundled asset as C3 yields its trimmed parts. Each part is compared only over
    // its own address range, so flash bytes between parts are not checked.
    try (InputStream asset = app.getAssets().open("firmware/c3.merged.bin")) {
      for (FirmwareImage.Segment segment : FirmwareImage.fromMerged(asset, FirmwareImage.Chip.C3).segments) {
        assertArrayEquals(segment.data, java.util.Arrays.copyOfRange(chip.flash, segment.address,
            segment.address + segment.data.length));
      }
    }
  }

  @Test public void flashesAnImportedBinFromTheDocumentPicker() throws Exception {
    chip.attach(app, true);
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    byte[] image;
    try (InputStream asset = app.getAssets().open("firmware/c3.merged.bin")) {
      image = asset.readAllBytes();
    }
    // Picked.openFile resolves the URI's last path segment inside the cache directory, so the file
    // must be written there under that name.
    File file = new File(app.getCacheDir(), "lights.bin");
    Files.write(file.toPath(), image);
    click(screen, "导入合并固件 .bin");
    Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    Robolectric.setupContentProvider(Picked.class, "picked");
    shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://picked/" + file.getName())));
    await(screen, "固件已通过检查");
    // The file name shown comes from the DISPLAY_NAME row that Picked.query returns.
    assertTrue(shows(screen, "lights.bin\nESP32-C3 · 65 KB 待写入"));
    flash(screen);
    // An imported file is written whole from address 0, so the first image.length bytes of flash
    // must equal it exactly.
    assertArrayEquals(image, java.util.Arrays.copyOf(chip.flash, image.length));
  }

  @Test public void bootSwitchOpensTheFlasherOrPostsANotification() {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    Switch boot = (Switch) find(screen, "开机自动启动");
    boot.setChecked(true);
    // Turning boot start on without overlay permission shows the hint about drawing over other
    // apps and about using notifications instead.
    assertTrue(shows(screen, "Android 10 及以上需允许显示在其他应用上层才能自动打开。也可以开启通知，开机后点通知打开。"));
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    // Without overlay permission, the boot broadcast posts exactly one notification instead of
    // opening the screen.
    assertEquals(1, shadowOf(notifications).size());
    ShadowSettings.setCanDrawOverlays(true);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    idle();
    // Once overlays are allowed, the same broadcast starts MainActivity directly.
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Turning the switch off also clears the notification posted earlier.
    boot.setChecked(false);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void openedFromTheBridgeShowsBackAndNoBootSettings() {
    // Opened with the bridge extra, the screen has no boot switch, and the back-to-home button
    // finishes the activity.
    MainActivity screen = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra(MainActivity.EXTRA_OPENED_FROM_BRIDGE, true)).setup().get();
    assertNull(find(screen, "开机自动启动"));
    click(screen, "返回首页");
    assertTrue(screen.isFinishing());
  }

  /** A document provider as a picker hands it on: the file comes through its descriptor. */
  public static class Picked extends ContentProvider {
    @Override public boolean onCreate() {
      return true;
    }

    /**
     * Opens the file read-only, looked up by the last path segment. A name with no matching file
     * in the cache directory throws FileNotFoundException.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
          ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Ignores projection, selection and order, and always returns one row whose DISPLAY_NAME is
     * the last path segment.
     */
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getLastPathSegment()});
      return cursor;
    }

    @Override public String getType(Uri uri) {
      return "application/octet-stream";
    }

    /**
     * Writes are not supported: insert returns null, and delete and update report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /**
   * performClick on the dialog button does not idle, so await does the idling while waiting for
   * the success message. Afterwards 100% must also be visible.
   */
  private void flash(MainActivity screen) {
    click(screen, "开始烧录");
    AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(screen, "烧录成功，Flash 校验通过。请松开 BOOT 后按一下 RESET。");
    assertTrue(shows(screen, "100%"));
  }

  /**
   * On grant, the device is recorded as permitted in the UsbManager shadow before the app handles
   * the broadcast. On refusal, its permission is left as it was. The intent is limited to the
   * app's package and carries the device and the grant flag under UsbManager's standard extras.
   */
  private void answerPermission(boolean granted) {
    UsbManager usb = app.getSystemService(UsbManager.class);
    if (granted) shadowOf(usb).addOrUpdateUsbDevice(chip.device, true);
    app.sendBroadcast(new Intent("amap.trafficlight.flasher.USB_PERMISSION").setPackage(app.getPackageName())
        .putExtra(UsbManager.EXTRA_DEVICE, chip.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    idle();
  }

  /**
   * Checks the text before the first idle, so a text that is already shown returns at once.
   * Otherwise each round fails once the 10 s wall-clock deadline has passed, listing every visible
   * text, and then idles and sleeps 10 ms.
   */
  static void await(Activity screen, String text) {
    for (long end = System.currentTimeMillis() + 10_000; !shows(screen, text); ) {
      assertTrue("waiting for " + text + ", screen shows " + texts(screen), System.currentTimeMillis() < end);
      idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupted sleep fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
  }

  static void idle() {
    // Runs the tasks that are due on the paused main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * performClick fires listeners even on a disabled view, so the enabled check keeps tests from
   * pressing what a user could not.
   */
  static void click(Activity screen, String text) {
    View view = find(screen, text);
    assertNotNull(text, view);
    assertTrue(text, view.isEnabled());
    view.performClick();
    idle();
  }

  static boolean shows(Activity screen, String text) {
    return find(screen, text) != null;
  }

  /**
   * Matches the whole text exactly and returns the first match in depth-first order, over visible
   * views only. Buttons and Switches count because they are TextViews. Returns null when nothing
   * matches.
   */
  static View find(Activity screen, String text) {
    for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
      if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
    }
    return null;
  }

  static List<String> texts(Activity screen) {
    List<String> texts = new ArrayList<>();
    for (View view : views(screen.getWindow().getDecorView(), new ArrayList<>())) {
      if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    }
    return texts;
  }

  /**
   * A view that is INVISIBLE or GONE is skipped together with its whole subtree. Every other view
   * is added to the shared list, each parent before its children.
   */
  private static List<View> views(View view, List<View> found) {
    if (view.getVisibility() != View.VISIBLE) return found;
    found.add(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
    }
    return found;
  }
}
