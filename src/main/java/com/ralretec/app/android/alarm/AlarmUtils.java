package com.ralretec.app.android.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralretec.app.android.R;

/**
 * Posts the lock's status changes and motion warnings as notifications while the app is in the
 * background. Each new message replaces the previous one.
 */
public class AlarmUtils {

    private static final String CHANNEL_ID = "ralretec.status";
    private static final int NOTIFICATION_ID = 1;

    private static volatile AlarmUtils instance;

    public static AlarmUtils getInstance() {
        if (instance == null) {
            synchronized (AlarmUtils.class) {
                if (instance == null) {
                    instance = new AlarmUtils();
                }
            }
        }
        return instance;
    }

    public void showNotification(Context context, String message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification is shown only on a channel; creating it again is a no-op.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
