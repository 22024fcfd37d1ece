// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc;

public interface AudioController {
    void mute();

    void unmute();

    void enableSpeaker();

    void disableSpeaker();
}
