// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import android.content.Context;

public interface SinchClientBuilder {
    SinchClientBuilder context(Context context);

    SinchClientBuilder userId(String userId);

    SinchClientBuilder applicationKey(String key);

    SinchClientBuilder applicationSecret(String secret);

    SinchClientBuilder environmentHost(String host);

    SinchClient build();
}
