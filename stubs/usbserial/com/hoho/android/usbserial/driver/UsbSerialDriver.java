/*
 * Replacement for usb-serial-for-android's UsbSerialDriver (no registry serves that library):
 * only the members the flasher calls.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
