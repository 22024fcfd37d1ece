/*
 * Keeps one process-wide Sinch client. It is built lazily on the first getSinchClient call, using
 * the cached profile's uid and the AppConstants credentials, and stopSinchClient tears it down.
 */
package com.app.papplite.util;

import android.content.Context;

import com.app.papplite.Model.Profile;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.google.gson.Gson;
import com.sinch.android.rtc.Beta;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.video.VideoScalingType;

public class SinchManager {

    private static SinchClient sinchClient = null;

    /**
     * Needs a stored profile with a uid. Later calls return the same client even if the context or
     * the stored profile has changed, until stopSinchClient clears it.
     */
    public static SinchClient getSinchClient(Context context) {
        if (sinchClient == null) {
            Profile profile = new Gson().fromJson(PrefManager.getString(context, PrefKeys.SocialProfile.toString()), Profile.class);
            sinchClient = Sinch.getSinchClientBuilder()
                    .context(context.getApplicationContext())
                    .userId(profile.getUid())
                    .applicationKey(AppConstants.sinchAppKey)
                    .applicationSecret(AppConstants.sinchAppSecret)
                    .environmentHost(AppConstants.sinchHost)
                    .build();

            sinchClient.setSupportCalling(true);
            // Calling and managed push are turned on, and the client listens on the active
            // connection, before start, so it can receive incoming calls once it starts.
            sinchClient.startListeningOnActiveConnection();
            sinchClient.getVideoController().setResizeBehaviour(VideoScalingType.ASPECT_FILL);

            sinchClient.setSupportManagedPush(true);
            sinchClient.start();
        }
        return sinchClient;
    }

    /**
     * Unregisters the push token before terminating. Clearing the field makes the next
     * getSinchClient build a fresh client, for example with the uid of a newly signed-in user.
     */
    public static void stopSinchClient() {
        if (sinchClient != null) {
            Beta.createManagedPush(sinchClient).unregisterPushToken();
            sinchClient.terminate();
            sinchClient = null;
        }
    }
}
