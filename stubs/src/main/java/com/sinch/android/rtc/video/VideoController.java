// Stand-in for the Sinch Android calling SDK, which no registry serves here; see README.
package com.sinch.android.rtc.video;

import android.view.View;

public interface VideoController {
    void setResizeBehaviour(VideoScalingType type);

    View getLocalView();

    View getRemoteView();

    void toggleCaptureDevicePosition();
}
