/*
 * Replacement for usb-serial-for-android's UsbSerialProber (no registry serves that library):
 * finds every attached USB device with a CDC-ACM data interface.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public final class UsbSerialProber {
    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager manager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (CdcAcmSerialDriver.dataInterface(device) >= 0) drivers.add(new CdcAcmSerialDriver(device));
        }
        return drivers;
    }
}
