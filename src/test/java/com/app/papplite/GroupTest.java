/*
 * Covers group creation, the group settings and edit screens, and the 15-member cap, reusing
 * ContactChatTest's contact and row helpers. A group is one document in AllGroups plus one thread
 * copy per member under Allthreads, all holding the same group object, so each change is checked
 * on every copy. group(...) seeds that state directly and builds the extras the chat and settings
 * screens pass on, and pick(...) selects contacts and submits in the contact list. Results travel
 * back through setResult and receiveResult, so a screen's own output is checked before it is fed
 * to the screen that started it.
 */
package com.app.papplite;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.app.papplite.ContactChatTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.papplite.Activity.*;
import com.app.papplite.Model.*;
import com.app.papplite.util.AppConstants;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** Create a group, its settings screen, its edit screen; and the 15-member cap. */
public class GroupTest extends AppTest {
    /**
     * Toast text shown whenever a selection would take a group past 15 members.
     */
    private static final String CAP = "You cannot add more than 15 members in a group";

    /** A stored group, with the extras ActivityChat and GroupSettingsActivity pass for it. */
    private Intent group(String name, Profile me, Profile... others) {
        ArrayList<Profile> members = new ArrayList<>(Arrays.asList(others));
        // The creator goes first, so member order is me, then others in the order given.
        members.add(0, me);
        GroupModel g = new GroupModel("2024-01-01 10:00:00", "", members, name, me.getUid());
        DocumentReference gr = db.collection("AllGroups").document();
        gr.set(g);
        // One thread model is written to every member's list, so all copies start identical.
        ThreadModel t = new ThreadModel("", g.getDateTime(), gr.getId(), g, "1", false, "", "", null);
        ArrayList<String> ids = new ArrayList<>();
        for (Profile p : members) {
            DocumentReference r = db.collection("Allthreads").document(p.getUid()).collection("threads").document();
            r.set(t);
            // ids follows member order, so ids.get(0) is always my own thread copy.
            ids.add(r.getId());
        }
        // Lets the writes settle before any screen reads them.
        idle();
        // The same extras the chat screen expects for a group it is opening.
        return new Intent().putExtra("thread_model", new Gson().toJson(t)).putExtra("my_thread_id", ids.get(0))
                .putStringArrayListExtra("thread_list_id", ids).putExtra("thread_id", ids.get(0))
                .putExtra("is_initiate_now", "true").putExtra("isForGroup", true);
    }

    private Activity pick(Intent listIntent, int count) {
        // setClass changes the intent passed in, so callers that reuse a base intent pass a copy.
        Activity list = start(ActivityGroupContactList.class, listIntent.setClass(app, ActivityGroupContactList.class));
        // Rows are tapped from the top, so count rows are selected in contact order.
        for (int i = 0; i < count; i++) tap(list, i);
        list.findViewById(R.id.submit_btn).performClick();
        idle();
        return list;
    }

    private List<DocumentSnapshot> groupThreads(Profile p, String groupId) {
        // Finds a user's thread copies for a group by groupID; one hit per member is expected.
        return find(db.collection("Allthreads").document(p.getUid()).collection("threads").whereEqualTo("groupID", groupId));
    }

    /** The extras as the system hands them over (a copy), not the caller's own lists. */
    private static Intent parcelled(Intent i) {
        Parcel p = Parcel.obtain();
        // Writing and reading back through a Parcel gives the screen copies of the extras, as a
        // real start does.
        i.writeToParcel(p, 0);
        // Rewinding is needed so reading starts at the first byte written.
        p.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(p);
    }

    @Test
    public void createGroupFromContactList() {
        Profile me = signIn(user("Ann")), a = user("Bea"), b = user("Cid");
        contacts("Bea", a.getPhoneNumber(), "Cid", b.getPhoneNumber());
        Intent create = next(pick(new Intent(), 2));
        // The two picked contacts are passed on, without the creator.
        assertEquals(2, ((ArrayList<?>) create.getSerializableExtra("selectProfileList")).size());

        GroupCreateActivity gc = start(GroupCreateActivity.class, create);
        gc.findViewById(R.id.submit_btn).performClick();
        // Submitting with an empty name only sets the field error.
        assertEquals("Please enter name", ((TextInputLayout) gc.findViewById(R.id.input_layout_name)).getError());
        // A unique name lets the query below find exactly this group.
        String name = "G-" + UUID.randomUUID();
        ((EditText) gc.findViewById(R.id.et_name)).setText(name);
        gc.findViewById(R.id.submit_btn).performClick();
        idle();

        Intent chat = next(gc);
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isForGroup", false));
        List<DocumentSnapshot> groups = find(db.collection("AllGroups").whereEqualTo("groupName", name));
        assertEquals(1, groups.size());
        String groupId = groups.get(0).getId();
        // Three members: the creator plus the two picked contacts.
        assertEquals(3, groups.get(0).toObject(GroupModel.class).getGroupMembers().size());
        assertEquals(groupId, new Gson().fromJson(chat.getStringExtra("thread_model"), ThreadModel.class).getGroupID());
        for (Profile p : new Profile[]{a, b}) assertEquals(1, groupThreads(p, groupId).size());
        // The chat opens on the creator's own thread copy.
        assertEquals(groupThreads(me, groupId).get(0).getId(), chat.getStringExtra("thread_id"));
    }

    @Test
    public void lookupInvitesUnregisteredAndRefusesMoreThanFifteen() {
        signIn(user("Ann"));
        contacts("Zed", "+1 555 010 0198");
        Activity list = pick(new Intent(), 0);
        // Submitting with nothing selected is refused before any lookup, so no dialog appears.
        assertEquals("Please select at least one contact", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        list = pick(new Intent(), 1);
        TextView info = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_info);
        // An unregistered pick brings up the invite dialog instead of going on.
        assertTrue(info.getText().toString().startsWith("Zed does not have PMessenger"));
        assertNull(next(list));

        // Sixteen name and number pairs, all registered users.
        String[] c = new String[32];
        for (int i = 0; i < 16; i++) {
            c[2 * i] = "M" + i;
            c[2 * i + 1] = user("M" + i).getPhoneNumber();
        }
        contacts(c);
        // Sixteen picks exceed the cap even with nobody already in the group.
        list = pick(new Intent(), 16);
        assertEquals(CAP, ShadowToast.getTextOfLatestToast());
        assertNull(next(list));
    }

    /** Update mode counts the members already in: 13 + 3 is refused, 13 + 2 is saved. */
    @Test
    public void updateModeCapCountsExistingMembers() {
        Profile me = signIn(user("Ann"));
        Profile[] old = new Profile[12];
        for (int i = 0; i < 12; i++) old[i] = user("O" + i);
        // Twelve others plus me makes 13 existing members, and "update" puts the list in
        // add-members mode.
        Intent g = group("G", me, old).putExtra("comming_from", "update");
        Profile n0 = user("N0");
        contacts("N0", n0.getPhoneNumber(), "N1", user("N1").getPhoneNumber(), "N2", user("N2").getPhoneNumber());

        // 13 + 3 = 16, which is over the cap, so no result is set.
        Activity list = pick(new Intent(g), 3);
        assertEquals(CAP, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getResultIntent());

        // 13 + 2 = 15 is allowed; the result lists only the two new thread ids.
        list = pick(new Intent(g), 2);
        assertEquals(RESULT_OK, shadowOf(list).getResultCode());
        ArrayList<String> ids = shadowOf(list).getResultIntent().getStringArrayListExtra("new_thread_ids");
        assertEquals(2, ids.size());
        // The new member's copy holds the full 15-member group.
        assertEquals(15, thread(n0, ids.get(0)).getGroupObject().getGroupMembers().size());
    }

    @Test
    public void settingsFromGroupChat() {
        Profile me = signIn(user("Ann")), a = user("Bea"), b = user("Cid");
        // Only Bea has a picture, so Cid's row must fall back to the default.
        a.setImage("file:/bea.png");
        Intent g = group("Old", me, a, b);
        ArrayList<String> ids = g.getStringArrayListExtra("thread_list_id");
        AppCompatActivity chat = start(ActivityChat.class, new Intent(g).setClass(app, ActivityChat.class));
        // A group chat hides the call button.
        assertEquals(View.GONE, chat.findViewById(R.id.img_call).getVisibility());
        chat.findViewById(R.id.img_settings).performClick();
        IntentForResult open = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(AppConstants.groupSettingsCode, open.requestCode);
        assertEquals(ids, open.intent.getStringArrayListExtra("thread_list_id"));

        // The settings screen gets parcelled copies, so changes it makes can't reach the chat's
        // lists by reference.
        GroupSettingsActivity s = start(GroupSettingsActivity.class, parcelled(open.intent));
        RecyclerView members = s.findViewById(R.id.recycler_member_list);
        assertEquals(2, members.getAdapter().getItemCount());
        View bea = row(s, R.id.recycler_member_list, 0);
        assertEquals("Bea", ((TextView) bea.findViewById(R.id.tv_name)).getText().toString());
        // Bea's row reused for Cid, who has no picture, shows the default one.
        RecyclerView.Adapter<RecyclerView.ViewHolder> rowsOf = (RecyclerView.Adapter<RecyclerView.ViewHolder>) members.getAdapter();
        // The holder is bound to Bea and then Cid, so a leftover picture from Bea would show here.
        RecyclerView.ViewHolder reused = rowsOf.createViewHolder(members, 0);
        rowsOf.bindViewHolder(reused, 0);
        rowsOf.bindViewHolder(reused, 1);
        idle();
        ImageView dp = reused.itemView.findViewById(R.id.iv_dp);
        assertEquals(R.drawable.img_default_pic, shadowOf(dp.getDrawable()).getCreatedFromResId());
        bea.findViewById(R.id.tv_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes).performClick();
        idle();
        Profile[] all = {me, a, b};
        // After removing Bea every copy, hers included, holds two members.
        for (int i = 0; i < 3; i++) assertEquals(2, thread(all[i], ids.get(i)).getGroupObject().getGroupMembers().size());
        assertEquals(1, members.getAdapter().getItemCount());
        // Going back after only a removal still returns RESULT_OK with the updated thread model.
        s.onBackPressed(); // the removal alone goes back to the chat
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        assertEquals(2, new Gson().fromJson(shadowOf(s).getResultIntent().getStringExtra("thread_model"), ThreadModel.class)
                .getGroupObject().getGroupMembers().size());

        s.findViewById(R.id.tv_add_memeber).performClick();
        IntentForResult add = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(AppConstants.addMembersCode, add.requestCode);
        // Adding members opens the contact list in "update" mode under addMembersCode.
        assertEquals("update", add.intent.getStringExtra("comming_from"));
        s.findViewById(R.id.tv_edit).performClick();
        IntentForResult edit = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(AppConstants.updateGroupCode, edit.requestCode);
        assertEquals(GroupUpdateActivity.class.getName(), edit.intent.getComponent().getClassName());

        // Feeds back a new name and an empty image, as GroupUpdateActivity returns them.
        shadowOf(s).receiveResult(edit.intent, RESULT_OK, new Intent().putExtra("name", "New").putExtra("image", ""));
        s.onBackPressed();
        assertEquals(RESULT_OK, shadowOf(s).getResultCode());
        Intent back = shadowOf(s).getResultIntent();
        // The returned ids drop Bea's copy, leaving two of the three.
        assertEquals(2, back.getStringArrayListExtra("thread_list_id").size());
        // The chat applies the returned group, so its title becomes the new name.
        shadowOf(chat).receiveResult(open.intent, RESULT_OK, back);
        assertEquals("New", chat.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void updateRenamesEveryCopyAndTheGroup() throws Exception {
        Profile me = signIn(user("Ann")), a = user("Bea");
        Intent g = group("Old", me, a).setClass(app, GroupUpdateActivity.class);
        ArrayList<String> ids = g.getStringArrayListExtra("thread_list_id");
        Activity u = start(GroupUpdateActivity.class, g);
        // Saving with nothing changed finishes without a result.
        u.findViewById(R.id.tv_save).performClick();
        assertTrue(u.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(u).getResultCode());

        u = start(GroupUpdateActivity.class, g);
        EditText name = u.findViewById(R.id.et_name);
        // A blank name is rejected, so the name is checked after trimming.
        name.setText(" ");
        u.findViewById(R.id.tv_save).performClick();
        assertEquals("Please enter group name", ((TextInputLayout) u.findViewById(R.id.input_layout_name)).getError());
        name.setText("New");
        // The group document is gone, so the batch fails; the edit is kept for another try.
        String groupId = thread(me, ids.get(0)).getGroupID();
        GroupModel stored = db.collection("AllGroups").document(groupId).get().getResult().toObject(GroupModel.class);
        // With the group document deleted, the batched rename cannot update it, so the whole save
        // fails.
        db.batch().delete(db.collection("AllGroups").document(groupId)).commit();
        u.findViewById(R.id.tv_save).performClick();
        idle();
        assertEquals("Problem occured while updating group info. Please try again", ShadowToast.getTextOfLatestToast());
        // The screen stays open with the edit kept for another try.
        assertFalse(u.isFinishing());
        // Restoring the stored group lets the same save go through.
        db.collection("AllGroups").document(groupId).set(stored);
        u.findViewById(R.id.tv_save).performClick();
        idle();
        assertEquals(RESULT_OK, shadowOf(u).getResultCode());
        assertEquals("New", shadowOf(u).getResultIntent().getStringExtra("name"));
        // The rename reaches every member's copy and the group document.
        assertEquals("New", thread(me, ids.get(0)).getGroupObject().getGroupName());
        assertEquals("New", thread(a, ids.get(1)).getGroupObject().getGroupName());
        assertEquals("New", db.collection("AllGroups").document(groupId).get().getResult().get("groupName"));

        // A picked picture whose download address can't be fetched: the dialog closes with a message.
        u = start(GroupUpdateActivity.class, g);
        // Tapping the picture starts a picker for a result, which is answered with a local file
        // below.
        u.findViewById(R.id.dp_image).performClick();
        File pic = new File(app.getCacheDir(), "group.png");
        // Three bytes are enough to give the picker result an existing file.
        Files.write(pic.toPath(), new byte[]{1, 2, 3});
        shadowOf(u).receiveResult(shadowOf(u).getNextStartedActivityForResult().intent, RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        u.findViewById(R.id.tv_save).performClick();
        // Runs after the save has started the upload and before idle() lets it finish.
        dropUploads();
        idle();
        assertEquals("Problem occured while uploading group image", ShadowToast.getTextOfLatestToast());
        // The progress dialog is closed on failure and the screen stays open.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(u.isFinishing());
    }

    /** Members change while the group chat is open; once it stops, new messages are not marked seen. */
    @Test
    public void memberChangeLeavesOneListenerThatStopsWithTheChat() {
        // Cid joins while the chat is open, so the chat must follow the new member list.
        Profile me = signIn(user("Ann")), a = user("Bea"), c = user("Cid");
        Intent g = group("G", me, a);
        ArrayList<String> ids = g.getStringArrayListExtra("thread_list_id");
        // setup() takes the chat through create, start and resume, so its listeners are running.
        ActivityController<ActivityChat> chat = Robolectric.buildActivity(ActivityChat.class, new Intent(g).setClass(app, ActivityChat.class)).setup();
        idle();
        ThreadModel t = thread(me, ids.get(0));
        // The changed group is written to Cid's new copy and over Bea's and my copies.
        t.getGroupObject().getGroupMembers().add(c);
        ChatTest.threads(c).document().set(t);
        ChatTest.threads(a).document(ids.get(1)).set(t);
        ChatTest.threads(me).document(ids.get(0)).set(t);
        idle();
        // Stopping the chat must remove every listener, including one set up after the member
        // change.
        chat.pause().stop();
        // A message from Bea with a timestamp after any other, then my copy is marked unseen.
        db.collection("allMessages").document(t.getGroupID()).collection("messages").document()
                .set(new MessageModel("2999-01-01 10:00:00", "hi", "0", a.getUid(), a.getName()));
        ChatTest.threads(me).document(ids.get(0)).update("isLastMsgSeen", false);
        idle();
        // Still unseen: nothing left running from the stopped chat marked it seen.
        assertFalse(thread(me, ids.get(0)).getIsLastMsgSeen());
    }
}
