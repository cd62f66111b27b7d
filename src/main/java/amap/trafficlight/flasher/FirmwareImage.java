/*
 * Validates a merged ESP32-C3 flash image and splits it into address-tagged segments for flashing.
 * fromMerged reads the whole stream under a 4 MB cap and checks header bytes at the bootloader,
 * partition-table and application offsets. It then walks the partition table with applicationLimit
 * to bound the application, and runs verifyEspImage on the bootloader and the application to find
 * where each really ends. The little-endian readers u8, u16 and i32 are shared by all of these
 * checks.
 */
package amap.trafficlight.flasher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Validated ESP32-C3 merged-image layout and its segments. */
final class FirmwareImage {
    /**
     * Upper bound for both the bytes read from the stream and any partition's end address.
     */
    static final int MAX_SIZE = 0x400000;

    private static final int PARTITIONS = 0x8000;
    private static final int APPLICATION = 0x10000;

    final Chip chip;
    final int bytes;
    final Segment[] segments;

    /**
     * The byte count covers only segment payloads, so the trimming in fromMerged makes it smaller
     * than the file; e.g. bootEnd 0x5000 and appEnd 0x90000 give 0x5000 + 0x1000 + 0x1000 +
     * 0x80000.
     */
    private FirmwareImage(Chip chip, Segment... segments) {
        this.chip = chip;
        this.segments = segments;
        int size = 0;
        for (Segment segment : segments) size += segment.data.length;
        bytes = size;
    }

    /** Parse a full ESP32-C3 4 MB merged image; without a requested chip the whole image is one segment. */
    static FirmwareImage fromMerged(InputStream source, Chip requestedChip) throws IOException {
        byte[] image = readImage(source);
        // The length floor keeps every header offset read later inside the array, including the
        // application header's chip id at APPLICATION + 12.
        if (image.length < APPLICATION + 24
                || u8(image, 0) != 0xE9 || u16(image, PARTITIONS) != 0x50AA || u8(image, APPLICATION) != 0xE9)
            throw new IOException("请选择包含引导程序、分区表和应用的合并烧录文件（.merged.bin）");

        Chip chip = Chip.fromId(u16(image, 12));
        if ((requestedChip != null && chip != requestedChip) || u16(image, APPLICATION + 12) != chip.id)
            throw new IOException("固件引导程序和应用的芯片型号不一致");
        // The high nibble of byte 3 must be 2, the value the error message ties to a 4 MB flash
        // setting.
        if ((u8(image, 3) >> 4) != 2)
            throw new IOException("固件引导程序须使用 4 MB Flash 配置");

        int applicationEnd = applicationLimit(image);
        int bootEnd = verifyEspImage(image, 0, PARTITIONS);
        // The application check is bounded by the partition size as well as the file length, so an
        // image running past its partition fails.
        int appEnd = verifyEspImage(image, APPLICATION, Math.min(applicationEnd, image.length));
        // Without a requested chip the full file is returned as one segment at address 0, although
        // it has still passed every check above.
        if (requestedChip == null) return new FirmwareImage(chip, new Segment(0, image));
        // The bootloader and application are cut to their verified lengths, while the partition
        // table and the 0x1000 bytes just below 0x10000 (0xF000 to 0x10000) are copied whole.
        return new FirmwareImage(chip,
                new Segment(0, Arrays.copyOfRange(image, 0, bootEnd)),
                new Segment(PARTITIONS, Arrays.copyOfRange(image, PARTITIONS, PARTITIONS + 0x1000)),
                new Segment(APPLICATION - 0x1000, Arrays.copyOfRange(image, APPLICATION - 0x1000, APPLICATION)),
                new Segment(APPLICATION, Arrays.copyOfRange(image, APPLICATION, appEnd)));
    }

    /**
     * Returns the end address of the partition whose type byte is 0 and which starts at 0x10000;
     * any malformed entry scanned rejects the whole image.
     */
    private static int applicationLimit(byte[] image) throws IOException {
        int limit = 0;
        int offset;
        // Entries are 32 bytes each, so the scan covers at most 96 of them before 0x8C00.
        for (offset = PARTITIONS; offset < 0x8C00; offset += 32) {
            int magic = u16(image, offset);
            if (magic == 0xFFFF || magic == 0xEBEB) break;
            int start = i32(image, offset + 4);
            int size = i32(image, offset + 8);
            // i32 yields a negative int when the top bit is set, which the start and size checks
            // reject; the long sum keeps start + size from overflowing before the 4 MB comparison.
            if (magic != 0x50AA || start < 0x9000 || size <= 0 || (start & 0xFFF) != 0
                    || (long) start + size > MAX_SIZE)
                throw new IOException("固件分区表无效或超出 4 MB");
            if (u8(image, offset + 2) == 0 && start == APPLICATION) limit = start + size;
        }
        if (limit == 0) throw new IOException("分区表缺少地址为 0x10000 的应用分区");
        // If the scan runs to 0x8C00 without a terminator, or stops at 0xFFFF, no digest is
        // checked.
        if (u16(image, offset) == 0xEBEB) {
            // The partition-table MD5 record covers every entry before it.
            byte[] actual = digest("MD5", image, PARTITIONS, offset - PARTITIONS);
            byte[] expected = Arrays.copyOfRange(image, offset + 16, offset + 32);
            if (!Arrays.equals(actual, expected)) throw new IOException("固件分区表校验失败");
        }
        return limit;
    }

    /**
     * Walks one image from offset: a 24-byte header, then segments that each have an 8-byte header
     * with the length at +4, then a checksum byte and an optional SHA-256. Returns the offset just
     * past all of it, and nothing may reach end.
     */
    private static int verifyEspImage(byte[] image, int offset, int end) throws IOException {
        if (end - offset < 24) throw new IOException("固件镜像不完整");
        int segments = u8(image, offset + 1);
        if (segments < 1 || segments > 16)
            throw new IOException("固件镜像段数无效");
        int hashAppended = u8(image, offset + 23);
        if (hashAppended > 1) throw new IOException("固件镜像哈希标记无效");
        int cursor = offset + 24;
        // The checksum is an XOR of every segment data byte, seeded with 0xEF; segment headers are
        // not included.
        int checksum = 0xEF;
        for (int i = 0; i < segments; i++) {
            if (end - cursor < 8) throw new IOException("固件镜像不完整");
            int length = i32(image, cursor + 4);
            cursor += 8;
            // Comparing length with end - cursor rather than computing cursor + length avoids int
            // overflow on huge lengths.
            if (length < 0 || length > end - cursor) throw new IOException("固件镜像段长度无效");
            for (int p = cursor, limit = cursor + length; p < limit; p++) checksum ^= u8(image, p);
            cursor += length;
        }
        // The checksum sits in the last byte of the 16-byte block that contains cursor; e.g.
        // cursor 0x1234 or 0x1230 both give 0x123F.
        int footer = cursor | 15;
        if (footer >= end || checksum != u8(image, footer)) throw new IOException("固件镜像校验失败");
        int result = footer + 1;
        if (hashAppended == 1) {
            // The SHA-256 covers everything from the image start through the checksum byte.
            if (end - result < 32
                    || !Arrays.equals(digest("SHA-256", image, offset, result - offset),
                    Arrays.copyOfRange(image, result, result + 32)))
                throw new IOException("固件镜像 SHA-256 校验失败");
            result += 32;
        }
        return result;
    }

    private static byte[] readImage(InputStream source) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = source.read(buffer)) != -1; ) {
            // The check runs before each write, so a file of exactly MAX_SIZE is accepted and one
            // byte more aborts.
            if (output.size() + read > MAX_SIZE) throw new IOException("合并固件文件最大为 4 MB");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Wraps the checked NoSuchAlgorithmException so callers need not declare it.
     */
    static byte[] digest(String algorithm, byte[] data, int offset, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            digest.update(data, offset, length);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static int u8(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Little-endian: the bytes AA 50 read as 0x50AA.
     */
    static int u16(byte[] data, int offset) {
        return u8(data, offset) | (u8(data, offset + 1) << 8);
    }

    static int i32(byte[] data, int offset) {
        return u16(data, offset) | (u16(data, offset + 2) << 16);
    }

    enum Chip {
        C3(0x0005, "ESP32-C3", "c3");

        final int id;
        final String label;
        final String asset;

        Chip(int id, String label, String asset) {
            this.id = id;
            this.label = label;
            this.asset = asset;
        }

        /**
         * An unknown id fails as IOException, so the caller rejects the image with the same
         * exception type it uses for layout errors.
         */
        static Chip fromId(int id) throws IOException {
            for (Chip chip : Chip.values()) if (chip.id == id) return chip;
            throw new IOException("仅支持 ESP32-C3（收到芯片 ID " + id + "）");
        }
    }

    /**
     * A flash address and the bytes to write there; the array is stored as given.
     */
    static final class Segment {
        final int address;
        final byte[] data;

        Segment(int address, byte[] data) {
            this.address = address;
            this.data = data;
        }
    }
}
