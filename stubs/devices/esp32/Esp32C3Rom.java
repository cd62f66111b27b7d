/*
 * Stand-in for an ESP32-C3 in ROM download mode on its native USB-Serial/JTAG port (303A:1001), for
 * Robolectric only (a device is not rebuilt). attach() plugs a UsbDevice with a CDC data interface
 * into ShadowUsbManager; the Connection shadow carries the bulk bytes to and from the ROM, which
 * decodes the SLIP commands it receives and answers them from its own registers and flash.
 */
package esp32;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

public final class Esp32C3Rom {
    private static final int SPI = 0x60002000;
    private static volatile Esp32C3Rom attached;

    /** What the chip reports; tests may change these before a run. */
    public int chipId = 5;
    public int securityFlags;
    public int jedecId = 0x1640c8;
    /** When set, the chip stays silent, as one not in download mode. */
    public boolean silent;
    /** An opcode the ROM refuses with status 1, error 0x05. */
    public int refusedOpcode = -1;
    /** Flips the first byte of each flash block as it is written, as a faulty flash would. */
    public boolean faultyFlash;

    public final byte[] flash = new byte[1 << 22];
    public final UsbDevice device;
    private final Map<Integer, Integer> registers = new HashMap<>();
    private final LinkedBlockingQueue<Byte> toHost = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean inFrame;
    private boolean escaped;
    private int flashOffset;
    private int blockSize;
    private int expectedSequence;

    public Esp32C3Rom() {
        Arrays.fill(flash, (byte) 0xff);
        UsbInterface control = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_COMM, 2, 0);
        control.setEndpoints(new Parcelable[]{new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
        UsbInterface data = new UsbInterface(1, 0, null, UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[]{control, data});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x303a, 0x1001, 0xef, 2, 1, "Espressif",
                "USB JTAG/serial debug unit", "1.01", new UsbConfiguration[]{configuration}, "C3",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return "C3";
                    }
                });
    }

    /** Plugs the chip in, with or without the app's USB permission, and announces it. */
    public Esp32C3Rom attach(Context context, boolean permitted) {
        attached = this;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return this;
    }

    public void detach(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Bytes from the host, SLIP-decoded into command frames. */
    public synchronized void receive(byte[] data, int offset, int length) {
        for (int index = offset; index < offset + length; index++) {
            int value = data[index] & 0xff;
            if (value == 0xc0) {
                if (inFrame && frame.size() > 0) execute(frame.toByteArray());
                inFrame = true;
                frame.reset();
            } else if (escaped) {
                frame.write(value == 0xdc ? 0xc0 : 0xdb);
                escaped = false;
            } else if (value == 0xdb) {
                escaped = true;
            } else if (inFrame) {
                frame.write(value);
            }
        }
    }

    /** Bytes to the host, waiting up to the timeout for the first one. */
    public int send(byte[] buffer, int length, int timeout) {
        try {
            Byte first = toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (first == null) return 0;
            buffer[0] = first;
            int count = 1;
            for (Byte next; count < length && (next = toHost.poll()) != null; ) buffer[count++] = next;
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }

    private void execute(byte[] command) {
        if (silent || command.length < 8 || command[0] != 0) return;
        ByteBuffer in = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN);
        int opcode = command[1] & 0xff;
        int length = in.getShort(2) & 0xffff;
        int checksum = in.getInt(4);
        if (length != command.length - 8 || opcode == refusedOpcode) {
            reply(opcode, 0, new byte[0], 0x05);
            return;
        }
        int value = 0;
        byte[] result = new byte[0];
        int error = 0;
        switch (opcode) {
            case 0x08: // SYNC
            case 0x0d: // SPI_ATTACH
            case 0x0b: // SPI_SET_PARAMS
                break;
            case 0x14: // GET_SECURITY_INFO
                result = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(securityFlags).putInt(12, chipId).array();
                break;
            case 0x0a: // READ_REG
                // Registers that were never written read as 0 here, not as the chip's reset
                // values.
                value = registers.getOrDefault(in.getInt(8), 0);
                break;
            case 0x09: // WRITE_REG
                // Any delay word after the mask is ignored here, while the ROM waits that many
                // microseconds after the write.
                writeRegister(in.getInt(8), in.getInt(12), in.getInt(16));
                break;
            case 0x02: // FLASH_BEGIN
                int size = in.getInt(8);
                blockSize = in.getInt(16);
                flashOffset = in.getInt(20);
                expectedSequence = 0;
                if (flashOffset < 0 || (long) flashOffset + size > flash.length) error = 0x06;
                else Arrays.fill(flash, flashOffset, flashOffset + (size + 0xfff & ~0xfff), (byte) 0xff);
                break;
            case 0x03: // FLASH_DATA
                error = writeFlash(in.getInt(8), in.getInt(12), Arrays.copyOfRange(command, 24, command.length), checksum);
                break;
            case 0x13: // FLASH_MD5
                result = md5(in.getInt(8), in.getInt(12));
                break;
            // Every other opcode fails here with status 1 and error 0x05, FLASH_END and MEM_BEGIN
            // among them, while the C3 ROM carries those out.
            default:
                error = 0x05;
        }
        reply(opcode, value, result, error);
    }

    private void writeRegister(int address, int value, int mask) {
        registers.put(address, registers.getOrDefault(address, 0) & ~mask | value & mask);
        // The user command bit runs the SPI command held in USER2: 0x9F reads the JEDEC id into W0.
        if (address == SPI && (value & 1 << 18) != 0) {
            // Only the 0x9F read-id command has an effect here; any other SPI user command just
            // clears the bit, where the chip would run it against its flash.
            if ((registers.getOrDefault(SPI + 0x20, 0) & 0xffff) == 0x9f) registers.put(SPI + 0x58, jedecId);
            registers.put(SPI, registers.get(SPI) & ~(1 << 18));
        }
    }

    private int writeFlash(int length, int sequence, byte[] payload, int checksum) {
        int actual = 0xef;
        for (byte item : payload) actual ^= item & 0xff;
        if (length != payload.length || length != blockSize) return 0x05;
        if (sequence != expectedSequence) return 0x06;
        if (actual != checksum) return 0x07;
        int at = flashOffset + sequence * blockSize;
        if (at + length > flash.length) return 0x08;
        System.arraycopy(payload, 0, flash, at, length);
        if (faultyFlash) flash[at] ^= 1;
        expectedSequence++;
        return 0;
    }

    private byte[] md5(int address, int size) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(flash, address, size);
            StringBuilder hex = new StringBuilder();
            for (byte item : digest.digest()) hex.append(String.format("%02x", item & 0xff));
            return hex.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void reply(int opcode, int value, byte[] result, int error) {
        ByteBuffer raw = ByteBuffer.allocate(8 + result.length + 2).order(ByteOrder.LITTLE_ENDIAN);
        raw.put((byte) 1).put((byte) opcode).putShort((short) (result.length + 2)).putInt(value).put(result)
                .put((byte) (error == 0 ? 0 : 1)).put((byte) error);
        toHost.add((byte) 0xc0);
        for (byte item : raw.array()) {
            if (item == (byte) 0xc0 || item == (byte) 0xdb) {
                toHost.add((byte) 0xdb);
                toHost.add(item == (byte) 0xc0 ? (byte) 0xdc : (byte) 0xdd);
            } else toHost.add(item);
        }
        toHost.add((byte) 0xc0);
    }

    /** Shadow of the app's USB connection that carries bulk transfers to and from the attached chip. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                byte[] read = new byte[length];
                // A read that times out gives 0 here, where the platform's bulkTransfer reports
                // the failure with a negative value.
                int count = attached.send(read, length, timeout);
                System.arraycopy(read, 0, buffer, offset, count);
                return count;
            }
            // The write is always taken in full at once and the timeout is ignored.
            attached.receive(buffer, offset, length);
            return length;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }
    }
}
