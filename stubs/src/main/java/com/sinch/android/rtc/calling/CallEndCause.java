// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.calling;

public enum CallEndCause {
    NONE, DENIED, TIMEOUT, HUNG_UP, CANCELED
}
