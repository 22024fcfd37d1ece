/*
 * Runs the incoming voice-call screen for the call held in the static currentCall field, showing
 * the caller's name and picture and letting the user accept, reject, hang up, mute and switch the
 * speaker. onCreate reads the caller details from the intent extras or from the call headers,
 * loads the picture with Picasso, and attaches CallEventListener. It then either closes at once if
 * the call already has an end cause or starts callManager. Accepting goes through answerCall,
 * which checks microphone, audio-settings and phone-state permissions on Android 6.0 and later,
 * then answers and starts a chronometer from zero.
 */
package com.app.papplite.Activity;

import android.Manifest;
import android.app.Activity;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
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
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;
import com.squareup.picasso.Picasso;

import java.util.List;

public class IncommingCallActivity extends AppCompatActivity {

    /**
     * Hidden until the call is answered; answerCall resets and shows it, and the hangup handler
     * stops it.
     */
    private Chronometer callDurationChronometer;
    private SinchClient sinchClient;
    private String callerName;
    private String callerPhone;
    private String callerPic;
    /**
     * Shared call handle that must be set before this activity starts; onCreate dereferences it
     * unchecked, and this screen sets it to null when the call ends or is hung up.
     */
    public static Call currentCall;
    /**
     * Local mirrors of the audio controller state used by the mute and speaker toggles to pick the
     * next action and the button colour.
     */
    private boolean muted = false, speakerOn = false;
    private CallManager callManager;

    private FloatingActionButton muteButton, speakerButton;
    private LinearLayout acceptRejectLayout;

    ImageView callerPicView;
    TextView callStateView, callerNameView, callDurationView;
    Button hangupButton, acceptButton, rejectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        Toolbar mToolbar = findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);

        callManager = new CallManager(this);

        // Starting layout shows accept/reject and hides hangup and the timer; answerCall swaps
        // them after answering.
        acceptRejectLayout = findViewById(R.id.layout_accept_reject);
        acceptRejectLayout.setVisibility(View.VISIBLE);
        callerPicView = findViewById(R.id.img_callerPic);
        hangupButton = findViewById(R.id.btn_hangup);
        hangupButton.setVisibility(View.GONE);
        acceptButton = findViewById(R.id.btn_accept);
        rejectButton = findViewById(R.id.btn_reject);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);
        callDurationChronometer = findViewById(R.id.cmeter_callDuration);
        callDurationChronometer.setVisibility(View.GONE);
        callStateView = findViewById(R.id.tv_callState);
        callerNameView = findViewById(R.id.tv_callerName);
        callDurationView = findViewById(R.id.tv_callDuration);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Voice Call");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        // Extras take priority; the header branch depends on the caller having put callerName,
        // callerPhone and callerPic into the call headers.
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

        // A blank or whitespace-only picture value leaves the layout's default image; otherwise
        // the image is scaled to fill the view, with the same drawable shown while loading and on
        // error.
        if(callerPic.trim().length() != 0) {
            // loading image with Picasso library
            Picasso.with(this)
                    .load(callerPic)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.img_call_pic2)
                    .placeholder(R.drawable.img_call_pic2)
                    .into(callerPicView);
        }

        // SETTING CALLER DETAILS
        callerNameView.setText(callerName);

        // INITIALIZE SINCH CLIENT
        sinchClient = SinchManager.getSinchClient(this);

        // SETTING THE CALL STATE
        callStateView.setText("Incomming Call.");

        // CHECK FOR CALL IS ALREADY ENDED OR NOT
        currentCall.addCallListener(new CallEventListener());

        // The listener is attached before this check so a later end still reaches onCallEnded; an
        // existing end cause makes isCallEnded clear currentCall and the screen closes without
        // starting callManager.
        if (isCallEnded()) {
            Toast.makeText(IncommingCallActivity.this, "Call is declined by " + callerName, Toast.LENGTH_SHORT).show();
            IncommingCallActivity.this.finish();
        } else {
            callManager.start();
        }

        // HANGUP BUTTON CLICKED
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against taps after the listener or an earlier handler has already cleared
                // the call.
                if (currentCall != null) {
                    currentCall.hangup();
                    callDurationChronometer.stop();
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

                    // Stopped before answering so it does not keep running whether the answer
                    // succeeds or the call is already over.
                    callManager.stop();

                    // The caller can hang up while this screen rings, so the end cause is checked
                    // again before answering.
                    if (!isCallEnded()) {
                        answerCall(IncommingCallActivity.this);
                    } else {
                        Toast.makeText(IncommingCallActivity.this, "Call is declined by " + callerName, Toast.LENGTH_SHORT).show();
                        IncommingCallActivity.this.finish();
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
                // Mute only works on an established call; taps while ringing change nothing.
                if ((currentCall != null) &&
                        (currentCall.getState() == CallState.ESTABLISHED)) {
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

        // SPEAKER BUTTON CLICKED
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle pattern as mute; unlike the video screen, the speaker starts off, so
                // the first tap turns it on.
                if ((currentCall != null) &&
                        (currentCall.getState() == CallState.ESTABLISHED)) {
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
        // Requests permissions at run time from Android 6.0; earlier versions grant them at
        // install, so the call is answered directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_PHONE_STATE
                    )
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The call may have ended (and this screen closed) while the
                            // permission dialog was open.
                            if (currentCall == null)
                                return;
                            // All three permissions must be granted; any denial hangs up and
                            // closes the screen.
                            if (report.areAllPermissionsGranted()) {
                                currentCall.answer();

                                // The base is set to the moment of answering, so the display
                                // starts at 00:00 and reads 01:15 seventy-five seconds later.
                                callDurationChronometer.setBase(SystemClock.elapsedRealtime());
                                    callDurationChronometer.start();
                                    callDurationChronometer.setVisibility(View.VISIBLE);

                                    acceptRejectLayout.setVisibility(View.GONE);
                                    hangupButton.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(IncommingCallActivity.this, "Call Ended", Toast.LENGTH_SHORT).show();
                                currentCall.hangup();
                                currentCall = null;
                                finish();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues to the system permission dialog without showing a
                            // rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            currentCall.answer();

            callDurationChronometer.setBase(SystemClock.elapsedRealtime());
                callDurationChronometer.start();
                callDurationChronometer.setVisibility(View.VISIBLE);

                acceptRejectLayout.setVisibility(View.GONE);
                hangupButton.setVisibility(View.VISIBLE);
        }
    }

    // CHECK WHETHER CALL IS ENDED OR NOT
    private boolean isCallEnded() {
        boolean ended = false;
        // An end-cause name of NONE, in any case, means the call is still live; any other cause
        // returns true and clears currentCall, so the field is null after a true result.
        String endCause = currentCall.getDetails().getEndCause().toString();
        if(!endCause.equalsIgnoreCase("NONE")) {
            ended = true;
            currentCall = null;
        }
        return ended;
    }

    /**
     * Receives events from the call this screen registered it on; it updates the state label and
     * volume stream and closes the screen when the call ends.
     */
    private class CallEventListener implements CallListener {
        @Override
        public void onCallEnded(Call call) {
            // Cleared first so later handlers skip acting on a finished call.
            currentCall = null;
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            callStateView.setText("Call Ended.");
            CallEndCause cause = call.getDetails().getEndCause();
            // Compares the end-cause name ignoring case; only DENIED and TIMEOUT show a message
            // before the screen closes.
            if (cause.toString().equalsIgnoreCase("Denied")) {
                Toast.makeText(IncommingCallActivity.this, "Call Declined", Toast.LENGTH_LONG).show();
            } else if (cause.toString().equalsIgnoreCase("timeout")) {
                Toast.makeText(IncommingCallActivity.this, "Connection timeout. User might be offline", Toast.LENGTH_LONG).show();
            }
            // Stops callManager here as well because the call can end while still ringing, before
            // accept or reject would stop it.
            callManager.stop();
            finish();
        }

        @Override
        public void onCallEstablished(Call call) {
            // Routes the volume keys to the voice-call stream while connected; onCallEnded
            // restores the default.
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            callStateView.setText("Connected.");
        }

        @Override
        public void onCallProgressing(Call call) {
            callStateView.setText("Ringing...");
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {

        }
    }


    @Override
    public void onBackPressed() {
        // Hangs up and clears the shared call before leaving, then stops callManager so nothing
        // keeps running after the screen closes.
        currentCall.hangup();
        currentCall = null;
        callManager.stop();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            // The toolbar Up arrow goes through onBackPressed, so it also hangs up the call.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
