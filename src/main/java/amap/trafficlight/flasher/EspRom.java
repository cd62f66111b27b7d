/*
 * Drives the ESP32 ROM serial bootloader over a caller-supplied Serial link, using SLIP-framed
 * commands with little-endian fields. Every operation starts with connect, which syncs and reads
 * security info. inspect then reports the chip and flash size, while flash also checks that the
 * chip matches the image, sets flash parameters, writes each segment in 1024-byte blocks and
 * verifies it by MD5. All replies pass through one input buffer and a frame state held in fields,
 * so bytes left over from one reply are consumed by the next command.
 */
package amap.trafficlight.flasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

final class EspRom {
    private static final int SYNC = 0x08;
    private static final int WRITE_REG = 0x09;
    private static final int READ_REG = 0x0a;
    private static final int SPI_SET_PARAMS = 0x0b;
    private static final int SPI_ATTACH = 0x0d;
    private static final int FLASH_BEGIN = 0x02;
    private static final int FLASH_DATA = 0x03;
    private static final int FLASH_MD5 = 0x13;
    private static final int GET_SECURITY_INFO = 0x14;
    /**
     * Also the size of the receive buffer, so one serial read takes at most 1024 bytes.
     */
    private static final int BLOCK = 1024;
    private static final int TIMEOUT = 3000;

    private final Serial serial;
    private final byte[] input = new byte[BLOCK];
    /**
     * cursor and end delimit the unread bytes in input; inFrame records whether a SLIP frame has
     * started and survives across readFrame calls.
     */
    private int cursor;
    private int end;
    private boolean inFrame;

    interface Serial {
        void write(byte[] data, int timeout) throws IOException;
        int read(byte[] buffer, int timeout) throws IOException;
    }

    interface Progress {
        void update(String status, int percent);
    }

    EspRom(Serial serial) {
        this.serial = serial;
    }

    private FirmwareImage.Chip connect() throws IOException {
        sync();
        // The reply must carry 20 result bytes: a flags word at offset 0, a byte at offset 4 and
        // the chip ID word at offset 12.
        Reply security = command(GET_SECURITY_INFO, new byte[0], 0, 20, TIMEOUT);
        FirmwareImage.Chip chip = FirmwareImage.Chip.fromId(FirmwareImage.i32(security.data, 12));
        long flags = FirmwareImage.i32(security.data, 0);
        // Refuses the device when flag bit 0 or bit 2 is set, or when the byte at offset 4 has an
        // odd number of set bits.
        if ((flags & 5) != 0 || Integer.bitCount(FirmwareImage.u8(security.data, 4)) % 2 != 0) {
            throw new IOException("设备已启用安全启动、加密或安全下载，无法使用此固件烧录方式");
        }
        return chip;
    }

    String inspect() throws IOException {
        FirmwareImage.Chip chip = connect();
        command(SPI_ATTACH, words(0, 0), 0, 0, TIMEOUT);
        int size = readFlashSize();
        return "检测到 " + chip.label + " · " + (size / 1024 / 1024) + " MB Flash";
    }

    void flash(FirmwareImage image, Progress progress) throws IOException {
        progress.update("正在连接 ESP32 下载模式…", 0);
        FirmwareImage.Chip chip = connect();
        if (chip != image.chip) {
            throw new IOException("实际设备为 " + chip.label + "，请选择对应固件");
        }
        command(SPI_ATTACH, words(0, 0), 0, 0, TIMEOUT);
        int totalFlash = readFlashSize();
        // Sends the flash size just measured as the second word, before any FLASH_BEGIN.
        command(SPI_SET_PARAMS, words(0, totalFlash, 0x10000, 0x1000, 0x100, 0xffff), 0, 0, TIMEOUT);

        int written = 0;
        int lastPercent = 0;
        for (FirmwareImage.Segment segment : image.segments) {
            // Ceiling division: a 2500-byte segment needs 3 blocks, and the last one carries 452
            // bytes that writeBlock pads.
            int blocks = (segment.data.length + BLOCK - 1) / BLOCK;
            String address = String.format(Locale.ROOT, "0x%05X", segment.address);
            progress.update("正在准备写入 " + address + "…", lastPercent);
            command(FLASH_BEGIN, words(segment.data.length, blocks, BLOCK, segment.address, 0), 0, 0, 90_000);
            for (int block = 0; block < blocks; block++) {
                int offset = block * BLOCK;
                int length = Math.min(BLOCK, segment.data.length - offset);
                writeBlock(segment.data, offset, length, block);
                written += length;
                // Progress is measured against the whole image and capped at 99 until verification
                // ends; for example, 300000 of 1200000 bytes gives 25. An update is sent only when
                // the integer percent changes.
                int percent = written * 100 / image.bytes;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.update("正在写入 " + address + "…", Math.min(percent, 99));
                }
            }
            progress.update("正在校验 " + address + "…", Math.min(lastPercent, 99));
            verify(segment, address);
        }
        // 100 is reported only after every segment has passed its MD5 check.
        progress.update("烧录成功，Flash 校验通过。请松开 BOOT 后按一下 RESET。", 100);
    }

    private void sync() throws IOException {
        byte[] data = new byte[36];
        Arrays.fill(data, (byte) 0x55);
        data[0] = 0x07;
        data[1] = 0x07;
        data[2] = 0x12;
        data[3] = 0x20;
        // Makes three tries of 700 ms each; only timeouts are retried, while an error status from
        // the device ends the sync at once.
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                command(SYNC, data, 0, 0, 700);
                return;
            } catch (NoResponse e) {
                if (attempt == 2) {
                    throw new IOException("未收到 ESP32 响应。请按住 BOOT，按一下 RESET，再松开 BOOT 后重试。", e);
                }
            }
        }
    }

    private int readFlashSize() throws IOException {
        // The three SPI registers changed below are saved first and restored in finally, even when
        // the ID read fails.
        int spiBase = 0x60002000;
        int usr = readRegister(spiBase + 0x18);
        int usr2 = readRegister(spiBase + 0x20);
        int misoLength = readRegister(spiBase + 0x28);
        try {
            writeRegister(spiBase + 0x28, 23);
            writeRegister(spiBase + 0x18, 0x90000000);
            writeRegister(spiBase + 0x20, 0x7000009F);
            writeRegister(spiBase + 0x58, 0);
            // Writing bit 18 of the base register starts the command; the ID is then read from the
            // register at offset 0x58, which was cleared just before.
            writeRegister(spiBase, 1 << 18);
            // Poll until the SPI user command has finished
            for (int attempt = 0; (readRegister(spiBase) & (1 << 18)) != 0; attempt++) {
                // Gives up after ten reads that still show the busy bit.
                if (attempt == 9) throw new IOException("读取 Flash 型号超时");
            }
            int id = readRegister(spiBase + 0x58) & 0x00ffffff;
            int manufacturer = id & 0xff;
            // The top byte of the 24-bit ID is a size exponent: 22 gives 1 << 22, or 4 MB, and the
            // accepted range 22 to 25 spans 4 to 32 MB.
            int sizeId = (id >>> 16) & 0xff;
            if (manufacturer == 0 || manufacturer == 0xff || sizeId < 22 || sizeId > 25) {
                throw new IOException("无法确认 Flash 容量，烧录需要至少 4 MB Flash（JEDEC ID " + String.format(Locale.ROOT, "%06X", id) + "）");
            }
            return 1 << sizeId;
        } finally {
            writeRegister(spiBase + 0x18, usr);
            writeRegister(spiBase + 0x20, usr2);
            writeRegister(spiBase + 0x28, misoLength);
        }
    }

    private int readRegister(int address) throws IOException {
        return command(READ_REG, words(address), 0, 0, TIMEOUT).value;
    }

    private void writeRegister(int address, int value) throws IOException {
        command(WRITE_REG, words(address, value, -1, 0), 0, 0, TIMEOUT);
    }

    private void writeBlock(byte[] source, int offset, int length, int sequence) throws IOException {
        byte[] data = new byte[16 + BLOCK];
        // The first header word is always BLOCK, even for a short last block, because the payload
        // is padded with 0xff to full size; bytes 8 to 15 stay zero.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(BLOCK).putInt(sequence);
        System.arraycopy(source, offset, data, 16, length);
        Arrays.fill(data, 16 + length, data.length, (byte) 0xff);
        // The checksum starts at 0xef, XORs all 1024 payload bytes including padding, and travels
        // in the command header rather than in the data.
        int checksum = 0xef;
        for (int index = 16; index < data.length; index++) checksum ^= FirmwareImage.u8(data, index);
        command(FLASH_DATA, data, checksum, 0, TIMEOUT);
    }

    private void verify(FirmwareImage.Segment segment, String address) throws IOException {
        // The device returns the segment's MD5 as 32 ASCII hex characters, which are compared
        // case-insensitively with the digest computed locally.
        Reply reply = command(FLASH_MD5, words(segment.address, segment.data.length, 0, 0),
                0, 32, 30_000);
        byte[] digest = FirmwareImage.digest("MD5", segment.data, 0, segment.data.length);
        StringBuilder expected = new StringBuilder(32);
        for (byte value : digest) expected.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        String actual = new String(reply.data, StandardCharsets.US_ASCII);
        if (!expected.toString().equalsIgnoreCase(actual)) {
            throw new IOException("Flash 校验失败（" + address + "）");
        }
    }

    private Reply command(int opcode, byte[] data, int checksum, int resultLength, int timeout) throws IOException {
        ByteBuffer raw = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        // Header: direction 0, opcode, 16-bit data length and 32-bit checksum, followed by the
        // data, all SLIP-encoded by encode.
        raw.put((byte) 0x00).put((byte) opcode).putShort((short) data.length).putInt(checksum).put(data);
        serial.write(encode(raw.array()), TIMEOUT);
        // One deadline covers every frame read, so skipped frames do not extend the wait.
        long deadline = now() + timeout;
        while (true) {
            byte[] frame = readFrame(deadline);
            // Skips frames that are too short, are not responses (first byte 1), belong to another
            // opcode, or have a length field that disagrees with their size.
            if (frame.length < 8 || FirmwareImage.u8(frame, 0) != 1 || FirmwareImage.u8(frame, 1) != opcode) continue;
            int length = FirmwareImage.u16(frame, 2);
            if (length < 2 || frame.length != length + 8) continue;
            // The status bytes follow the expected result bytes when the reply is long enough, and
            // otherwise sit at the start of the data; for FLASH_MD5 with length 34 the status is
            // at index 40.
            int status = 8 + (length >= resultLength + 2 ? resultLength : 0);
            if (frame[status] != 0) {
                throw new IOException(String.format(Locale.ROOT,
                        "ESP32 指令 0x%02X 失败（状态 0x%02X / 0x%02X）", opcode, FirmwareImage.u8(frame, status),
                        FirmwareImage.u8(frame, status + 1)));
            }
            if (length < resultLength + 2) throw new IOException("ESP32 返回的数据长度不足");
            return new Reply(FirmwareImage.i32(frame, 4), Arrays.copyOfRange(frame, 8, 8 + resultLength));
        }
    }

    private byte[] readFrame(long deadline) throws IOException {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        boolean escaped = false;
        while (true) {
            int value = readByte(deadline);
            if (value == 0xc0) {
                // A delimiter starts a fresh frame when none is open, after a dangling escape, or
                // when nothing has been collected, so back-to-back delimiters between frames do no
                // harm.
                if (!inFrame || escaped || response.size() == 0) {
                    inFrame = true;
                    response.reset();
                    escaped = false;
                    continue;
                }
                return response.toByteArray();
            }
            if (!inFrame) continue;
            // An escape not followed by 0xdc or 0xdd, or a frame reaching 256 bytes, discards the
            // frame and waits for the next delimiter.
            if ((escaped && value != 0xdc && value != 0xdd) || response.size() >= 256) {
                inFrame = false;
                response.reset();
                escaped = false;
                continue;
            }
            if (escaped) {
                response.write(value == 0xdc ? 0xc0 : 0xdb);
                escaped = false;
            } else if (value == 0xdb) {
                escaped = true;
            } else {
                response.write(value);
            }
        }
    }

    private int readByte(long deadline) throws IOException {
        while (cursor == end) {
            long remaining = deadline - now();
            if (remaining <= 0) throw new NoResponse();
            // Each read waits at most one second or the time remaining; a read that returns no
            // bytes just loops until the deadline throws NoResponse.
            end = serial.read(input, (int) Math.min(remaining, 1000));
            cursor = 0;
        }
        return FirmwareImage.u8(input, cursor++);
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }

    private static byte[] encode(byte[] value) {
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(value.length + 2);
        encoded.write(0xc0);
        for (byte item : value) {
            int current = item & 0xff;
            // Uses the same escapes that readFrame undoes: 0xc0 becomes 0xdb 0xdc, and 0xdb
            // becomes 0xdb 0xdd.
            if (current == 0xc0 || current == 0xdb) {
                encoded.write(0xdb);
                encoded.write(current == 0xc0 ? 0xdc : 0xdd);
            } else encoded.write(current);
        }
        encoded.write(0xc0);
        return encoded.toByteArray();
    }

    /**
     * Packs each int little-endian, so words(1, 2) gives 01 00 00 00 02 00 00 00.
     */
    private static byte[] words(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static final class Reply {
        final int value;
        final byte[] data;

        Reply(int value, byte[] data) {
            this.value = value;
            this.data = data;
        }
    }

    /**
     * A distinct type lets sync retry on timeouts alone.
     */
    private static final class NoResponse extends IOException {
        NoResponse() {
            super("ESP32 响应超时，请检查 USB 连接和下载模式");
        }
    }
}
