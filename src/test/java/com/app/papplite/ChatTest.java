/*
 * Exercises ActivityChat for one 1:1 pair. It covers paging older messages, sending and the thread
 * updates a send makes, and live incoming messages. It also covers sending a picked gallery image
 * and the long-press copy, priority and reply options. The helpers write my thread "t", optionally
 * their thread "t2", and the messages under allMessages, then start the chat with the extras
 * ThreadAdapter passes. ChatListTest reuses send. Assertions read Firestore directly after idle,
 * so they check what the app stored and not only what it shows.
 */
package com.app.papplite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Model.MessageModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.util.CommonUtils;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** ActivityChat opened from the chat list for a 1:1 thread pair. */
public class ChatTest extends AppTest {

    static CollectionReference threads(Profile p) {
        return FirebaseFirestore.getInstance().collection("Allthreads").document(p.getUid()).collection("threads");
    }

    static CollectionReference messages(Profile me, Profile them) {
        // The document id is my uid, "|$|", then theirs, the same value the thread models here get
        // first; every message of the pair is stored under that one id.
        return FirebaseFirestore.getInstance().collection("allMessages").document(me.getUid() + "|$|" + them.getUid()).collection("messages");
    }

    static MessageModel msg(Profile from, String text, String type, String date) {
        // Arguments run date, text, type, sender uid and sender name; in these tests type "0" is a
        // text message and "1" an image.
        return new MessageModel(date, text, type, from.getUid(), from.getName());
    }

    /** Writes the thread pair ("t" mine, "t2" theirs) and the messages, then opens the chat as ThreadAdapter does. */
    static ActivityChat open(Profile me, Profile them, MessageModel... msgs) {
        // Their copy is t2 and holds my profile, while mine is t and holds theirs, so a send can
        // find and update both sides.
        threads(them).document("t2").set(new ThreadModel(me.getUid() + "|$|" + them.getUid(), "2020-01-01 00:00:00", "", null, "0", false, "", "", me));
        return openMine(me, them, msgs);
    }

    /** As open, with only my copy of the pair stored. */
    static ActivityChat openMine(Profile me, Profile them, MessageModel... msgs) {
        // My thread holds their profile, so the chat knows the other person from thread_model
        // alone.
        ThreadModel mine = new ThreadModel(me.getUid() + "|$|" + them.getUid(), "2020-01-01 00:00:00", "", null, "0", false, "", "", them);
        threads(me).document("t").set(mine);
        // document() gives each message a fresh random id, so equal texts are stored as separate
        // messages.
        for (MessageModel m : msgs) messages(me, them).document().set(m);
        // The intent names no component because Robolectric's buildActivity takes the class on its
        // own; thread_model and thread_id tell the chat which pair and which of my threads it is.
        return start(ActivityChat.class, new Intent().putExtra("thread_model", new Gson().toJson(mine)).putExtra("thread_id", "t")
                .putExtra("isForGroup", false).putExtra("is_initiate_now", "false"));
    }

    static void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_message)).setText(text);
        // Idle afterwards lets the Firestore writes and the list update finish before callers
        // check them.
        chat.findViewById(R.id.btn_send_msg).performClick();
        idle();
    }

    static RecyclerView.Adapter<?> rows(Activity chat) {
        return ((RecyclerView) chat.findViewById(R.id.recycler_chat)).getAdapter();
    }

    static DocumentSnapshot stored(Profile me, Profile them, String text) {
        // Takes the first stored message with exactly this text; if none matches, get(0) throws
        // and the test fails.
        return messages(me, them).whereEqualTo("message", text).get().getResult().getDocuments().get(0);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that isn't laid out, so pos must be
     * on screen. The option menu is taken to be whatever dialog appeared last.
     */
    static Dialog longPress(Activity chat, int pos) {
        ((RecyclerView) chat.findViewById(R.id.recycler_chat)).findViewHolderForAdapterPosition(pos).itemView.performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Long-presses row pos and picks the option view id; returns the option's label. */
    static String option(Activity chat, int pos, int id) {
        // Each call long-presses again, so every pick opens a fresh options dialog.
        TextView v = longPress(chat, pos).findViewById(id);
        v.performClick();
        idle();
        // The label is read from the view after the click, so it is the text that was tapped, for
        // example "Add Priority".
        return v.getText().toString();
    }

    static TextView text(Activity chat, int pos, int id) {
        // Like longPress, this needs the row at pos to be laid out.
        return ((RecyclerView) chat.findViewById(R.id.recycler_chat)).findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    @Test
    public void loadsLastFiftyThenOlderOnScrollToTop() {
        Profile me = signIn(user("Ann")), them = user("Bob");
        MessageModel[] msgs = new MessageModel[55];
        // Minutes 00 to 54 give 55 messages in time order, so m0 is the oldest; for example, i = 7
        // is formatted as 10:07.
        for (int i = 0; i < 55; i++) msgs[i] = msg(them, "m" + i, "0", String.format("2020-01-01 10:%02d:00", i));
        ActivityChat chat = open(me, them, msgs);
        RecyclerView rv = chat.findViewById(R.id.recycler_chat);
        // Only the newest 50 are loaded at first.
        assertEquals(50, rv.getAdapter().getItemCount());
        // Reaching the top and then scrolling a little further up is the gesture that loads the
        // older messages, bringing in the remaining 5 for 55 in all.
        rv.scrollToPosition(0);
        idle();
        rv.smoothScrollBy(0, -10);
        idle();
        assertEquals(55, rv.getAdapter().getItemCount());
    }

    @Test
    public void sendWritesMessageAndBothThreadsAndBackReturnsIt() {
        Profile me = signIn(user("Ann")), them = user("Bob");
        ActivityChat chat = open(me, them, msg(them, "hi", "0", "2020-01-01 10:00:00"));
        // An empty text is not sent, so the count stays at the one preloaded message.
        send(chat, "");
        assertEquals(1, rows(chat).getItemCount());
        send(chat, "hello Bob");
        assertEquals(2, rows(chat).getItemCount());
        DocumentSnapshot m = stored(me, them, "hello Bob");
        assertEquals(me.getUid(), m.get("sendUid"));
        assertEquals("0", m.get("messageType"));
        DocumentSnapshot mine = threads(me).document("t").get().getResult(), theirs = threads(them).document("t2").get().getResult();
        assertEquals("hello Bob", mine.get("lastMessage"));
        assertEquals(true, mine.get("isLastMsgSeen"));
        assertEquals("hello Bob", theirs.get("lastMessage"));
        assertEquals(false, theirs.get("isLastMsgSeen"));
        assertEquals(me.getUid(), theirs.get("senderUid"));

        // Back finishes with RESULT_OK and returns the thread id, the last text and that message's
        // stored dateTime.
        chat.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        Intent result = shadowOf(chat).getResultIntent();
        assertEquals("t", result.getStringExtra("thread_id"));
        assertEquals("hello Bob", result.getStringExtra("lastMessage"));
        // mdate equals the stored dateTime exactly, so the list row can show the same time
        // Firestore holds.
        assertEquals(m.get("dateTime"), result.getStringExtra("mdate"));

        // No copy of the thread found for the other person: the message is still sent and stored.
        Profile cat = user("Cat");
        // openMine writes only my copy, so Cat has no thread for the chat to update.
        chat = openMine(me, cat);
        send(chat, "hello Cat");
        // The new chat had no earlier messages, so the sent one is the only row.
        assertEquals(1, rows(chat).getItemCount());
        assertEquals("hello Cat", threads(me).document("t").get().getResult().get("lastMessage"));
        assertEquals(me.getUid(), stored(me, cat, "hello Cat").get("sendUid"));
    }

    @Test
    public void othersMessageAppearsLiveAndMarksThreadSeen() {
        Profile me = signIn(user("Ann")), them = user("Bob");
        ActivityChat chat = open(me, them, msg(them, "hi", "0", "2020-01-01 10:00:00"));
        // Stamped with the current time so it comes after the preloaded message; it is written
        // straight to Firestore, as the other person's send would be.
        messages(me, them).document().set(msg(them, "are you there", "0", CommonUtils.getCurrentUtcTimestamp()));
        idle();
        assertEquals(2, rows(chat).getItemCount());
        // The chat is open when the message arrives, so my thread is marked seen.
        assertEquals(true, threads(me).document("t").get().getResult().get("isLastMsgSeen"));
        // A new, empty chat: the other person's first message must appear too.
        Profile her = user("Cat");
        // open with no messages, so the chat starts empty and has loaded nothing to page from.
        chat = open(me, her);
        messages(me, her).document().set(msg(her, "hello", "0", CommonUtils.getCurrentUtcTimestamp()));
        idle();
        assertEquals(1, rows(chat).getItemCount());
    }

    /** The phone's gallery: serves the files of the cache dir as content:// Uris. */
    public static class Gallery extends ContentProvider {
        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), u.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Returning true reports the provider as loaded; the remaining methods give empty answers,
         * and only openFile and getType return data.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every Uri reports a PNG type.
         */
        public String getType(Uri u) { return "image/png"; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void galleryImageIsUploadedAndSentAsImageMessage() throws Exception {
        Profile me = signIn(user("Ann")), them = user("Bob");
        ActivityChat chat = open(me, them);
        // Tapping the image button first opens a dialog listing the image sources.
        chat.findViewById(R.id.btn_send_image).performClick();
        idle();
        AlertDialog source = ShadowAlertDialog.getLatestAlertDialog();
        // The first item is the gallery source, and clicking it starts the picker.
        assertEquals("Select image from gallery", shadowOf(source).getItems()[0]);
        shadowOf(source).clickOnItem(0);
        // Picking from the gallery asks for a result with ACTION_PICK; the test plays the
        // gallery's part below.
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File png = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4x4 ARGB bitmap is enough to make a valid PNG to upload.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery hands over a content:// Uri served by its provider.
        Robolectric.setupContentProvider(Gallery.class, "media.test");
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media.test/" + png.getName())));
        idle();
        // The image message is the only message in the pair.
        DocumentSnapshot m = messages(me, them).get().getResult().getDocuments().get(0);
        assertEquals("1", m.get("messageType"));
        Uri url = Uri.parse((String) m.get("message"));
        // Uploads here are kept as local files, the same ones dropUploads deletes, so the stored
        // URL has a file scheme. The bytes at that path must equal the picked PNG exactly.
        assertEquals("file", url.getScheme());
        assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(url.getPath()).toPath()));
        // The sent image also shows as the chat's one row.
        assertEquals(1, rows(chat).getItemCount());
    }

    @Test
    public void longPressCopiesPrioritizesAndReplies() {
        Profile me = signIn(user("Ann")), them = user("Bob");
        // Row 0 is Bob's text and row 1 is my image, in date order.
        ActivityChat chat = open(me, them, msg(them, "hello", "0", "2020-01-01 10:00:00"), msg(me, "file:/x.png", "1", "2020-01-01 10:01:00"));
        // Copy puts the message text on the clipboard and confirms with a toast.
        option(chat, 0, R.id.tv_copy);
        assertEquals("hello", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());

        // Tapping "Add Priority" sets priority to "1" and colors Bob's text. The next long-press
        // shows "Remove Priority", which sets it back to "0" and black.
        assertEquals("Add Priority", option(chat, 0, R.id.tv_priority));
        assertEquals("1", stored(me, them, "hello").get("priority"));
        assertEquals(app.getColor(R.color.colorPriority), text(chat, 0, R.id.tv_text_others).getCurrentTextColor());
        assertEquals("Remove Priority", option(chat, 0, R.id.tv_priority));
        assertEquals("0", stored(me, them, "hello").get("priority"));
        assertEquals(app.getColor(R.color.black), text(chat, 0, R.id.tv_text_others).getCurrentTextColor());
        // An image can't be given priority: the app shows a toast and never writes the field, so
        // it reads null, not "0".
        option(chat, 1, R.id.tv_priority);
        assertEquals("Only text message can prioritize", ShadowToast.getTextOfLatestToast());
        assertEquals(null, stored(me, them, "file:/x.png").get("priority"));

        // Reply shows a bar with Bob's name and the quoted text. The next send stores the quoted
        // name, text and type with the message, then hides the bar.
        option(chat, 0, R.id.tv_reply);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llReply).getVisibility());
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tv_name_reply)).getText().toString());
        assertEquals("hello", ((TextView) chat.findViewById(R.id.tv_text_reply)).getText().toString());
        send(chat, "yes");
        DocumentSnapshot reply = stored(me, them, "yes");
        assertEquals("Bob", reply.get("replyName"));
        assertEquals("hello", reply.get("replyText"));
        assertEquals("0", reply.get("replyType"));
        assertEquals(View.GONE, chat.findViewById(R.id.llReply).getVisibility());
    }
}
