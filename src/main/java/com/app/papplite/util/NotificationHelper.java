/*
 * Defines one high-importance notification channel with fixed id, name, description, red light and
 * vibration. createNotificationChannel first plays the default notification sound, then deletes
 * every existing channel of the app and registers this one. NotificationChannel exists only from
 * API 26, so callers must run on that level or above.
 */
package com.app.papplite.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import java.util.List;

public class NotificationHelper {

    private String channelId = "22";
    private String channelName = "PMessenger Notifications";
    private String channelDescription = "PMessenger Notifications..";

    public String getChannelId() {
        return channelId;
    }

    /**
     * Channel settings cannot change after creation, so existing channels, including "22", are
     * deleted and recreated for these settings to apply.
     */
    public void createNotificationChannel(final Context context) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(channelId,
                channelName, importance);
        notificationChannel.setDescription(channelDescription);
        /* Set the LED color to RED */
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // The pattern waits 300 ms, vibrates for 300 ms, then pauses for 300 ms.
        notificationChannel.setVibrationPattern(new long[]{300, 300, 300});
        // The default notification sound plays once every time this method runs. A playback
        // failure is only logged.
        if (soundUri != null) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(context, soundUri);
                ringtone.play();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            List<NotificationChannel> notificationChannelList = notificationManager.getNotificationChannels();
            for (int i = 0; notificationChannelList != null && i < notificationChannelList.size();
                 i++) {
                notificationManager.deleteNotificationChannel(notificationChannelList.get(i).getId());
            }
        }
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
