// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.calling;

import java.util.Map;

public interface CallNotificationResult {
    boolean isCallCanceled();

    Map<String, String> getHeaders();

    boolean isVideoOffered();
}
