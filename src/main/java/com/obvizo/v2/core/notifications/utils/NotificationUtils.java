package com.obvizo.v2.core.notifications.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obvizo.furets.R;
import com.obvizo.v2.ObvizoApplication;

public final class NotificationUtils {

    private NotificationUtils() {
    }

    /**
     * Creates the channel, named after the app, unless it exists already. Channels exist on
     * Android O and later only.
     */
    public static void checkNotificationChannels(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Null until ObvizoApplication.onCreate has run.
        Context context = ObvizoApplication.getContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(channelId) == null) {
            // Once a channel exists the user controls its importance, so LOW here applies only to
            // a new channel.
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
