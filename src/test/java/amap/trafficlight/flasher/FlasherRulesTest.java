/*
 * Checks the messages thrown by FirmwareImage.fromMerged and by EspRom.flash. The first is tested
 * by damaging a fresh copy of the bundled merged image. The second is tested by flashing that
 * image's C3 parts into an Esp32C3Rom set up with one fault. The chip is wired to EspRom through
 * an in-memory Serial, with no USB in between.
 */
package amap.trafficlight.flasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import esp32.Esp32C3Rom;

@RunWith(RobolectricTestRunner.class)
public class FlasherRulesTest {
  private static byte[] builtIn() throws IOException {
    // Read from the source tree relative to the working directory, so these tests expect to run
    // from the module root.
    return Files.readAllBytes(Paths.get("src/main/assets/firmware/c3.merged.bin"));
  }

  private static String rejection(Consumer<byte[]> change) throws IOException {
    // A fresh copy on each call, so each change is tested on its own.
    byte[] image = builtIn();
    change.accept(image);
    return assertThrows(IOException.class,
        () -> FirmwareImage.fromMerged(new ByteArrayInputStream(image), FirmwareImage.Chip.C3)).getMessage();
  }

  @Test public void firmwareImageRejectsBrokenLayouts() throws IOException {
    // Each case changes one or two bytes of the image and expects its own rejection message.
    assertEquals("请选择包含引导程序、分区表和应用的合并烧录文件（.merged.bin）", rejection(image -> image[0x8000] = 0));
    assertEquals("固件引导程序和应用的芯片型号不一致", rejection(image -> image[0x1000c] = 2));
    assertEquals("仅支持 ESP32-C3（收到芯片 ID 2）", rejection(image -> image[12] = 2));
    assertEquals("固件引导程序须使用 4 MB Flash 配置", rejection(image -> image[3] = 0x30));
    assertEquals("固件分区表无效或超出 4 MB", rejection(image -> image[0x800b] = 0x40));
    assertEquals("分区表缺少地址为 0x10000 的应用分区", rejection(image -> image[0x8002] = 1));
    assertEquals("固件镜像段数无效", rejection(image -> image[0x10001] = 0));
    assertEquals("固件镜像哈希标记无效", rejection(image -> image[23] = 2));
    assertEquals("固件镜像段长度无效", rejection(image -> image[0x1001c] = 0x40));
    assertEquals("固件镜像校验失败", rejection(image -> image[0x10020] ^= 1));
    assertEquals("固件镜像 SHA-256 校验失败", rejection(image -> image[0x10017] = 1));
    assertEquals("固件分区表校验失败", rejection(image -> {
      image[0x8020] = (byte) 0xeb;
      image[0x8021] = (byte) 0xeb;
    }));
    // The size limit is checked before the layout: MAX_SIZE + 1 zero bytes fail on size even when
    // no chip is given.
    assertEquals("合并固件文件最大为 4 MB", assertThrows(IOException.class, () -> FirmwareImage.fromMerged(
        new ByteArrayInputStream(new byte[FirmwareImage.MAX_SIZE + 1]), null)).getMessage());
  }

  @Test public void importedImageIsOneSegmentAndBuiltInIsTrimmed() throws IOException {
    byte[] image = builtIn();
    FirmwareImage whole = FirmwareImage.fromMerged(new ByteArrayInputStream(image), null);
    assertEquals(1, whole.segments.length);
    // With no chip, the file is kept as one segment of its full length.
    assertEquals(image.length, whole.bytes);
    FirmwareImage parts = FirmwareImage.fromMerged(new ByteArrayInputStream(image), FirmwareImage.Chip.C3);
    assertEquals(Arrays.asList(0, 0x8000, 0xf000, 0x10000), Arrays.asList(parts.segments[0].address,
        parts.segments[1].address, parts.segments[2].address, parts.segments[3].address));
    // With C3, only the four parts are kept, 0x30 + 0x1000 + 0x1000 + 0x30 = 0x2060 (8288) bytes
    // in total.
    assertEquals(0x30 + 0x1000 + 0x1000 + 0x30, parts.bytes);
  }

  private static EspRom rom(Esp32C3Rom chip) {
    // write hands the whole buffer to the chip and ignores the timeout. read lets the chip fill up
    // to buffer.length and returns the count the chip gives.
    return new EspRom(new EspRom.Serial() {
      @Override public void write(byte[] data, int timeout) {
        chip.receive(data, 0, data.length);
      }

      @Override public int read(byte[] buffer, int timeout) {
        return chip.send(buffer, buffer.length, timeout);
      }
    });
  }

  private static String failure(Consumer<Esp32C3Rom> setUp) throws IOException {
    Esp32C3Rom chip = new Esp32C3Rom();
    // The fault is set before the image is parsed or the chip is reached, and progress reports are
    // dropped.
    setUp.accept(chip);
    FirmwareImage image;
    try (InputStream input = new ByteArrayInputStream(builtIn())) {
      image = FirmwareImage.fromMerged(input, FirmwareImage.Chip.C3);
    }
    return assertThrows(IOException.class, () -> rom(chip).flash(image, (status, percent) -> { })).getMessage();
  }

  @Test public void espRomReportsEachDeviceFault() throws IOException {
    assertEquals("未收到 ESP32 响应。请按住 BOOT，按一下 RESET，再松开 BOOT 后重试。", failure(chip -> chip.silent = true));
    assertEquals("ESP32 指令 0x08 失败（状态 0x01 / 0x05）", failure(chip -> chip.refusedOpcode = 0x08));
    assertEquals("仅支持 ESP32-C3（收到芯片 ID 9）", failure(chip -> chip.chipId = 9));
    assertEquals("设备已启用安全启动、加密或安全下载，无法使用此固件烧录方式", failure(chip -> chip.securityFlags = 4));
    // The JEDEC ID appears in the message as uppercase hex without a prefix.
    assertEquals("无法确认 Flash 容量，烧录需要至少 4 MB Flash（JEDEC ID 1540C8）", failure(chip -> chip.jedecId = 0x1540c8));
    assertEquals("Flash 校验失败（0x00000）", failure(chip -> chip.faultyFlash = true));
  }
}
