// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.calling;

public interface CallDetails {
    boolean isVideoOffered();

    CallEndCause getEndCause();
}
