// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import com.sinch.android.rtc.calling.CallNotificationResult;

public interface NotificationResult {
    boolean isValid();

    boolean isCall();

    CallNotificationResult getCallResult();
}
