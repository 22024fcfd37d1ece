// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import java.util.Map;

/** Carries the push payload (keys: see SinchHelpers) of a call waiting for its callee. */
public final class PushPair {
    final Map<String, String> payload;

    PushPair(Map<String, String> payload) {
        this.payload = payload;
    }
}
