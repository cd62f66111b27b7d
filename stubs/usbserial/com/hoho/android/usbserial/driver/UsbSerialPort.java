/*
 * Replacement for usb-serial-for-android's UsbSerialPort (no registry serves that library):
 * only the members the flasher calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.Closeable;
import java.io.IOException;

public interface UsbSerialPort extends Closeable {
    /**
     * Only these two constants are declared; the library also defines others, such as STOPBITS_2
     * and PARITY_EVEN.
     */
    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    void write(byte[] data, int timeout) throws IOException;

    int read(byte[] buffer, int timeout) throws IOException;

    boolean isOpen();

    @Override
    void close() throws IOException;
}
