/*
 * Rings the signed-in user from a second Sinch client acting as Bob and follows the call through
 * the voice and video incoming-call screens. setUp signs in, starts MainActivity and Bob's client,
 * and makes MediaPlayer able to play the ringtone. ring(...) places the call and returns the
 * intent MainActivity fires, which each test starts itself, so a test can end the call before or
 * after the screen opens. tearDown hangs up the last call and clears the screens' static
 * currentCall fields, which would otherwise carry into the next test.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.papplite.Activity.IncomingVideoCallActivity;
import com.app.papplite.Activity.IncommingCallActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.util.SinchManager;
import com.karumi.dexter.DexterActivity;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallEndCause;
import com.sinch.android.rtc.calling.CallState;
import com.sinch.android.rtc.video.VideoController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Another client calls the signed-in user; MainActivity opens the incoming-call screen. */
public class IncomingCallTest extends AppTest {
    /**
     * Set in setUp; every test relies on all of these.
     */
    private Profile me, bob;
    private SinchClient bobClient;
    private MainActivity main;
    /**
     * Bob's latest outgoing call; ring(...) replaces it, and the tests read its end cause.
     */
    private Call out;
    /**
     * Every MediaPlayer created during a test, so ringing() can look for one that is playing.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        me = signIn(user("Me"));
        bob = user("Bob");
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // Bob's client is built under his uid, so calls to me carry his identity.
        bobClient = Sinch.getSinchClientBuilder().context(app).userId(bob.getUid()).build();
        bobClient.start();
        // The ringtone plays through a MediaPlayer that can open it, at a ring volume above 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A ring volume of 5 keeps the ringtone from being skipped as silent.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        if (out != null) {
            // Only the last call is hung up here; the earlier ones in a test have already ended.
            out.hangup();
        }
        idle();
        bobClient.terminate();
        // These static fields outlive the activity, so they are cleared by hand.
        IncommingCallActivity.currentCall = null;
        IncomingVideoCallActivity.currentCall = null;
    }

    /** Bob calls me; gives the intent of the screen MainActivity opens for it. */
    private Intent ring(boolean video, Class<?> screen) {
        Map<String, String> headers = new HashMap<>();
        // The headers carry the name, number and picture the screen shows.
        headers.put("callerName", "Bob");
        headers.put("callerPhone", bob.getPhoneNumber());
        headers.put("callerPic", "");
        out = video ? bobClient.getCallClient().callUserVideo(me.getUid(), headers)
                : bobClient.getCallClient().callUser(me.getUid(), headers);
        // Lets the call reach my client and MainActivity react before its next intent is read.
        idle();
        Intent intent = next(main);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private boolean ringing() {
        // Ringing means some created player is in STARTED state.
        return players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void acceptedVoiceCallRunsTimerUntilHangup() {
        IncommingCallActivity a = start(IncommingCallActivity.class, ring(false, IncommingCallActivity.class));
        assertEquals("Bob", text(a, R.id.tv_callerName));
        // The call-state label reads this text before the call is answered.
        assertEquals("Incomming Call.", text(a, R.id.tv_callState));
        assertTrue(ringing());
        a.findViewById(R.id.btn_accept).performClick();
        idle();
        // Accepting stops the ringtone and establishes the call.
        assertFalse(ringing());
        assertEquals(CallState.ESTABLISHED, out.getState());
        assertEquals("Connected.", text(a, R.id.tv_callState));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cmeter_callDuration).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_hangup).getVisibility());
        // Once answered the accept/reject row hides and the hang-up button and duration meter
        // show.
        assertEquals(View.GONE, a.findViewById(R.id.layout_accept_reject).getVisibility());

        a.findViewById(R.id.btn_hangup).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Hanging up ends the call and clears the static currentCall.
        assertNull(IncommingCallActivity.currentCall);
        assertEquals(CallEndCause.HUNG_UP, out.getDetails().getEndCause());
    }

    @Test
    public void rejectBackAndEndedCallsCloseTheScreen() {
        // The same three ways out are checked on both screens.
        for (Class<? extends Activity> screen : Arrays.asList(IncommingCallActivity.class, IncomingVideoCallActivity.class)) {
            boolean video = screen == IncomingVideoCallActivity.class;
            Activity a = start(screen, ring(video, screen));
            a.findViewById(R.id.btn_reject).performClick();
            idle();
            assertTrue(a.isFinishing());
            assertFalse(ringing());
            // Rejecting ends Bob's call as DENIED.
            assertEquals(CallEndCause.DENIED, out.getDetails().getEndCause());

            a = start(screen, ring(video, screen));
            // Back acts like reject: DENIED, screen finished, ringtone stopped.
            a.onBackPressed();
            idle();
            assertTrue(a.isFinishing());
            assertFalse(ringing());
            assertEquals(CallEndCause.DENIED, out.getDetails().getEndCause());

            Intent intent = ring(video, screen);
            // Bob hangs up before the screen starts, so it opens onto a call that has already
            // ended.
            out.hangup();
            idle();
            a = start(screen, intent);
            // The screen toasts that the call was declined and finishes at once.
            assertEquals("Call is declined by Bob", ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
            assertFalse(ringing());
        }
    }

    /** The caller hangs up while the permission dialog is open; the user's answer then finds no call. */
    @Test
    public void callEndedDuringPermissionDialog() {
        String[] perms = {"android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO",
                "android.permission.CAMERA", "android.permission.READ_PHONE_STATE"};
        for (Class<? extends Activity> screen : Arrays.asList(IncommingCallActivity.class, IncomingVideoCallActivity.class)) {
            Activity a = start(screen, ring(screen == IncomingVideoCallActivity.class, screen));
            // With permissions denied, accept sends the user to Dexter's permission screen instead
            // of answering.
            shadowOf(app).denyPermissions(perms);
            a.findViewById(R.id.btn_accept).performClick();
            DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, next(a)).setup().get();
            // Bob hangs up while that screen is still open, which closes the call screen.
            out.hangup();
            idle();
            assertTrue(a.isFinishing());
            shadowOf(app).grantPermissions(perms);
            String[] asked = shadowOf(dexter).getLastRequestedPermission().requestedPermissions;
            // A zeroed array means every permission granted; the answer comes after the call has
            // ended.
            dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
            idle();
            // CANCELED: the call ended on Bob's side and was never established by the late answer.
            assertEquals(CallEndCause.CANCELED, out.getDetails().getEndCause());
        }
    }

    @Test
    public void acceptedVideoCallShowsVideo() {
        IncomingVideoCallActivity a = start(IncomingVideoCallActivity.class, ring(true, IncomingVideoCallActivity.class));
        assertEquals("Bob", text(a, R.id.tv_callerName));
        assertTrue(ringing());
        a.findViewById(R.id.btn_accept).performClick();
        idle();
        assertFalse(ringing());
        assertEquals(CallState.ESTABLISHED, out.getState());
        ViewGroup local = a.findViewById(R.id.layout_local_video), remote = a.findViewById(R.id.layout_remote_video);
        VideoController video = SinchManager.getSinchClient(app).getVideoController();
        // The local and remote video views of my client are placed as the first child of each
        // container.
        assertSame(video.getLocalView(), local.getChildAt(0));
        assertSame(video.getRemoteView(), remote.getChildAt(0));
        assertEquals("Connected.", text(a, R.id.tv_callState));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_hangup).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_accept_reject).getVisibility());

        a.findViewById(R.id.btn_hangup).performClick();
        idle();
        assertTrue(a.isFinishing());
        // Hanging up removes the local video view from its container.
        assertEquals(0, local.getChildCount());
        assertEquals(CallEndCause.HUNG_UP, out.getDetails().getEndCause());
    }
}
