// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import android.os.Handler;
import android.os.Looper;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallDetails;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** One side of a call; the caller's and the callee's sides point at each other through peer. */
final class LiveCall implements Call, CallDetails {
    static final long RING_TIMEOUT_MS = 60_000;

    final String id, from, to;
    final boolean out, video;
    final Map<String, String> headers;
    private final List<CallListener> listeners = new CopyOnWriteArrayList<>();
    volatile CallState state;
    private volatile CallEndCause cause = CallEndCause.NONE;
    volatile LiveCall peer;

    LiveCall(String id, String from, String to, boolean out, boolean video, Map<String, String> headers, CallState state) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.out = out;
        this.video = video;
        this.headers = Collections.unmodifiableMap(headers == null ? new HashMap<>() : new HashMap<>(headers));
        this.state = state;
    }

    private void emit(Consumer<CallListener> event) {
        LocalClient.post(() -> {
            for (CallListener l : listeners) {
                event.accept(l);
            }
        });
    }

    // Caller side, run once on the main looper after callUser.
    void route() {
        if (state != CallState.INITIATING) {
            return;
        }
        state = CallState.PROGRESSING;
        emit(l -> l.onCallProgressing(this));
        LocalClient callee = LocalClient.STARTED.get(to);
        if (callee != null) {
            callee.deliver(this);
        } else if (LocalClient.PUSH.containsKey(to)) {
            Map<String, String> payload = SinchHelpers.payload(this);
            LocalClient.push(LocalClient.PUSH.get(to), payload);
            List<PushPair> pairs = Collections.singletonList(new PushPair(payload));
            emit(l -> l.onShouldSendPushNotification(this, pairs));
        } else {
            end(CallEndCause.TIMEOUT);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (state == CallState.PROGRESSING) {
                end(CallEndCause.TIMEOUT);
                if (peer != null) {
                    peer.end(CallEndCause.TIMEOUT);
                }
            }
        }, RING_TIMEOUT_MS);
    }

    void end(CallEndCause endCause) {
        if (state == CallState.ENDED) {
            return;
        }
        state = CallState.ENDED;
        cause = endCause;
        LocalClient.CALLS.remove(id);
        emit(l -> l.onCallEnded(this));
    }

    public CallDetails getDetails() {
        return this;
    }

    public boolean isVideoOffered() {
        return video;
    }

    public CallEndCause getEndCause() {
        return cause;
    }

    public void addCallListener(CallListener listener) {
        listeners.add(listener);
    }

    public void answer() {
        if (out || state != CallState.PROGRESSING) {
            return;
        }
        // Only the states and callbacks change here: unlike Sinch, no audio or video media is ever
        // set up between the two sides.
        for (LiveCall c : new LiveCall[]{this, peer}) {
            c.state = CallState.ESTABLISHED;
            c.emit(l -> l.onCallEstablished(c));
            if (video) {
                c.emit(l -> {
                    if (l instanceof VideoCallListener) {
                        ((VideoCallListener) l).onVideoTrackAdded(c);
                    }
                });
            }
        }
    }

    // Before the answer: the caller's hangup cancels (both sides CANCELED), the callee's declines
    // (caller DENIED, callee HUNG_UP); after it both sides get HUNG_UP.
    public void hangup() {
        if (state == CallState.ENDED) {
            return;
        }
        boolean up = state == CallState.ESTABLISHED;
        CallEndCause c = up ? CallEndCause.HUNG_UP : out ? CallEndCause.CANCELED : CallEndCause.DENIED;
        end(up || out ? c : CallEndCause.HUNG_UP);
        if (peer != null) {
            peer.end(c);
        }
    }

    public CallState getState() {
        return state;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
