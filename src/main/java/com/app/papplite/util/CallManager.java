/*
 * Plays and stops call sounds, holding at most one tone generator and one ringtone at a time. Each
 * play method stops what it already holds before it starts, so repeated plays replace the sound
 * instead of stacking it. The stop methods release the object and null the field, so a second stop
 * finds null and does nothing. The voice and video ring-back methods share the same tone, and
 * start/stop drive the incoming ringtone on their own.
 */
package com.app.papplite.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * Call sounds: the ring-back tone while an outgoing call rings, and the device ringtone while an
 * incoming call waits for an answer. Each stop is safe to call when nothing is playing.
 */
public class CallManager {

    private Context context;
    private ToneGenerator toneGenerator;
    private Ringtone ringtone;

    public CallManager(Context context) {
        this.context = context;
    }

    /**
     * Ring-back tone of an outgoing voice call, on the voice call stream.
     */
    public void playTone() {
        stopTone();
        // A new generator is built on every play because stopTone has already released the old
        // one, and a released ToneGenerator can't be used again.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    /**
     * Ring-back tone of an outgoing video call.
     */
    public void playRingtone() {
        playTone();
    }

    public void stopRingtone() {
        stopTone();
    }

    /**
     * Rings with the device's default ringtone for an incoming call.
     */
    public void start() {
        stop();
        // getRingtone may return null. In that case nothing plays and the field stays null, so a
        // later stop does nothing.
        ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.play();
        }
    }

    public void stop() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
    }
}
