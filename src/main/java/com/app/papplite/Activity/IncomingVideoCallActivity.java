/*
 * Runs the incoming video-call screen for the call held in the static currentCall field, letting
 * the user accept, reject, hang up, mute and switch the speaker. onCreate takes the caller details
 * from the intent extras or, if there are none, from the call headers. It then attaches
 * VideoCallEventListener and either closes at once if the call already has an end cause or starts
 * callManager. Accepting goes through answerCall, which on Android 6.0 and later asks for runtime
 * permissions with Dexter before answering. The listener adds the local and remote video views
 * when a video track arrives and removes them when the call ends.
 */
package com.app.papplite.Activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.R;
import com.app.papplite.util.CallManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.SinchManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.List;

public class IncomingVideoCallActivity extends AppCompatActivity {

    private SinchClient sinchClient;
    private String callerName;
    private String callerPhone;
    private String callerPic;
    /**
     * Shared call handle that must be set before this activity starts, because onCreate
     * dereferences it without a null check; this screen sets it to null whenever the call ends or
     * is hung up, so click handlers test for null first.
     */
    public static Call currentCall;
    /**
     * Local mirrors of the audio controller state; each toggle reads them to pick mute/unmute or
     * speaker on/off and to choose the button colour.
     */
    private boolean muted = false, speakerOn = false;
    private FloatingActionButton muteButton, speakerButton;
    private LinearLayout acceptRejectLayout;

    TextView callStateView, callerNameView, callDurationView;
    Button hangupButton, acceptButton, rejectButton;
    LinearLayout localVideoLayout, remoteVideoLayout;
    private CallManager callManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        // Created before the call check so it exists on every later path, including the early
        // finish, back press and destroy, which all call stop on it.
        callManager = new CallManager(this);
        acceptRejectLayout = findViewById(R.id.layout_accept_reject);
        // Starting layout shows only accept/reject; answerCall hides this row and reveals the
        // hangup button once the call is answered.
        acceptRejectLayout.setVisibility(View.VISIBLE);
        localVideoLayout = findViewById(R.id.layout_local_video);
        remoteVideoLayout = findViewById(R.id.layout_remote_video);
        hangupButton = findViewById(R.id.btn_hangup);
        hangupButton.setVisibility(View.GONE);
        acceptButton = findViewById(R.id.btn_accept);
        rejectButton = findViewById(R.id.btn_reject);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);
        callStateView = findViewById(R.id.tv_callState);
        callerNameView = findViewById(R.id.tv_callerName);
        callDurationView = findViewById(R.id.tv_callDuration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Video Call");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        // Extras take priority; the header branch only works when the caller put callerName,
        // callerPhone and callerPic into the call headers, otherwise the fields stay null.
        if (extras != null) {
            callerName = extras.getString("callerName");
            callerPhone = extras.getString("callerPhone");
            callerPic = extras.getString("callerPic");

            // INITIALIZE UI
            CommonUtils.addWindowFlags(this);

        } else {
            // With no extras, the caller details come from the call headers.
            callerName = currentCall.getHeaders().get("callerName");
            callerPhone = currentCall.getHeaders().get("callerPhone");
            callerPic = currentCall.getHeaders().get("callerPic");

            // INITIALIZE UI
            CommonUtils.addWindowFlags(this);
        }

        // SETTING CALLER DETAILS
        callerNameView.setText(callerName);

        // INITIALIZE SINCH CLIENT
        sinchClient = SinchManager.getSinchClient(this);

        // SETTING THE CALL STATE
        callStateView.setText("Incomming Call.");

        // CHECK FOR CALL IS ALREADY ENDED OR NOT
        currentCall.addCallListener(new VideoCallEventListener());

        // The listener is attached before this check, so an end that arrives afterwards still
        // reaches onCallEnded; if the call already carries an end cause, isCallEnded also clears
        // currentCall and the screen closes without starting callManager.
        if (isCallEnded()) {
            Toast.makeText(IncomingVideoCallActivity.this, "Call is declined by " + callerName, Toast.LENGTH_SHORT).show();
            IncomingVideoCallActivity.this.finish();
        } else {
            callManager.start();
        }

        // HANGUP BUTTON CLICKED
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call may already have ended and been cleared by the listener, so a late tap
                // does nothing.
                if (currentCall != null) {
                    currentCall.hangup();
                    currentCall = null;
                    finish();
                }
            }
        });

        // ACCEPT BUTTON CLICKED
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentCall != null) {

                    // Stopped first so it does not keep running whether the call is answered or
                    // turns out to be over.
                    callManager.stop();

                    // Checked again because the caller can hang up while the screen is ringing; in
                    // that case isCallEnded has already set currentCall to null.
                    if (!isCallEnded()) {
                        answerCall(IncomingVideoCallActivity.this);
                    } else {
                        Toast.makeText(IncomingVideoCallActivity.this, "Call is declined by " + callerName, Toast.LENGTH_SHORT).show();
                        IncomingVideoCallActivity.this.finish();
                    }
                }
            }
        });

        // REJECT BUTTON CLICKED
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentCall != null) {

                    callManager.stop();

                    currentCall.hangup();
                    currentCall = null;
                    finish();

                }
            }
        });

        // MUTE BUTTON CLICKED
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts on an established call, so taps while ringing change neither the audio
                // nor the button colour.
                if ((currentCall != null) &&
                        (currentCall.getState() == CallState.ESTABLISHED)) {
                    if (!muted) {
                        // colorAccent marks the active (muted) state and colorPrimary the normal
                        // one, matching the speaker button.
                        sinchClient.getAudioController().mute();
                        muted = true;
                        muteButton.setColorNormalResId(R.color.colorAccent);
                    } else {
                        sinchClient.getAudioController().unmute();
                        muted = false;
                        muteButton.setColorNormalResId(R.color.colorPrimary);
                    }
                }
            }
        });

        // SPEAKER BUTTON CLICKED
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((currentCall != null) &&
                        (currentCall.getState() == CallState.ESTABLISHED)) {
                    // Same toggle pattern as mute; onCallEstablished turns the speaker on and sets
                    // speakerOn, so the first tap after connecting switches it off.
                    if (!speakerOn) {
                        sinchClient.getAudioController().enableSpeaker();
                        speakerOn = true;
                        speakerButton.setColorNormalResId(R.color.colorAccent);
                    } else {
                        sinchClient.getAudioController().disableSpeaker();
                        speakerOn = false;
                        speakerButton.setColorNormalResId(R.color.colorPrimary);
                    }
                }
            }
        });

    }

    // ACCEPTING A CALL : FOR MARSHMALLOW CODE
    private void answerCall(final Activity activity) {
        // From Android 6.0 these permissions are requested at run time; below that they are
        // granted at install, so the call is answered directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_PHONE_STATE
                    )
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The call may have ended (and this screen closed) while the
                            // permission dialog was open.
                            if (currentCall == null)
                                return;
                            // Any single denial (microphone, camera, audio settings or phone
                            // state) hangs the call up instead of answering it without media
                            // access.
                            if (report.areAllPermissionsGranted()) {
                                currentCall.answer();
                                acceptRejectLayout.setVisibility(View.GONE);
                                hangupButton.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(IncomingVideoCallActivity.this, "Call Ended", Toast.LENGTH_SHORT).show();
                                currentCall.hangup();
                                currentCall = null;
                                finish();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues straight to the system dialog without showing any
                            // rationale screen.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            currentCall.answer();
            acceptRejectLayout.setVisibility(View.GONE);
            hangupButton.setVisibility(View.VISIBLE);
        }
    }

    // CHECK WHETHER CALL IS ENDED OR NOT
    private boolean isCallEnded() {
        // Treats an end-cause name of NONE (any letter case) as still active; any other cause,
        // such as DENIED or TIMEOUT, counts as ended and clears currentCall as a side effect, so
        // callers must not use the field after a true result.
        boolean ended = false;
        String endCause = currentCall.getDetails().getEndCause().toString();
        if (!endCause.equalsIgnoreCase("NONE")) {
            ended = true;
            currentCall = null;
        }
        return ended;
    }

    /**
     * Receives call events from the call this screen registered it on; it drives the labels, audio
     * stream and video views, and closes the screen at the end.
     */
    private class VideoCallEventListener implements VideoCallListener {
        @Override
        public void onCallEnded(Call call) {
            // Cleared first so button handlers and onDestroy see no call and skip hanging it up
            // again.
            currentCall = null;
            // Gives the volume keys back their default stream once the call is gone.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            removeVideoViews();
            CallEndCause cause = call.getDetails().getEndCause();
            // Matches the end cause by name ignoring case, so DENIED and TIMEOUT get a message;
            // every other cause closes the screen silently.
            if (cause.toString().equalsIgnoreCase("Denied")) {
                Toast.makeText(IncomingVideoCallActivity.this, "Call Declined", Toast.LENGTH_LONG).show();
            } else if (cause.toString().equalsIgnoreCase("timeout")) {
                Toast.makeText(IncomingVideoCallActivity.this, "Connection timeout. User might be offline", Toast.LENGTH_LONG).show();
            }
            finish();
        }

        @Override
        public void onCallEstablished(Call call) {
            // While connected, the hardware volume keys adjust the voice-call stream.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            callStateView.setText("Connected.");
            // Video calls start on the loudspeaker; the flag and colour are synced so the speaker
            // button's state matches the audio route.
            sinchClient.getAudioController().enableSpeaker();
            speakerOn = true;
            speakerButton.setColorNormalResId(R.color.colorAccent);

            fadeOutLabels();
        }

        @Override
        public void onCallProgressing(Call call) {
            callStateView.setText("Ringing...");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {

        }

        @Override
        public void onVideoTrackAdded(Call call) {
            // The views are only added once a video track exists, so the layouts stay empty during
            // ringing.
            addVideoViews();
        }

        @Override
        public void onVideoTrackPaused(Call call) {
        }

        @Override
        public void onVideoTrackResumed(Call call) {
        }
    }

    /**
     * Does nothing if there is no client or video controller; otherwise it puts the controller's
     * local preview and remote view into their layouts.
     */
    private void addVideoViews() {
        if (sinchClient == null) {
            return; //early
        }

        final VideoController vc = sinchClient.getVideoController();
        if (vc != null) {
            localVideoLayout.addView(vc.getLocalView());
            remoteVideoLayout.addView(vc.getRemoteView());
            // tapping the local preview switches between front and back camera
            localVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vc.toggleCaptureDevicePosition();
                }
            });
        }
    }

    /**
     * Reverses addVideoViews so the controller's views are detached from this activity's layouts
     * before it closes.
     */
    private void removeVideoViews() {
        if (sinchClient == null) {
            return; //early
        }

        VideoController vc = sinchClient.getVideoController();
        if (vc != null) {
            localVideoLayout.removeView(vc.getLocalView());
            remoteVideoLayout.removeView(vc.getRemoteView());
        }
    }

    private void fadeOutLabels() {
        // Animates alpha from 1 to 0 over 3000 ms on the state and name labels; halfway through,
        // at 1500 ms, both are at 0.5, and at the end they are fully transparent but still laid
        // out.
        ValueAnimator fadeOut = ValueAnimator.ofFloat(1f, 0f);

        fadeOut.setDuration(3000);
        fadeOut.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                callStateView.setAlpha(value);
                callerNameView.setAlpha(value);
            }
        });
        fadeOut.start();
    }

    @Override
    public void onBackPressed() {
        // Leaving with back hangs up an active call and detaches the video first, so the call does
        // not continue after the screen closes.
        if(currentCall != null) {
            removeVideoViews();
            currentCall.hangup();
            currentCall = null;
        }
        callManager.stop();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Repeats the back-press cleanup for closes that do not go through onBackPressed; the null
        // check skips it when a handler or the listener has already ended the call.
        if(currentCall != null) {
            removeVideoViews();
            currentCall.hangup();
            currentCall = null;
        }
        callManager.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The toolbar Up arrow behaves exactly like the back button, including hanging up.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
