// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoController;
import com.sinch.android.rtc.video.VideoScalingType;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** One user's client; the static maps are the process-wide "network" that the clients share. */
final class LocalClient implements SinchClient, CallClient, AudioController, VideoController {
    /**
     * Calls reach only clients started in this same process, whereas Sinch routes calls through
     * its servers to other devices.
     */
    static final Map<String, LocalClient> STARTED = new ConcurrentHashMap<>();
    // Push-registered users and the app context that registered them.
    static final Map<String, Context> PUSH = new ConcurrentHashMap<>();
    // Calls not yet ended, by id, caller side.
    static final Map<String, LiveCall> CALLS = new ConcurrentHashMap<>();

    final String userId;
    final Context context;
    private final List<CallClientListener> listeners = new CopyOnWriteArrayList<>();
    private boolean started;
    private View localView, remoteView;

    LocalClient(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Managed push: hands the payload to the app's messaging service, as FCM delivers a data message.
    static void push(Context app, Map<String, String> payload) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> e : payload.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Intent filter = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo service : app.getPackageManager().queryIntentServices(filter, 0)) {
            app.startService(intent.setClassName(service.serviceInfo.packageName, service.serviceInfo.name));
            return;
        }
    }

    public void setSupportCalling(boolean supported) {
    }

    public void startListeningOnActiveConnection() {
    }

    public void setSupportManagedPush(boolean supported) {
    }

    public void start() {
        started = true;
        STARTED.put(userId, this);
    }

    public void terminate() {
        started = false;
        STARTED.remove(userId, this);
    }

    public CallClient getCallClient() {
        return this;
    }

    public AudioController getAudioController() {
        return this;
    }

    public VideoController getVideoController() {
        return this;
    }

    public NotificationResult relayRemotePushNotificationPayload(Map<String, String> payload) {
        SinchHelpers.Result r = (SinchHelpers.Result) SinchHelpers.queryPushNotificationPayload(context, payload);
        LiveCall c = r.valid && r.call ? CALLS.get(r.id) : null;
        if (started && c != null && c.peer == null && userId.equals(c.to)) {
            deliver(c);
        }
        return r;
    }

    public void addCallClientListener(CallClientListener listener) {
        listeners.add(listener);
    }

    public void removeCallClientListener(CallClientListener listener) {
        listeners.remove(listener);
    }

    public Call callUser(String to, Map<String, String> headers) {
        return call(to, headers, false);
    }

    public Call callUserVideo(String to, Map<String, String> headers) {
        return call(to, headers, true);
    }

    private Call call(String to, Map<String, String> headers, boolean video) {
        if (!started) {
            throw new IllegalStateException("SinchClient not started");
        }
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("userId is required");
        }
        LiveCall c = new LiveCall(UUID.randomUUID().toString(), userId, to, true, video, headers, CallState.INITIATING);
        CALLS.put(c.id, c);
        post(c::route);
        return c;
    }

    void deliver(LiveCall c) {
        LiveCall in = new LiveCall(c.id, c.from, c.to, false, c.video, c.headers, c.state);
        in.peer = c;
        c.peer = in;
        post(() -> {
            for (CallClientListener l : listeners) {
                l.onIncomingCall(this, in);
            }
        });
    }

    private AudioManager audio() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void mute() {
        audio().setMicrophoneMute(true);
    }

    public void unmute() {
        audio().setMicrophoneMute(false);
    }

    public void enableSpeaker() {
        audio().setSpeakerphoneOn(true);
    }

    public void disableSpeaker() {
        audio().setSpeakerphoneOn(false);
    }

    public void setResizeBehaviour(VideoScalingType type) {
    }

    // The front camera preview is mirrored; toggling the camera flips the mirroring.
    public View getLocalView() {
        // A blank View: unlike Sinch, no camera frames are ever drawn into it, and only the
        // mirroring is kept.
        if (localView == null) {
            localView = new View(context);
            localView.setScaleX(-1);
        }
        return localView;
    }

    public View getRemoteView() {
        return remoteView == null ? remoteView = new View(context) : remoteView;
    }

    public void toggleCaptureDevicePosition() {
        getLocalView().setScaleX(-getLocalView().getScaleX());
    }
}
