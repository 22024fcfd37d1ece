/*
 * Handles each incoming Firebase Cloud Messaging push. Sinch call payloads either open
 * MainActivity with the call data or post a missed-call notice, and every other message is posted
 * as a plain notification. onMessageReceived picks the path, and showNotification builds and posts
 * the notification with one of three builder setups chosen by the device's API level. Whether an
 * incoming call is forwarded depends on the static currentCall fields of the two incoming-call
 * activities.
 */
package com.app.papplite.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.app.papplite.Activity.IncomingVideoCallActivity;
import com.app.papplite.Activity.IncommingCallActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Model.PushRecieveModel;
import com.app.papplite.R;
import com.app.papplite.util.NotificationHelper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sinch.android.rtc.NotificationResult;
import com.sinch.android.rtc.SinchHelpers;
import com.sinch.android.rtc.calling.CallNotificationResult;

public class FireBaseMsgService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only payloads the Sinch SDK recognises take the call path; anything else is treated as
        // an ordinary notification message.
        if (SinchHelpers.isSinchPushPayload(remoteMessage.getData())) {
            NotificationResult result = SinchHelpers.queryPushNotificationPayload(getApplicationContext(), remoteMessage.getData());
            // A payload that is not a valid call, or not a call at all, falls to the generic
            // missed-call notice in the else branch.
            if (result.isValid() && result.isCall()) {
                CallNotificationResult callResult = result.getCallResult();

                // A cancelled call gets only a missed-call notice, with the caller's name read
                // from the "callerName" call header.
                if(callResult.isCallCanceled()){
                    showNotification("Missed call from "+callResult.getHeaders().get("callerName"),"Missed Call");
                }else {
                    // The raw push data and the call headers travel to MainActivity as one JSON
                    // string under the "remote_data" extra.
                    PushRecieveModel pushModel = new PushRecieveModel();
                    pushModel.setRemoteMeesage(remoteMessage.getData());
                    pushModel.setCustomHeaders(callResult.getHeaders());
                    // The call is forwarded only when the activity matching its kind holds no
                    // current call: audio calls check IncommingCallActivity.currentCall and video
                    // calls check IncomingVideoCallActivity.currentCall. For example, a video
                    // offer that arrives while an audio call is held still passes, because only
                    // the video activity's field is checked.
                    if ((IncommingCallActivity.currentCall == null && !callResult.isVideoOffered()) || (IncomingVideoCallActivity.currentCall == null && callResult.isVideoOffered())) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.putExtra("remote_data", new Gson().toJson(pushModel));
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a service context, not from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            } else {
                showNotification("Missed call","Missed Call");
            }
        }else {
            String title = "PMessenger";
            String body;
            // When the message carries no notification part, getNotification() returns null and
            // getBody() throws, so the catch supplies a default body and the title keeps its
            // default value.
            try {
                body = remoteMessage.getNotification().getBody();
                title = remoteMessage.getNotification().getTitle();
            } catch (Exception e) {
                body = "Update from PMessenger";
            }
            // Note the argument order: body first, then title.
            showNotification(body,title);
        }

    }
    /**
     * Posts a notification that opens MainActivity when tapped. Every call uses notification id 3,
     * so a new notification replaces one that is still showing instead of stacking with it.
     */
    private void showNotification(String msg, String title) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        NotificationHelper notificationHelper = new NotificationHelper();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Notifications compatible with android version 8 and above
            notificationHelper.createNotificationChannel(getApplicationContext());
            // From API 26 on, sound and importance belong to the notification channel, so this
            // branch sets no sound, priority or defaults. The channel is created before the
            // builder that names it through getChannelId().
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationHelper.getChannelId());

            builder.setSmallIcon(R.mipmap.ic_launcher1);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setAutoCancel(true);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher1));
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            builder.setContentIntent(pendingIntent);
            builder.setGroup("com.app.papplite.ALERTS");
            builder.setStyle(new Notification.BigTextStyle().bigText(msg));

            Notification notification = builder.build();
            final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, notification);

        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // On API 21 to 25 the notification itself carries the sound, high priority and default
            // alerts.
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.ic_launcher1)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher1))
                    .setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setGroup("com.app.papplite.ALERTS")
                    .build();
            final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, notification);
        } else {
            // This branch runs below API 21 and does not call setColor, which was only added in
            // API 21, or setGroup.
            Notification notification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setSmallIcon(R.mipmap.ic_launcher1)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher1))
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setContentIntent(pendingIntent)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .build();
            final NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(3, notification);
        }
    }
}
