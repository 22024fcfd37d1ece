/*
 * Drives MainActivity for a signed-in user under Robolectric. A second SinchClient, acting as
 * another user, places a call into the app. The endCall hook runs after each test. It clears the
 * static IncommingCallActivity.currentCall and stops the caller's client, because both outlive the
 * test method and would carry a live call into the next test. main() starts a fresh activity
 * through the shared start helper. call() starts the caller's client and idles so the call reaches
 * the app before any assertion runs.
 */
package com.app.papplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.app.papplite.Activity.IncommingCallActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModelSupport;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sinch.android.rtc.Sinch;
import com.sinch.android.rtc.SinchClient;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/** MainActivity for a signed-in user. */
public class MainScreenTest extends AppTest {
    /**
     * Caller's client, kept in a field so endCall can terminate it even when an assertion fails
     * partway through a test.
     */
    private SinchClient other;

    @After
    public void endCall() {
        // Hangs up before clearing the static, so the call is ended rather than just dropped; the
        // null check covers tests that never got a call.
        if (IncommingCallActivity.currentCall != null) IncommingCallActivity.currentCall.hangup();
        IncommingCallActivity.currentCall = null;
        if (other != null) other.terminate();
    }

    private MainActivity main() {
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    /**
     * Returns a client that is built but not started, so call() must start it before placing a
     * call.
     */
    private SinchClient client(Profile p) {
        return Sinch.getSinchClientBuilder().context(app).userId(p.getUid()).build();
    }

    /** bob's own client calls me. */
    private void call(Profile bob, Profile me) {
        other = client(bob);
        other.start();
        // These three headers come back as extras on the incoming-call screen, as PushInTest
        // checks; the picture value is built from Bob's uid, so each caller gets a different one.
        Map<String, String> h = new HashMap<>();
        h.put("callerName", bob.getName());
        h.put("callerPhone", bob.getPhoneNumber());
        h.put("callerPic", "pic-" + bob.getUid());
        other.getCallClient().callUser(me.getUid(), h);
        // Lets queued callbacks run so the call has reached my client when this returns.
        idle();
    }

    @Test
    public void tabsSessionPushTokenAndIncomingCall() {
        Profile me = signIn(user("Ann"));
        // Seeds an old last-open time. The assertion further down shows startup overwrote it with
        // a value not earlier than before, which relies on both timestamps comparing as strings in
        // one fixed-width format.
        PrefManager.putString("2020-01-01 10:00:00", PrefKeys.lastOpenAppDateTime.toString(), app);
        String before = CommonUtils.getCurrentUtcTimestamp();
        // setup() runs the full create, start and resume cycle before the recreate below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        screen.recreate(); // e.g. a rotation: the client lives on, the old screen is gone
        idle();
        MainActivity main = screen.get();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals("Chats", tabs.getTabAt(0).getText());
        assertEquals("Settings", tabs.getTabAt(1).getText());
        assertTrue(PrefManager.getString(app, PrefKeys.lastOpenAppDateTime.toString()).compareTo(before) >= 0);
        // Both flags must still be true after the activity was recreated in between.
        assertTrue(PrefManager.getBoolean(app, PrefKeys.isSinchPushTokenRegister.toString()));
        assertTrue(PrefManager.getBoolean(app, PrefKeys.isDeviceTokenSaveInDb.toString()));
        DocumentReference doc = db.collection("users").document(me.getUid());
        // The token stored on the user's document must equal the current instance token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), ChatListTest.field(doc, "fcmDeviceToken"));
        call(user("Bob"), me);
        // The incoming call must start exactly the incoming-call screen, from the recreated
        // activity.
        assertEquals(IncommingCallActivity.class.getName(), next(main).getComponent().getClassName());
        assertNull(next(main)); // one screen for one call
        // Overwriting the stored token and then opening a fresh MainActivity shows that a later
        // start doesn't write the token again.
        doc.update("fcmDeviceToken", "old");
        main(); // the token is saved once
        assertEquals("old", ChatListTest.field(doc, "fcmDeviceToken"));
    }

    @Test
    public void searchFiltersTheChatList() {
        Profile me = signIn(user("Ann"));
        // Cleo's thread is a day newer than Bob's; the expected row strings show newest first.
        ChatListTest.thread(me, "t1", user("Bob"), "2024-01-01 10:00:00", "from bob");
        ChatListTest.thread(me, "t2", user("Cleo"), "2024-01-02 10:00:00", "from cleo");
        // A group thread stored without its group details.
        ChatListTest.threads(me).document("t0").set(new ThreadModelSupport("", "2023-01-01 10:00:00", "g0", "", "1", false, "old group", "", null));
        // The group thread t0 has no group details and is the oldest, so it lists last.
        MainActivity main = main();
        EditText search = main.findViewById(R.id.et_search);
        main.findViewById(R.id.img_search).performClick();
        assertEquals(View.VISIBLE, search.getVisibility());
        // An upper-case query still matches only Bob's thread, so the filter ignores case.
        search.setText("BO");
        assertEquals("from bob", ChatListTest.rows(main));
        ChatListTest.row(main, 0).performClick();
        // Tapping the only filtered row opens t1, so row positions map into the filtered list and
        // not the full one.
        assertEquals("t1", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("thread_id"));
        main.onBackPressed(); // closes the search; the list is live again
        // A thread added after the search closed shows at the top, proving the list took live
        // updates again.
        ChatListTest.thread(me, "t3", me, "2024-01-03 10:00:00", "new");
        assertEquals("new from cleo from bob old group", ChatListTest.rows(main));
        main.findViewById(R.id.img_search).performClick();
        search.setText("bo");
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Switching pages hides the search box and also empties it, and returning to the chats tab
        // shows all four rows again.
        pager.setCurrentItem(1); // a swipe to Settings closes the search
        idle();
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("", search.getText().toString());
        pager.setCurrentItem(0);
        idle();
        assertEquals("new from cleo from bob old group", ChatListTest.rows(main));
    }
}
