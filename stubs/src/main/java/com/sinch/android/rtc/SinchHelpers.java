// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sinch.android.rtc.calling.CallNotificationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 * Push payload of a call that waits for a push-registered callee: sent as a data message to the
 * messaging service of the app that registered that user, and handed to the caller inside the
 * PushPair of CallListener.onShouldSendPushNotification. A Map<String, String> with:
 *   "sinch"   "call" (marker; any other value is a payload that is not a call)
 *   "callId"  id of the waiting call
 *   "from"    caller user id
 *   "to"      callee user id
 *   "video"   "true" or "false"
 *   "headers" the call headers as a JSON object (Gson)
 */
public class SinchHelpers {
    public static boolean isSinchPushPayload(Map<String, String> payload) {
        return payload != null && payload.containsKey("sinch");
    }

    public static NotificationResult queryPushNotificationPayload(Context context, Map<String, String> payload) {
        return new Result(isSinchPushPayload(payload) ? payload : Collections.emptyMap());
    }

    static Map<String, String> payload(LiveCall call) {
        Map<String, String> p = new HashMap<>();
        p.put("sinch", "call");
        p.put("callId", call.id);
        p.put("from", call.from);
        p.put("to", call.to);
        p.put("video", String.valueOf(call.video));
        p.put("headers", new Gson().toJson(call.headers));
        return p;
    }

    static final class Result implements NotificationResult, CallNotificationResult {
        final String id, to;
        final boolean valid, call, video;
        private final Map<String, String> headers;

        Result(Map<String, String> p) {
            Map<String, String> h = null;
            try {
                h = new Gson().fromJson(p.get("headers"), new TypeToken<Map<String, String>>() {}.getType());
            } catch (RuntimeException ignored) {
            }
            String v = p.get("video");
            id = p.get("callId");
            to = p.get("to");
            valid = id != null && to != null && p.get("from") != null && h != null
                    && ("true".equals(v) || "false".equals(v));
            call = "call".equals(p.get("sinch"));
            video = "true".equals(v);
            headers = h != null ? h : Collections.emptyMap();
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isCall() {
            return call;
        }

        public CallNotificationResult getCallResult() {
            return call ? this : null;
        }

        public boolean isCallCanceled() {
            // Call state is known only within this process, so a call placed from another process
            // always reads as canceled here.
            return id == null || !LocalClient.CALLS.containsKey(id);
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        public boolean isVideoOffered() {
            return video;
        }
    }
}
