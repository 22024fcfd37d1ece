// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.video.VideoController;

import java.util.Map;

public interface SinchClient {
    void setSupportCalling(boolean supported);

    void startListeningOnActiveConnection();

    void setSupportManagedPush(boolean supported);

    void start();

    void terminate();

    CallClient getCallClient();

    AudioController getAudioController();

    VideoController getVideoController();

    NotificationResult relayRemotePushNotificationPayload(Map<String, String> payload);
}
