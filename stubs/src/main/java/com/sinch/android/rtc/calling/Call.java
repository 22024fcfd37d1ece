// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.calling;

import java.util.Map;

public interface Call {
    CallDetails getDetails();

    void addCallListener(CallListener listener);

    void answer();

    void hangup();

    CallState getState();

    Map<String, String> getHeaders();
}
