/*
 * Places an outgoing voice call through the Sinch client to the user id given in the extras and
 * shows its progress. onCreate starts the call with headers describing the current user, and
 * CallStateListener then drives the screen: a tone while ringing, a timer from connection, and
 * finishing when the call ends. Mute and speaker toggle the Sinch audio controller only during an
 * established call, and any call still open is hung up in onDestroy.
 */
package com.app.papplite.Activity;

import android.media.AudioManager;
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
import com.sinch.android.rtc.calling.CallListener;
import com.sinch.android.rtc.calling.CallState;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallActivity extends AppCompatActivity {

    TextView callerNameView, callStateView, callDurationView;
    ImageView callerPicView;
    Button acceptButton, rejectButton;
    private CallManager callManager;
    private Chronometer callTimer;
    /**
     * Toggle state of the audio controller; speaker starts off to match disableSpeaker in
     * onCreate.
     */
    private boolean muted = false, speakerOn = false;
    Button hangupButton;
    private FloatingActionButton muteButton;
    private FloatingActionButton speakerButton;
    private SinchClient sinchClient;
    private LinearLayout acceptRejectLayout;
    /**
     * The live call, set to null once hung up or ended, so onDestroy does not hang it up a second
     * time.
     */
    private Call currentCall;
    private Profile currentProfile;

    @Override
    public void onBackPressed() {
        // Stops the ringing tone; the call itself is hung up in onDestroy when the activity
        // finishes.
        callManager.stopTone();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);

        Toolbar toolbar = findViewById(R.id.toolbar);

        currentProfile = new Gson().fromJson(PrefManager.getString(this, PrefKeys.SocialProfile.toString()), Profile.class);
        callManager = new CallManager(this);

        acceptRejectLayout = findViewById(R.id.layout_accept_reject);
        acceptRejectLayout.setVisibility(View.GONE);
        callerPicView = findViewById(R.id.img_callerPic);
        hangupButton = findViewById(R.id.btn_hangup);
        hangupButton.setVisibility(View.VISIBLE);
        acceptButton = findViewById(R.id.btn_accept);
        rejectButton = findViewById(R.id.btn_reject);
        muteButton = findViewById(R.id.btn_mute);
        speakerButton = findViewById(R.id.btn_speaker);
        callStateView = findViewById(R.id.tv_callState);
        callerNameView = findViewById(R.id.tv_callerName);
        callDurationView = findViewById(R.id.tv_callDuration);
        callTimer = findViewById(R.id.cmeter_callDuration);
        // The timer stays hidden until onCallEstablished.
        callTimer.setVisibility(View.GONE);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Voice Call");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The callerId extra holds the id of the user being dialled; callerName and callerPic
            // describe that user on this screen.
            String callerId = bundle.getString("callerId");
            String callerName = bundle.getString("callerName");
            String callerPic = bundle.getString("callerPic");
            // An empty picture URL keeps the layout's image; otherwise img_call_pic2 is shown
            // while loading and on error.
            if (callerPic.trim().length() != 0) {
                Picasso.with(CallActivity.this)
                        .load(callerPic)
                        .fit()
                        .centerCrop()
                        .error(R.drawable.img_call_pic2)
                        .placeholder(R.drawable.img_call_pic2)
                        .into(callerPicView);
            }
            callerNameView.setText(callerName);
            // Headers travel with the call so the receiving side can show the current user's name,
            // phone and picture.
            Map<String, String> headers = new HashMap<>();
            headers.put("callerName", currentProfile.getName());
            headers.put("callerPhone", currentProfile.getPhoneNumber());
            headers.put("callerPic", currentProfile.getImage());
            sinchClient = SinchManager.getSinchClient(CallActivity.this);
            currentCall = sinchClient.getCallClient().callUser(callerId, headers);
            currentCall.addCallListener(new CallStateListener());
            // Calls start on the earpiece.
            sinchClient.getAudioController().disableSpeaker();
        }

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no live call the button does nothing; the ended-call path finishes the
                // activity itself.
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
                // Acts only on an established call, so taps while ringing are ignored.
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

    @Override
    protected void onDestroy() {
        if (currentCall != null) {
            currentCall.hangup();
            currentCall = null;
        }
        callManager.stopTone();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like back, so the tone is stopped there too.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private class CallStateListener implements CallListener {

        @Override
        public void onCallProgressing(Call call) {
            callManager.playTone();
            callStateView.setText("Ringing...");
        }

        @Override
        public void onCallEstablished(Call call) {
            callManager.stopTone();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            callStateView.setText("Connected.");
            // Base set to now, so the shown duration counts from the moment of connection.
            callTimer.setBase(SystemClock.elapsedRealtime());
            callTimer.start();
            callTimer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCallEnded(Call call) {
            currentCall = null;
            callTimer.stop();
            // Restores the default volume-key stream after the call used the voice-call stream.
            setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
            callStateView.setText("Call Ended.");
            // The end cause is compared by its string name, ignoring case: "Denied" shows a
            // declined message and "timeout" suggests the user is offline; other causes end
            // silently.
            if (call.getDetails().getEndCause().toString().equalsIgnoreCase("Denied")) {
                Toast.makeText(CallActivity.this, "Call Declined", Toast.LENGTH_LONG).show();
            } else if (call.getDetails().getEndCause().toString().equalsIgnoreCase("timeout")) {
                Toast.makeText(CallActivity.this, "Connection timeout. User might be offline", Toast.LENGTH_LONG).show();
            }
            callManager.stopTone();
            finish();
        }

        @Override
        public void onShouldSendPushNotification(Call call, List<PushPair> list) {
        }

    }

}
