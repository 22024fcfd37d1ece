// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import android.app.ActivityThread;
import android.content.Context;

public class Sinch {
    public static SinchClientBuilder getSinchClientBuilder() {
        return new SinchClientBuilder() {
            private Context context;
            private String userId;

            public SinchClientBuilder context(Context c) {
                context = c;
                return this;
            }

            public SinchClientBuilder userId(String u) {
                userId = u;
                return this;
            }

            // The key, secret and host are ignored here, while the real builder uses them to reach
            // and authenticate with the Sinch service.
            public SinchClientBuilder applicationKey(String key) {
                return this;
            }

            public SinchClientBuilder applicationSecret(String secret) {
                return this;
            }

            public SinchClientBuilder environmentHost(String host) {
                return this;
            }

            public SinchClient build() {
                if (userId == null || userId.isEmpty()) {
                    throw new IllegalStateException("userId is required");
                }
                return new LocalClient(context != null ? context : ActivityThread.currentApplication(), userId);
            }
        };
    }
}
