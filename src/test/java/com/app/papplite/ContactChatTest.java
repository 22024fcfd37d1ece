/*
 * Drives the contact-list chat flow against a fake contacts provider and the Firestore used by
 * these tests. Tests seed phone contacts with contacts(...), open ActivityGroupContactList in
 * "chat" mode, tap a bound row, and read back the intent it fires and the thread documents under
 * Allthreads/<uid>/threads. Each 1:1 thread exists once per side, with the same combined key and
 * the other party stored as sender. The static helpers (contacts, row, tap, find, thread) are
 * shared with GroupTest through a static import.
 */
package com.app.papplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.app.papplite.Activity.*;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.google.firebase.firestore.*;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** A 1:1 chat from the contact list, and the last-ten-digit and uid-combining rules. */
public class ContactChatTest extends AppTest {

    /** The phone's contacts: answers Phone.CONTENT_URI with the rows given to contacts(...). */
    public static class Contacts extends ContentProvider {
        /**
         * Static and shared by every query and every test; contacts(...) clears it before each
         * fill.
         */
        static final List<String[]> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Only the phone-number URI is answered, so other contact queries get no cursor.
            if (!u.equals(Phone.CONTENT_URI)) return null;
            // Columns are display name, then number, matching the pairs given to contacts(...).
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            for (String[] r : rows) c.addRow(r);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Name, number, name, number, ... */
    static void contacts(String... nameNumber) {
        // Clearing first keeps rows from an earlier call or test out of this list.
        Contacts.rows.clear();
        for (int i = 0; i < nameNumber.length; i += 2) Contacts.rows.add(new String[]{nameNumber[i], nameNumber[i + 1]});
        // Registers the provider under the real contacts authority, so the app's own contact
        // queries reach these rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Row pos of a RecyclerView, bound by its adapter as the list would bind it. */
    @SuppressWarnings("unchecked")
    static View row(Activity a, int listId, int pos) {
        // The view holder is created and bound by hand, so this works without layout or scrolling,
        // and a row can be read even if it would be off screen.
        RecyclerView rv = a.findViewById(listId);
        RecyclerView.Adapter ad = rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, ad.getItemViewType(pos));
        ad.bindViewHolder(h, pos);
        return h.itemView;
    }

    static void tap(Activity list, int pos) {
        // The click goes to the name view, which is where the row's tap handler is attached.
        row(list, R.id.recyclerview_list, pos).findViewById(R.id.tv_cname).performClick();
        // Lets the Firestore lookup the tap starts finish before the test reads its result.
        idle();
    }

    static List<DocumentSnapshot> find(Query q) {
        // getResult throws if the task is not complete, so this relies on the queried data already
        // being written and on an idle() before the call.
        return q.get().getResult().getDocuments();
    }

    /**
     * Reads one user's copy of a thread by document id, under that user's uid.
     */
    static ThreadModel thread(Profile p, String id) {
        return FirebaseFirestore.getInstance().collection("Allthreads").document(p.getUid()).collection("threads")
                .document(id).get().getResult().toObject(ThreadModel.class);
    }

    private Activity chatList(Profile me) {
        signIn(me);
        // The "comming_from" extra set to "chat" selects 1:1 chat mode in the list.
        return start(ActivityGroupContactList.class, new Intent(app, ActivityGroupContactList.class).putExtra("comming_from", "chat"));
    }

    private static String key(Profile a, Profile b) {
        // Orders the two uids with the greater one first, so both sides build the same key: for
        // uids "b" and "a" it is "b|$|a" either way.
        return a.getUid().compareTo(b.getUid()) > 0 ? a.getUid() + "|$|" + b.getUid() : b.getUid() + "|$|" + a.getUid();
    }

    @Test
    public void createIconStartsNewChatWithRegisteredContact() {
        Profile me = user("Ann"), bob = user("Bob");
        String d = bob.getLastTenDigit();
        // Bob's ten digits are written as "+1 (ddd) ddd-dddd", so the match only works if
        // punctuation and the country code are stripped.
        contacts("Bob", "+1 (" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6));
        signIn(me);
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        // Drops any activity MainActivity started while opening, so next(main) gives the one from
        // the create icon.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.img_create).performClick();
        Intent open = next(main);
        assertEquals("chat", open.getStringExtra("comming_from"));
        Activity list = start(ActivityGroupContactList.class, open);
        assertEquals(View.VISIBLE, list.findViewById(R.id.tv_cgroup).getVisibility());

        tap(list, 0);
        Intent chat = next(list);
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        // "true" marks a thread just created by this tap, not an existing one.
        assertEquals("true", chat.getStringExtra("is_initiate_now"));
        ThreadModel mine = thread(me, chat.getStringExtra("thread_id"));
        assertEquals(key(me, bob), mine.getCombineUid());
        // My copy names Bob as the other party, and Bob's copy, checked below, names me.
        assertEquals(bob.getUid(), mine.getSnederObject().getUid());
        List<DocumentSnapshot> theirs = find(db.collection("Allthreads").document(bob.getUid()).collection("threads"));
        assertEquals(1, theirs.size());
        assertEquals(key(me, bob), theirs.get(0).get("combineUid"));
        assertEquals(me.getUid(), theirs.get(0).toObject(ThreadModel.class).getSnederObject().getUid());

        Activity c = start(ActivityChat.class, chat);
        // A 1:1 chat shows the call button and hides the group settings button.
        assertEquals(View.VISIBLE, c.findViewById(R.id.img_call).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.img_settings).getVisibility());
    }

    /** The greater uid goes first, so each side finds the thread pair and opens its own copy. */
    @Test
    public void existingThreadOpensFromEitherSide() {
        Profile a = user("Ann"), b = user("Bob");
        String k = key(a, b), ts = "2024-01-01 10:00:00";
        DocumentReference ra = db.collection("Allthreads").document(a.getUid()).collection("threads").document();
        DocumentReference rb = db.collection("Allthreads").document(b.getUid()).collection("threads").document();
        // Both copies share the key, and each names the other user as sender.
        ra.set(new ThreadModel(k, ts, "", null, "0", false, "hi", "", b));
        rb.set(new ThreadModel(k, ts, "", null, "0", false, "hi", "", a));
        Profile[][] sides = {{a, b}, {b, a}};
        for (Profile[] s : sides) {
            // contacts(...) is refilled per side, so each user sees only the other party.
            contacts(s[1].getName(), s[1].getPhoneNumber());
            Activity list = chatList(s[0]);
            tap(list, 0);
            Intent chat = next(list);
            // "false" shows the existing thread was found instead of a new one being made.
            assertEquals("false", chat.getStringExtra("is_initiate_now"));
            // Each side opens its own document id, not the other user's copy.
            assertEquals((s[0] == a ? ra : rb).getId(), chat.getStringExtra("thread_id"));
        }
    }

    /** Punctuation and a country code are dropped to the last ten digits; shorter numbers stay whole. */
    @Test
    public void lastTenDigitRule() {
        Profile me = user("Ann");
        // An eight-digit number between 10000000 and 99999998, kept random per run.
        String s = String.valueOf(10000000 + (long) (Math.random() * 89999999));
        Profile sam = new Profile("Sam", s, "", "u-short-" + s, "", false, true, false, "1", s, "2024-01-01 10:00:00");
        db.collection("users").document(sam.getUid()).set(sam);
        // "0044 " plus my ten digits is longer than ten, so it reduces to my own number; Sam's
        // eight digits with a hyphen are shorter and must match whole.
        contacts("Me", "0044 " + me.getLastTenDigit(), "Sam", s.substring(0, 4) + "-" + s.substring(4));
        Activity list = chatList(me);

        tap(list, 0);
        // Matching my own number is refused with a toast and nothing is started.
        assertEquals("You cannot create thread with yourself", ShadowToast.getTextOfLatestToast());
        assertNull(next(list));

        tap(list, 1);
        Intent chat = next(list);
        // The thread model travels as Gson JSON in the intent.
        assertEquals(sam.getUid(), new Gson().fromJson(chat.getStringExtra("thread_model"), ThreadModel.class).getSnederObject().getUid());
    }

    @Test
    public void unregisteredContactIsInvitedAndGroupRowOpensGroupMode() {
        contacts("Zed", "+1 (555) 010-0199");
        Activity list = chatList(user("Ann"));
        tap(list, 0);
        // Tapping an unregistered contact opens an invite dialog, and "yes" sends an SMS.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes).performClick();
        Intent sms = next(list);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // All the punctuation is removed from the number, but the leading 1 is kept.
        assertEquals("smsto:15550100199", sms.getDataString());

        list.findViewById(R.id.tv_cgroup).performClick();
        Intent group = next(list);
        assertEquals(ActivityGroupContactList.class.getName(), group.getComponent().getClassName());
        assertEquals("group", group.getStringExtra("comming_from"));
        // The list finishes itself after handing over to group mode.
        assertTrue(list.isFinishing());
    }

    /** Contacts allowed only after the list opened (Dexter's own screen) still fill the list. */
    @Test
    public void contactsGrantedLaterFillTheList() {
        contacts("Zed", "+1 (555) 010-0199");
        String[] perms = {"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"};
        // Denying both permissions makes the list open Dexter's permission screen instead of
        // loading contacts.
        shadowOf(app).denyPermissions(perms);
        Activity list = chatList(user("Ann"));
        // The list is empty until permission is granted.
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recyclerview_list)).getAdapter().getItemCount());
        com.karumi.dexter.DexterActivity dexter = Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class, next(list)).setup().get();
        shadowOf(app).grantPermissions(perms);
        // Result codes of 0 are PERMISSION_GRANTED, so Dexter reports both permissions as granted
        // to the list.
        dexter.onRequestPermissionsResult(shadowOf(dexter).getLastRequestedPermission().requestCode, perms, new int[]{0, 0});
        idle();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerview_list)).getAdapter().getItemCount());
    }
}
