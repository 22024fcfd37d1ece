// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.calling;

import java.util.Map;

public interface CallClient {
    void addCallClientListener(CallClientListener listener);

    void removeCallClientListener(CallClientListener listener);

    Call callUser(String userId, Map<String, String> headers);

    Call callUserVideo(String userId, Map<String, String> headers);
}
