/*
 * Checks the chat list that MainActivity shows from Allthreads/{uid}/threads. Rows are ordered by
 * dateTime, newest first, and tapping a row opens the chat for a result. After the chat returns,
 * the list shows both the result and the changes made while it was hidden. It also follows live
 * adds, edits and removals. The static helpers write and read thread documents and render rows.
 * mainWithThreeThreads writes three threads from three users and only then starts MainActivity, so
 * all three are present in the list's first snapshot.
 */
package com.app.papplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The chat list (tab 0 of MainActivity) over Allthreads/{uid}/threads. */
public class ChatListTest extends AppTest {

    static CollectionReference threads(Profile me) {
        return FirebaseFirestore.getInstance().collection("Allthreads").document(me.getUid()).collection("threads");
    }

    static void thread(Profile me, String id, Profile from, String date, String msg) {
        // The thread id given is the two uids joined with no separator, and the thread stores
        // from's uid and profile; idle flushes the write so later reads see it.
        threads(me).document(id).set(new ThreadModel(me.getUid() + from.getUid(), date, "", null, "0", false, msg, from.getUid(), from));
        idle();
    }

    static Object field(DocumentReference doc, String name) {
        // get() returns a Task, and getResult throws if the task isn't complete, so idle must run
        // between the two.
        Task<DocumentSnapshot> t = doc.get();
        idle();
        return t.getResult().get(name);
    }

    /** Row pos of the list as the adapter binds it. */
    static View row(Activity main, int pos) {
        return ContactChatTest.row(main, R.id.recycler_chat_list, pos);
    }

    /** The last messages of all rows, top first. */
    static String rows(Activity main) {
        StringBuilder s = new StringBuilder();
        RecyclerView list = main.findViewById(R.id.recycler_chat_list);
        // Walks adapter positions and binds each row, so rows that aren't attached to the screen
        // are read too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            s.append(((TextView) row(main, i).findViewById(R.id.tv_last_msg)).getText()).append(' ');
        }
        // trim drops the trailing space, so an empty list gives the empty string.
        return s.toString().trim();
    }

    private Profile me;

    private ActivityController<MainActivity> mainWithThreeThreads() {
        me = signIn(user("Ann"));
        thread(me, "t1", user("Cleo"), "2024-01-01 10:00:00", "a");
        Profile bob = user("Bob");
        thread(me, "t2", bob, "2024-01-02 10:00:00", "b");
        // Only t2 also has Bob's copy, under the same id in his collection and holding Ann's
        // profile, so the later send from Bob's chat updates a real pair.
        threads(bob).document("t2").set(new ThreadModel(me.getUid() + bob.getUid(), "2024-01-02 10:00:00", "", null, "0", false, "b", bob.getUid(), me));
        thread(me, "t3", user("Eve"), "2024-01-03 10:00:00", "c");
        // Built here instead of with start, so the test keeps the controller to drive pause, stop,
        // restart and resume itself.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        return main;
    }

    @Test
    public void newestFirstTapOpensChatAndOnReturnTheListIsCurrent() {
        ActivityController<MainActivity> controller = mainWithThreeThreads();
        MainActivity main = controller.get();
        // Newest dateTime first: t3 "c", then t2 "b", then t1 "a".
        assertEquals("c b a", rows(main));
        // Position 1 is t2, the thread with Bob.
        row(main, 1).performClick();
        idle();
        // Tapping the row already marks the thread seen in Firestore, before the chat opens.
        assertEquals(true, field(threads(me).document("t2"), "isLastMsgSeen"));
        // The list starts the chat for a result, and that result is how it learns of the reply.
        IntentForResult chat = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityChat.class.getName(), chat.intent.getComponent().getClassName());
        assertEquals("t2", chat.intent.getStringExtra("thread_id"));
        assertEquals("b", new Gson().fromJson(chat.intent.getStringExtra("thread_model"), ThreadModel.class).getLastMessage());
        assertFalse(chat.intent.getBooleanExtra("isForGroup", true));
        assertEquals("false", chat.intent.getStringExtra("is_initiate_now"));

        // Bob's chat covers the list; meanwhile Eve writes (dated after Bob's reply) and Cleo's thread goes.
        controller.pause().stop();
        // The list was paused and stopped above, as it is while the chat covers it; the chat is
        // then started from the list's recorded intent.
        ActivityChat bobChat = start(ActivityChat.class, chat.intent);
        ChatTest.send(bobChat, "b2");
        // The far-future dateTime keeps t3 on top whatever time the reply is given.
        threads(me).document("t3").update("lastMessage", "c2", "dateTime", "2999-01-01 10:00:00");
        db.batch().delete(threads(me).document("t1")).commit();
        idle();
        // Back sets the chat's result. Robolectric doesn't route results between activities, so
        // the result is handed to the list by hand below.
        bobChat.onBackPressed();
        // The order restart, then result, then resume matches Android, which delivers
        // onActivityResult before onResume.
        controller.restart();
        shadowOf(main).receiveResult(chat.intent, Activity.RESULT_OK, shadowOf(bobChat).getResultIntent());
        controller.resume();
        idle();
        // t1 is gone, t3 shows its new text above t2, and t2 shows the reply, so both the result
        // and the Firestore changes made while stopped are shown.
        assertEquals("c2 b2", rows(main));
        // Its far-future dateTime puts t4 above the rest.
        thread(me, "t4", me, "3000-01-01 10:00:00", "d"); // still live
        assertEquals("d c2 b2", rows(main));
    }

    @Test
    public void liveAddsChangesAndRemovalsUpdateTheRows() {
        // The listener's first snapshot reports t1..t3 as ADDED again: they must not be listed twice.
        MainActivity main = mainWithThreeThreads().get();
        assertEquals("c b a", rows(main));
        // A change that leaves dateTime and the last message alone keeps both the order and the
        // row count.
        threads(me).document("t1").update("isLastMsgSeen", true);
        idle();
        assertEquals("c b a", rows(main));
        // A newer dateTime moves t1 to the top with its new text, and the rows are not duplicated.
        threads(me).document("t1").update("lastMessage", "a2", "dateTime", "2024-01-04 10:00:00");
        idle();
        assertEquals("a2 c b", rows(main));
        // Deleting t3 drops only that row.
        db.batch().delete(threads(me).document("t3")).commit();
        idle();
        assertEquals("a2 b", rows(main));
        // A thread added while the list is showing appears in its date position, here the top.
        thread(me, "t4", me, "2024-01-05 10:00:00", "d");
        assertEquals("d a2 b", rows(main));
        // Removing the last threads leaves an empty collection, and an empty list.
        db.batch().delete(threads(me).document("t1")).delete(threads(me).document("t2")).delete(threads(me).document("t4")).commit();
        idle();
        assertEquals("", rows(main));
    }
}
