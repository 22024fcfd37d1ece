// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

public interface ManagedPush {
    void registerPushToken(PushTokenRegistrationCallback callback);

    void unregisterPushToken();
}
