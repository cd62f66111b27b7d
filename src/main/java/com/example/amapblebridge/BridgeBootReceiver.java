/*
 * Reacts to boot completion by starting BridgeService in the foreground with the START action. It
 * does so only when the AUTO_START setting is true (default false) and the Bluetooth permissions
 * required on that Android version are held. If the system refuses the start, the failure is
 * logged as a warning rather than propagated.
 */
package com.example.amapblebridge;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/** Starts bridging after boot only when the saved option and Android permissions allow it. */
public final class BridgeBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent received) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(received.getAction())) return;
        SharedPreferences settings = context.getSharedPreferences(
                BridgeConfig.SETTINGS, Context.MODE_PRIVATE);
        if (!settings.getBoolean(BridgeConfig.AUTO_START, false)) return;

        // From API level S onward, both the connect and scan permissions are required; before it,
        // fine location alone.
        boolean ready = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? granted(context, Manifest.permission.BLUETOOTH_CONNECT)
                && granted(context, Manifest.permission.BLUETOOTH_SCAN)
                : granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        if (!ready) return;

        try {
            context.startForegroundService(
                    new Intent(context, BridgeService.class).setAction(BridgeService.ACTION_START));
        } catch (IllegalStateException | SecurityException error) {
            Log.w("AmapBleBridge", "开机启动桥接受系统限制", error);
        }
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
