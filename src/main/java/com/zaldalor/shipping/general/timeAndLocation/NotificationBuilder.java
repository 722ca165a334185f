/*
 * Registers a low-importance channel under the given id and name, then builds an ongoing
 * notification in that channel, titled with the channel name and carrying the given small icon.
 */
package com.zaldalor.shipping.general.timeAndLocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Builds the notification of a foreground service, creating its channel first.
 */
public final class NotificationBuilder {
    private NotificationBuilder() {
    }

    public static Notification build(Context context, String channelName, String channelId, int iconRes) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        // Registering an id that already exists adds no second channel, so each call can repeat
        // this step before building.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);

        return new Notification.Builder(context, channelId)
                .setContentTitle(channelName)
                .setSmallIcon(iconRes)
                .setOngoing(true)
                .build();
    }
}
