/*
 * Keeps an opt-in auto-start flag in private preferences and acts on it when the device finishes
 * booting. If the flag is on, the receiver opens MainActivity directly when overlay permission
 * allows it, and otherwise posts a tappable notification that opens it. Turning the flag off also
 * removes that notification, since both paths use the same notification ID.
 */
package amap.trafficlight.flasher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class BootReceiver extends BroadcastReceiver {
    private static final String PREFERENCES = "startup";
    private static final String AUTO_START = "auto_start";
    private static final String CHANNEL = "boot_start";
    private static final int NOTIFICATION_ID = 1;

    static boolean isEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(AUTO_START, false);
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(AUTO_START, enabled).apply();
        if (!enabled) cancelNotification(context);
    }

    static boolean canOpenApp(Context context) {
        // Below API 29 no overlay permission is checked and the activity is always started
        // directly.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context);
    }

    static void cancelNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts and a disabled flag end here without any effect.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || !isEnabled(context)) {
            return;
        }
        Intent activity = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (canOpenApp(context)) {
            context.startActivity(activity);
            return;
        }
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // With notifications blocked the boot event is dropped silently, and nothing retries it
        // later.
        if (!notifications.areNotificationsEnabled()) return;
        notifications.createNotificationChannel(new NotificationChannel(
                CHANNEL, "开机启动", NotificationManager.IMPORTANCE_DEFAULT));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across boots.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("信号灯固件烧录")
                .setContentText("点此打开烧录工具")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        notifications.notify(NOTIFICATION_ID, notification);
    }
}
