/*
 * Checks how FireBaseMsgService handles pushes that arrive while the app isn't running.
 * waitingCallPush registers my client for managed push and terminates it, as a killed app would
 * be. It then has Bob's client call me and takes the service intent that the call's push produced.
 * receive() feeds any intent through a newly built service. The fields me, bob, bobClient and out
 * are set by waitingCallPush. After each test the outgoing call is hung up first, idle() lets that
 * settle, and then Bob's client is terminated and the static current call is cleared.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.app.papplite.Activity.IncommingCallActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.Services.FireBaseMsgService;
import com.sinch.android.rtc.Beta;
import com.sinch.android.rtc.PushTokenRegistrationCallback;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** FireBaseMsgService turns Sinch call pushes and other messages into screens and notifications. */
public class PushInTest extends AppTest {
    /**
     * Action of intents that carry incoming cloud messages, used to build non-call pushes by hand.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private Profile me, bob;
    private SinchClient bobClient;
    private Call out;

    @After
    public void tearDown() {
        // Hanging up before terminating lets the end-of-call signal go out while Bob's client is
        // still running.
        if (out != null) {
            out.hangup();
        }
        idle();
        if (bobClient != null) {
            bobClient.terminate();
        }
        IncommingCallActivity.currentCall = null;
    }

    private SinchClient client(Profile p) {
        SinchClient c = Sinch.getSinchClientBuilder().context(app).userId(p.getUid()).build();
        c.start();
        return c;
    }

    /** My app registered for push and was killed; Bob calls me. Gives the push the app is started with. */
    private Intent waitingCallPush() {
        me = user("Me");
        bob = user("Bob");
        SinchClient killed = client(me);
        // Both callbacks are empty; the test relies on idle() letting registration finish before
        // the client is terminated.
        Beta.createManagedPush(killed).registerPushToken(new PushTokenRegistrationCallback() {
            public void tokenRegistered() {
            }

            public void tokenRegistrationFailed(SinchError error) {
            }
        });
        idle();
        killed.terminate();
        Map<String, String> headers = new HashMap<>();
        headers.put("callerName", "Bob");
        headers.put("callerPhone", bob.getPhoneNumber());
        headers.put("callerPic", "");
        bobClient = client(bob);
        out = bobClient.getCallClient().callUser(me.getUid(), headers);
        idle();
        // With my client gone, the call must reach me as a started FireBaseMsgService intent and
        // not as a live call.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(FireBaseMsgService.class.getName(), push.getComponent().getClassName());
        return push;
    }

    private void receive(Intent push) {
        // Each receive builds a new service and runs startCommand as the system would for a
        // delivered push, so no service state carries over between pushes.
        Robolectric.buildService(FireBaseMsgService.class, push).create().startCommand(0, 1);
        idle();
    }

    /** The notification posted last: "title|text". */
    private String notification() {
        // Every notification these tests check is read under id 3; each new one under that id
        // replaces the last, so this reads the latest.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(3);
        return n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void callPushOpensIncomingCallScreen() {
        receive(waitingCallPush());
        Intent open = shadowOf(app).getNextStartedActivity();
        // A waiting-call push opens MainActivity and not the call screen; once signed in,
        // MainActivity passes it on to IncommingCallActivity.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        signIn(me);
        Intent screen = next(start(MainActivity.class, open));
        assertEquals(IncommingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Bob", screen.getStringExtra("callerName"));
        assertEquals(bob.getPhoneNumber(), screen.getStringExtra("callerPhone"));
        assertEquals("", screen.getStringExtra("callerPic"));
        // The call is still ringing, so the call screen received the live call object.
        assertEquals(CallState.PROGRESSING, IncommingCallActivity.currentCall.getState());
    }

    @Test
    public void busyEndedAndOtherMessages() {
        Intent push = waitingCallPush();
        // With a call already in progress, the push counts as busy and no screen is started.
        IncommingCallActivity.currentCall = out;
        receive(push);
        assertNull(shadowOf(app).getNextStartedActivity());

        // After Bob hangs up, the same push starts nothing and only posts a missed-call notice
        // naming the caller from the headers.
        out.hangup();
        idle();
        receive(push);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Missed Call|Missed call from Bob", notification());

        // A plain notification push shows its own title and body, and a data-only push falls back
        // to a default text.
        receive(new Intent(RECEIVE).putExtra("gcm.notification.title", "Hi").putExtra("gcm.notification.body", "News"));
        assertEquals("Hi|News", notification());
        receive(new Intent(RECEIVE).putExtra("key", "value"));
        assertEquals("PMessenger|Update from PMessenger", notification());
        // A sinch key without call details still gives a missed-call notice, but without a caller
        // name.
        receive(new Intent(RECEIVE).putExtra("sinch", "call"));
        assertEquals("Missed Call|Missed call", notification());
    }
}
