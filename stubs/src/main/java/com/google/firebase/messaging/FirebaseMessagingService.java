// Stand-in for Firebase Messaging's receiver service (the SDK is not served here; see README). A message is an intent with action "com.google.android.c2dm.intent.RECEIVE": every String extra is a data entry, except "gcm.notification.title" and "gcm.notification.body", which form the notification.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Map<String, String> data = new HashMap<>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        data.put(key, (String) value);
                    }
                }
            }
            String title = data.remove("gcm.notification.title");
            String body = data.remove("gcm.notification.body");
            // Runs on the main thread, as onStartCommand does, whereas the Firebase service calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(Collections.unmodifiableMap(data),
                    title == null && body == null ? null : new RemoteMessage.Notification(title, body)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
