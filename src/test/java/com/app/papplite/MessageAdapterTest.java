/*
 * Builds MessageAdapter rows by hand, outside any RecyclerView, to check text colour, reply
 * previews and sender names. bind() signs in Ann, makes one message from her and one from Bob, and
 * creates one holder per view type, so one index picks both the message and its layout. Tests then
 * change the shared msgs list in place and call rebind(), which runs onBindViewHolder again on the
 * same holders, so the adapter has to read message fields at bind time. IDS rows follow the holder
 * index, and its columns follow the which argument of view().
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.papplite.Model.MessageModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.adapter.MessageAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** MessageAdapter's display rules, on my row (0) and the other person's row (1). */
public class MessageAdapterTest extends AppTest {
    /** text, reply layout, reply text, reply image, sender name: mine, then others'. */
    private static final int[][] IDS = {
            {R.id.tv_txt_mine, R.id.llReplyMine, R.id.tv_text_reply_mine, R.id.img_reply_mine, R.id.tv_name_mine},
            {R.id.tv_text_others, R.id.llReplyOther, R.id.tv_text_reply_others, R.id.img_reply_others, R.id.tv_name_other}};

    private List<MessageModel> msgs;
    private MessageAdapter adapter;
    /**
     * Index 0 holds my row's holder and 1 the other person's, matching the IDS rows and the view
     * type passed at creation.
     */
    private final RecyclerView.ViewHolder[] rows = new RecyclerView.ViewHolder[2];

    private void bind(boolean group) {
        Profile me = signIn(user("Ann")), them = user("Bob");
        msgs = new ArrayList<>(Arrays.asList(new MessageModel("2020-01-01 10:00:00", "mine", "0", me.getUid(), "Ann"),
                new MessageModel("2020-01-01 10:01:00", "theirs", "0", them.getUid(), "Bob")));
        // The last argument turns on group mode; senderNamesOnlyInGroupChats calls bind twice to
        // test both settings.
        adapter = new MessageAdapter(msgs, app, null, null, group);
        // The row index is passed as the view type, so this assumes the adapter uses type 0 for my
        // message and 1 for theirs.
        for (int i = 0; i < 2; i++) rows[i] = adapter.onCreateViewHolder(new FrameLayout(app), i);
        rebind();
    }

    private void rebind() {
        for (int i = 0; i < 2; i++) adapter.onBindViewHolder(rows[i], i);
    }

    private View view(int row, int which) {
        return rows[row].itemView.findViewById(IDS[row][which]);
    }

    private int colour(int row) {
        return ((TextView) view(row, 0)).getCurrentTextColor();
    }

    @Test
    public void priorityColoursText() {
        bind(false);
        // Priority "1" and null both give colorPriority; only "0" gives black, so a missing
        // priority is treated like a set one.
        for (MessageModel m : msgs) m.setPriority("1");
        rebind();
        for (int r = 0; r < 2; r++) assertEquals(app.getColor(R.color.colorPriority), colour(r));
        for (MessageModel m : msgs) m.setPriority(null);
        rebind();
        for (int r = 0; r < 2; r++) assertEquals(app.getColor(R.color.colorPriority), colour(r));
        for (MessageModel m : msgs) m.setPriority("0");
        rebind();
        for (int r = 0; r < 2; r++) assertEquals(Color.BLACK, colour(r));
    }

    private void reply(String name, String text, String type) {
        for (MessageModel m : msgs) {
            m.setReplyName(name);
            m.setReplyText(text);
            m.setReplyType(type);
        }
        rebind();
    }

    @Test
    public void replyPreviewNeedsAllThreeFieldsAndShowsTextOrImage() {
        bind(false);
        // With name, text and type "0" all set, the reply box shows the text and hides the image.
        reply("Bob", "hello", "0");
        for (int r = 0; r < 2; r++) {
            assertEquals(View.VISIBLE, view(r, 1).getVisibility());
            assertEquals("hello", ((TextView) view(r, 2)).getText().toString());
            assertEquals(View.GONE, view(r, 3).getVisibility());
        }
        // Type "1" switches the preview to the image view and hides the text.
        reply("Bob", "file:/x.png", "1");
        for (int r = 0; r < 2; r++) {
            assertEquals(View.GONE, view(r, 2).getVisibility());
            assertEquals(View.VISIBLE, view(r, 3).getVisibility());
        }
        // A name of only a space hides the whole reply box, so a blank name counts as missing.
        reply(" ", "hello", "0");
        for (int r = 0; r < 2; r++) assertEquals(View.GONE, view(r, 1).getVisibility());
        // The box is made visible first so that the next step shows a null text hiding a box that
        // was showing.
        reply("Bob", "hello", "0");
        reply("Bob", null, "0");
        for (int r = 0; r < 2; r++) assertEquals(View.GONE, view(r, 1).getVisibility());
    }

    @Test
    public void senderNamesOnlyInGroupChats() {
        bind(true);
        for (int r = 0; r < 2; r++) {
            assertEquals(View.VISIBLE, view(r, 4).getVisibility());
            assertEquals(msgs.get(r).getSenderName(), ((TextView) view(r, 4)).getText().toString());
        }
        // Binding again without group mode hides the name view on both rows.
        bind(false);
        for (int r = 0; r < 2; r++) assertEquals(View.GONE, view(r, 4).getVisibility());
    }
}
