// Stand-in for Firebase Instance ID (the SDK is not served here); see README. The token lives in SharedPreferences "firebase-iid".
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase-iid", Context.MODE_PRIVATE);
    }

    public synchronized String getToken() {
        // Firebase may return null while it fetches a token from its servers, but this stub always
        // returns a random local token at once.
        String token = prefs().getString("token", null);
        if (token == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs().edit().putString("token", token).commit();
        }
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        if (!prefs().edit().remove("token").commit()) {
            throw new IOException("Could not delete the instance id");
        }
    }
}
