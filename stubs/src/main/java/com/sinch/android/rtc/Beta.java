// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

public class Beta {
    public static ManagedPush createManagedPush(SinchClient client) {
        LocalClient local = (LocalClient) client;
        String userId = local.userId;
        return new ManagedPush() {
            public void registerPushToken(PushTokenRegistrationCallback callback) {
                LocalClient.PUSH.put(userId, local.context);
                LocalClient.post(callback::tokenRegistered);
            }

            public void unregisterPushToken() {
                LocalClient.PUSH.remove(userId);
            }
        };
    }
}
