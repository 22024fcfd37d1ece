/*
 * Places an outgoing video call and shows it. onCreate reads the user's own profile from
 * preferences to send as call headers, then calls the "callerId" extra through the shared client
 * with CallEventListener attached. The listener drives the screen. Progressing plays the ringtone
 * and shows "Ringing...". Established stops the ringtone, switches to the voice-call volume
 * stream, turns on the speaker and fades the labels. An added video track attaches the views, and
 * the end of the call detaches them and finishes. currentCall goes null once the call ends or is
 * hung up, which disables the buttons and onDestroy's hangup.
 */
package com.app.papplite.Activity;

import android.animation.ValueAnimator;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CallManager;
import com.app.papplite.util.SinchManager;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.sinch.android.rtc.PushPair;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoCallListener;
import com.sinch.android.rtc.video.VideoController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCallActivity extends AppCompatActivity{

    private SinchClient sinchClient;

    private Profile profile;

    private Call currentCall = null;
    private CallManager ringtonePlayer;


    /**
     * Mirror the audio controller's mute and speaker state. Each button is tinted colorAccent when
     * its state is on and colorPrimary when off.
     */
    private boolean muted = false;
    private boolean speakerOn = false;

    Button acceptButton;
    Button rejectButton;

    private LinearLayout acceptRejectLayout;

    Button hangupButton;
    private FloatingActionButton muteButton;
    private FloatingActionButton speakerButton;

    LinearLayout localVideoLayout;
    LinearLayout remoteVideoLayout;

    TextView callStateText;
    TextView callerNameText;
    TextView callDurationText;

    /**
     * Holds the "callerName" extra shown in the header. It stays empty when the screen starts
     * without extras.
     */
    String callerName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        String profileString = PrefManager.getString(this, PrefKeys.SocialProfile.toString());
        profile = new Gson().fromJson(profileString, Profile.class);

        ringtonePlayer = new CallManager(this);


        acceptRejectLayout = findViewById(R.id.layout_accept_reject);
        // This screen only places calls, so the accept/reject row is hidden and only hangup is
        // shown.
        acceptRejectLayout.setVisibility(View.GONE);


        localVideoLayout = findViewById(R.id.layout_local_video);
        remoteVideoLayout = findViewById(R.id.layout_remote_video);

        hangupButton = findViewById(R.id.btn_hangup);
        hangupButton.setVisibility(View.VISIBLE);

        acceptButton = findViewById(R.id.btn_accept);
        rejectButton = findViewById(R.id.btn_reject);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);

        callStateText = findViewById(R.id.tv_callState);
        callerNameText = findViewById(R.id.tv_callerName);
        callDurationText = findViewById(R.id.tv_callDuration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Video Call");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }


        // Without extras, no call starts and sinchClient stays null. The hangup, mute and speaker
        // buttons then do nothing, because currentCall is null.
        Bundle extras = getIntent().getExtras();
        if(extras != null){

            String callerId = extras.getString("callerId");
            callerName = extras.getString("callerName");
            String callerPic = extras.getString("callerPic");

            callerNameText.setText(callerName);

            //create headers for call
            Map<String,String> headers = new HashMap<>();
            headers.put("callerName",profile.getName());
            headers.put("callerPhone",profile.getPhoneNumber());
            headers.put("callerPic",profile.getImage());


            sinchClient =  SinchManager.getSinchClient(VideoCallActivity.this);
            currentCall = sinchClient.getCallClient().callUserVideo(callerId, headers);
            currentCall.addCallListener(new CallEventListener());

        }



        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing currentCall before finishing keeps onDestroy from hanging up a second
                // time.
                if (currentCall != null) {
                    currentCall.hangup();

                    currentCall = null;
                    finish();
                }
            }
        });

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mute only acts while the call is ESTABLISHED; taps while ringing change nothing,
                // including the tint.
                if (currentCall != null && currentCall.getState() == CallState.ESTABLISHED) {

                    if (!muted) {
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

        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentCall != null && currentCall.getState() == CallState.ESTABLISHED) {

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

    /**
     * Runs when a video track is added; it does nothing if the client or video controller is
     * missing. Tapping the local preview switches the capture camera between front and back.
     */
    private void attachVideoViews(){
        if(sinchClient != null ){
            final VideoController videoController = sinchClient.getVideoController();
            if(videoController != null ){
                localVideoLayout.addView(videoController.getLocalView());
                remoteVideoLayout.addView(videoController.getRemoteView());

                localVideoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoController.toggleCaptureDevicePosition();
                    }
                });
            }
        }
    }

    /**
     * Removes the same views the controller returns, so they can be added to a layout again later.
     */
    private void detachVideoViews(){
        if(sinchClient != null ){
            VideoController videoController = sinchClient.getVideoController();
            if(videoController != null ){
                localVideoLayout.removeView(videoController.getLocalView());
                remoteVideoLayout.removeView(videoController.getRemoteView());
            }
        }
    }



    @Override
    protected void onDestroy() {
        // Runs only while a call is still live; when the call has ended, onCallEnded has already
        // detached the views. The ringtone is stopped either way.
        if(currentCall != null ){
            detachVideoViews();

            currentCall.hangup();
            currentCall = null;
        }
        ringtonePlayer.stopRingtone();
        super.onDestroy();
    }

    private void fadeOutLabels() {
        // Alpha animates from 1 to 0 over 3000 ms. With the default accelerate-decelerate
        // interpolator, it is exactly 0.5 at 1500 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
        animator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                final float alpha = (Float) animation.getAnimatedValue();

                callStateText.setAlpha(alpha);
                callerNameText.setAlpha(alpha);
            }
        });
        animator.start();
    }

    @Override
    public void onBackPressed() {
        ringtonePlayer.stopRingtone();
        super.onBackPressed();
    }


    private class CallEventListener implements VideoCallListener {

        @Override
        public void onCallEnded(Call endedCall) {

            currentCall = null;
            // Returns volume keys to the default stream, undoing the voice-call stream set in
            // onCallEstablished.
            VideoCallActivity.this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            detachVideoViews();

            // The end cause is compared by its string name, ignoring case. "Denied" shows a
            // declined toast and "timeout" shows an offline toast; any other cause finishes
            // without a message.
            String endCause = endedCall.getDetails().getEndCause().toString();
            if (endCause.equalsIgnoreCase("Denied")) {
                Toast.makeText(VideoCallActivity.this, "Call Declined", Toast.LENGTH_LONG).show();
            } else if (endCause.equalsIgnoreCase("timeout")) {
                Toast.makeText(VideoCallActivity.this, "Connection timeout. User might be offline", Toast.LENGTH_LONG).show();
            }

            ringtonePlayer.stopRingtone();
            finish();
        }

        @Override
        public void onCallEstablished(Call establishedCall) {

            ringtonePlayer.stopRingtone();
            VideoCallActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            callStateText.setText("Connected.");

            // The speaker is on by default once connected. speakerOn and the tint are updated to
            // match, so the first speaker tap turns it off.
            sinchClient.getAudioController().enableSpeaker();
            speakerOn = true;
            speakerButton.setColorNormalResId(R.color.colorAccent);

            fadeOutLabels();
        }

        @Override
        public void onCallProgressing(Call progressingCall) {
            ringtonePlayer.playRingtone();

            callStateText.setText("Ringing...");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {

        }

        @Override
        public void onVideoTrackAdded(Call call) {
            attachVideoViews();
        }

        @Override
        public void onVideoTrackPaused(Call call) {

        }

        @Override
        public void onVideoTrackResumed(Call call) {

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
