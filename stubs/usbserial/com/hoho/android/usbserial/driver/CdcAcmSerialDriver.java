/*
 * Replacement for usb-serial-for-android's CDC-ACM driver (no registry serves that library): one
 * port that sets line coding and control lines with class requests and moves bytes over the
 * data interface's bulk endpoints through UsbDeviceConnection.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class CdcAcmSerialDriver implements UsbSerialDriver {
    private final UsbDevice device;
    private final UsbSerialPort port = new Port();

    /**
     * Package-private here, while the library's constructor is public, so only code in this
     * package can build the driver.
     */
    CdcAcmSerialDriver(UsbDevice device) {
        this.device = device;
    }

    /** Index of the first CDC data interface with a bulk endpoint each way, or -1. */
    static int dataInterface(UsbDevice device) {
        for (int index = 0; index < device.getInterfaceCount(); index++) {
            UsbInterface candidate = device.getInterface(index);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(candidate, UsbConstants.USB_DIR_IN) != null
                    && endpoint(candidate, UsbConstants.USB_DIR_OUT) != null) return index;
        }
        return -1;
    }

    private static UsbEndpoint endpoint(UsbInterface data, int direction) {
        for (int index = 0; index < data.getEndpointCount(); index++) {
            UsbEndpoint candidate = data.getEndpoint(index);
            if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && candidate.getDirection() == direction) return candidate;
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        // Always one port here, while the library gives one port per CDC interface pair on
        // composite devices.
        return Collections.singletonList(port);
    }

    private final class Port implements UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;

        private UsbDeviceConnection connection;
        private UsbInterface data;
        private UsbEndpoint in;
        private UsbEndpoint out;
        private boolean dtr;
        private boolean rts;

        @Override
        public void open(UsbDeviceConnection opened) throws IOException {
            if (connection != null) throw new IOException("Already open");
            int index = dataInterface(device);
            if (index < 0) throw new IOException("No CDC data interface");
            data = device.getInterface(index);
            // Only the data interface is claimed here, while the library also claims the
            // communication interface.
            if (!opened.claimInterface(data, true)) throw new IOException("Could not claim data interface");
            in = endpoint(data, UsbConstants.USB_DIR_IN);
            out = endpoint(data, UsbConstants.USB_DIR_OUT);
            connection = opened;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop-bit setting other than STOPBITS_1 is sent as 2, 1.5 included, and no
            // argument is checked; the library sends 1 for 1.5 and throws IllegalArgumentException
            // on bad values.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity,
                    (byte) dataBits};
            control(SET_LINE_CODING, 0, coding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            control(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        private void control(int request, int value, byte[] payload) throws IOException {
            int length = payload == null ? 0 : payload.length;
            // Class request to the interface (0x21); the communication interface sits just before
            // the data one.
            int result = openConnection().controlTransfer(0x21, request, value,
                    Math.max(0, dataInterface(device) - 1), payload, length, 5000);
            if (result < 0) throw new IOException("Control transfer 0x" + Integer.toHexString(request) + " failed");
        }

        @Override
        public void write(byte[] bytes, int timeout) throws IOException {
            for (int offset = 0; offset < bytes.length; ) {
                int sent = openConnection().bulkTransfer(out, bytes, offset, bytes.length - offset, timeout);
                if (sent <= 0) throw new IOException("Write failed after " + offset + " bytes");
                offset += sent;
            }
        }

        @Override
        public int read(byte[] buffer, int timeout) throws IOException {
            return Math.max(0, openConnection().bulkTransfer(in, buffer, buffer.length, timeout));
        }

        private UsbDeviceConnection openConnection() throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return connection;
        }

        @Override
        public boolean isOpen() {
            return connection != null;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection closing = openConnection();
            connection = null;
            closing.releaseInterface(data);
            closing.close();
        }
    }
}
