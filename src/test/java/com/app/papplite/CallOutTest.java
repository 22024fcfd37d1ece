/*
 * Drives outgoing voice and video calls from a 1:1 chat to a second Sinch client that plays the
 * callee, Bob, in the same process. setUp signs in the caller and starts Bob's client, and every
 * call Bob receives is recorded in incoming. Each test dials through a chat icon with dial, then
 * answers or ends Bob's side of the call. It then checks the call screen, the system audio state
 * and the end cause. tearDown hangs up every recorded call before terminating Bob's client, so no
 * call outlives its test.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Activity.CallActivity;
import com.app.papplite.Activity.VideoCallActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.util.SinchManager;
import com.google.gson.Gson;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.video.VideoController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/** The call icons of a 1:1 chat call the other person. */
public class CallOutTest extends AppTest {
    private Profile me, bob;
    private SinchClient bobClient;
    /**
     * Bob's listener fills this in arrival order; dial reads the newest entry, and the tests read
     * entry 0 because each dials once.
     */
    private final List<Call> incoming = new ArrayList<>();
    private AudioManager audio;

    @Before
    public void setUp() {
        me = user("Me");
        // A non-empty picture lets dial check that the caller's image travels in the call headers.
        me.setImage("file:///me.jpg");
        signIn(me);
        bob = user("Bob");
        // A client of its own for Bob, so the app's client can place a real call to him and Bob's
        // side can answer or hang up.
        bobClient = Sinch.getSinchClientBuilder().context(app).userId(bob.getUid()).build();
        bobClient.start();
        bobClient.getCallClient().addCallClientListener((client, call) -> incoming.add(call));
        // Read after button taps to check the mute and speaker state the call screens actually
        // set.
        audio = app.getSystemService(AudioManager.class);
    }

    @After
    public void tearDown() {
        // Ends any call still ringing or connected, for example after a failed assertion, before
        // Bob's client goes away.
        for (Call c : incoming) {
            c.hangup();
        }
        idle();
        bobClient.terminate();
    }

    /** Opens the chat with Bob as ThreadAdapter does, taps the icon and opens the screen it asks for. */
    private <T extends Activity> T dial(int icon, Class<T> screen) {
        // The thread carries Bob's profile and thread_id is Bob's uid; the asserts below check
        // that the call intent names Bob by uid, name, phone and picture.
        ThreadModel thread = new ThreadModel(me.getUid() + bob.getUid(), "2024-01-01 10:00:00", "", null, "0", true,
                "hi", bob.getUid(), bob);
        Activity chat = start(ActivityChat.class, new Intent(app, ActivityChat.class)
                .putExtra("thread_model", new Gson().toJson(thread)).putExtra("is_initiate_now", "false")
                .putExtra("isForGroup", false).putExtra("thread_id", bob.getUid()));
        // The click only records the intent for the call screen. Robolectric doesn't launch
        // activities on its own, so the screen is started by hand from that intent.
        chat.findViewById(icon).performClick();
        Intent intent = next(chat);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(bob.getUid(), intent.getStringExtra("callerId"));
        assertEquals("Bob", intent.getStringExtra("callerName"));
        assertEquals(bob.getPhoneNumber(), intent.getStringExtra("callerPhone"));
        assertEquals(bob.getImage(), intent.getStringExtra("callerPic"));
        T a = start(screen, intent);
        // Ringing shows once the call has reached Bob's client, before anyone answers.
        assertEquals("Ringing...", text(a, R.id.tv_callState));
        Call call = incoming.get(incoming.size() - 1);
        // Bob's side learns the caller's name, phone and picture only through the call headers, so
        // all three are checked there.
        assertEquals(me.getName(), call.getHeaders().get("callerName"));
        assertEquals(me.getPhoneNumber(), call.getHeaders().get("callerPhone"));
        assertEquals(me.getImage(), call.getHeaders().get("callerPic"));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps mute and speaker; gives "microphone muted,speaker on". */
    private String muteAndSpeaker(Activity a) {
        a.findViewById(R.id.btn_mute).performClick();
        a.findViewById(R.id.btn_speaker).performClick();
        // Reads AudioManager rather than button state, so the result shows whether the taps
        // reached the system audio. For example, "false,false" while ringing means both taps had
        // no effect.
        return audio.isMicrophoneMute() + "," + audio.isSpeakerphoneOn();
    }

    @Test
    public void voiceCallRingsConnectsAndHangsUp() {
        CallActivity a = dial(R.id.img_call, CallActivity.class);
        Call in = incoming.get(0);
        // A voice call offers no video to the callee.
        assertFalse(in.getDetails().isVideoOffered());
        // The first tone played is the ring-back tone, the same type CallManager.playTone starts.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals("false,false", muteAndSpeaker(a));

        // Bob answers from his own client, and idle delivers the established call to the caller's
        // screen.
        in.answer();
        idle();
        assertEquals("Connected.", text(a, R.id.tv_callState));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cmeter_callDuration).getVisibility());
        // Once connected, the same pair of taps mutes the microphone and turns the speaker on.
        assertEquals("true,true", muteAndSpeaker(a));

        a.findViewById(R.id.btn_hangup).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Hanging up on the caller's screen reaches Bob's side with the end cause HUNG_UP.
        assertEquals(CallEndCause.HUNG_UP, in.getDetails().getEndCause());
    }

    @Test
    public void declinedAndOfflineCallsCloseWithToast() {
        CallActivity a = dial(R.id.img_call, CallActivity.class);
        // Bob ending the call before answering is what the screen reports as a decline.
        incoming.get(0).hangup();
        idle();
        assertEquals("Call Declined", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // Bob's client is gone, and the next call goes to an id that no client uses.
        bobClient.terminate();
        // Started straight from an intent without callerPhone, so this path needs no chat.
        CallActivity b = start(CallActivity.class, new Intent(app, CallActivity.class).putExtra("callerId", "nobody")
                .putExtra("callerName", "Nobody").putExtra("callerPic", ""));
        // Checked right after start with no clock advance, so the failure and the finish arrive
        // within start's own idle.
        assertEquals("Connection timeout. User might be offline", ShadowToast.getTextOfLatestToast());
        assertTrue(b.isFinishing());
    }

    @Test
    public void videoCallAttachesVideoWhenAnswered() {
        VideoCallActivity a = dial(R.id.img_video, VideoCallActivity.class);
        Call in = incoming.get(0);
        // A video call offers video to the callee.
        assertTrue(in.getDetails().isVideoOffered());
        // As with voice, mute and speaker do nothing while the call is still ringing.
        assertEquals("false,false", muteAndSpeaker(a));

        in.answer();
        idle();
        ViewGroup local = a.findViewById(R.id.layout_local_video), remote = a.findViewById(R.id.layout_remote_video);
        // The app's client is fetched through SinchManager; its video controller owns the local
        // and remote views.
        VideoController video = SinchManager.getSinchClient(app).getVideoController();
        // After the answer, each container's first child is the controller's own view, the same
        // object and not a copy.
        assertSame(video.getLocalView(), local.getChildAt(0));
        assertSame(video.getRemoteView(), remote.getChildAt(0));
        assertEquals("Connected.", text(a, R.id.tv_callState));
        // The speaker is on after the answer without any tap, unlike the voice call.
        assertTrue(audio.isSpeakerphoneOn());
        a.findViewById(R.id.btn_mute).performClick();
        assertTrue(audio.isMicrophoneMute());

        a.findViewById(R.id.btn_hangup).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Hanging up removes the local preview from its container.
        assertEquals(0, local.getChildCount());
        assertEquals(CallEndCause.HUNG_UP, in.getDetails().getEndCause());
    }
}
