/*
 * Shows a chat's messages in a RecyclerView and draws each one in either the "mine" card or the
 * "others" card by comparing its sender id with the uid of the profile saved in preferences. A row
 * can show text or an image, a quoted reply, a priority colour, the sender name and a local time.
 * A long press opens an options dialog whose copy, priority and reply actions either change the
 * message list in place or report the position to the MessageOptionListener. The list is the
 * caller's own object, so priority changes made here are visible to the caller.
 */
package com.app.papplite.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.MessageModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.api.MessageOptionListener;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

public class MessageAdapter  extends RecyclerView.Adapter {
    List<MessageModel> messages = Collections.emptyList();
    Context context;
    Activity activity;
    boolean showSenderName;
    /**
     * Profile stored under PrefKeys.SocialProfile, parsed once in the constructor; its uid decides
     * which side each message is drawn on.
     */
    Profile profile;
    /**
     * Receives the position of a message whose priority is toggled or that is chosen for a reply.
     */
    MessageOptionListener listener;

    public MessageAdapter(List<MessageModel> messages, Context context, Activity activity, MessageOptionListener listener, Boolean showSenderName) {
        this.messages = messages;
        this.context = context;
        this.activity = activity;
        this.showSenderName = showSenderName;
        this.listener = listener;
        profile = new Gson().fromJson(PrefManager.getString(context, PrefKeys.SocialProfile.toString()),Profile.class);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * The view type is the position itself, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessageViewHolder((MessageViewHolder) holder,position);
    }



    /**
     * Fills one row, reading every field straight from messages.get(position) each time it is
     * needed. A null sender id, message type or profile throws, and the catch below absorbs the
     * exception.
     */
    public void bindMessageViewHolder(final MessageViewHolder holder, int position) {
        try {
            // The comparison ignores case, so ids that differ only in letter case count as the
            // same sender.
            if (messages.get(position).getSendUid().equalsIgnoreCase(profile.getUid())) {
                holder.mineCard.setVisibility(View.VISIBLE);
                holder.othersCard.setVisibility(View.GONE);

                // Message type "1" means getMessage() holds an image URL, which Picasso loads with
                // an error placeholder; any other type is shown as text.
                if(messages.get(position).getMessageType().equalsIgnoreCase("1")){
                    holder.mineImage.setVisibility(View.VISIBLE);
                    holder.mineText.setVisibility(View.GONE);
                    Picasso.with(context).load(messages.get(position).getMessage()).error(R.drawable.error_image).into(holder.mineImage);
                }else {
                    holder.mineText.setText(messages.get(position).getMessage());
                    // A priority of "1" draws the text in the priority colour and any other value
                    // draws it in black; a null priority leaves the colour the view already had.
                    if (messages.get(position).getPriority()!=null) {
                        if (messages.get(position).getPriority().equalsIgnoreCase("1")) {
                            holder.mineText.setTextColor(context.getResources().getColor(R.color.colorPriority));
                        }else {
                            holder.mineText.setTextColor(context.getResources().getColor(R.color.black));
                        }
                    }
                }
                // The quoted reply is shown only when reply name, text and type are all non-null
                // and non-blank after trimming; for example, a reply name of "  " hides it.
                if (messages.get(position).getReplyName()!=null && messages.get(position).getReplyText()!=null && messages.get(position).getReplyType()!=null) {
                    if (messages.get(position).getReplyName().trim().length()==0 || messages.get(position).getReplyText().trim().length()==0 || messages.get(position).getReplyType().trim().length()==0) {
                        holder.replyMineLayout.setVisibility(View.GONE);
                    }else {
                        holder.replyMineLayout.setVisibility(View.VISIBLE);
                        holder.replyMineName.setText(messages.get(position).getReplyName());
                        // Reply type "0" shows the reply text; any other type treats the reply
                        // text as an image URL.
                        if (messages.get(position).getReplyType().equalsIgnoreCase("0")) {
                            holder.replyMineText.setVisibility(View.VISIBLE);
                            holder.mineReplyImage.setVisibility(View.GONE);
                            holder.replyMineText.setText(messages.get(position).getReplyText());
                        }else {
                            holder.replyMineText.setVisibility(View.GONE);
                            holder.mineReplyImage.setVisibility(View.VISIBLE);
                            Picasso.with(context).load(messages.get(position).getReplyText()).error(R.drawable.error_image).into(holder.mineReplyImage);
                        }
                    }
                }else {
                    holder.replyMineLayout.setVisibility(View.GONE);
                }
                if (showSenderName) {
                    holder.mineName.setVisibility(View.VISIBLE);
                    holder.mineName.setText(messages.get(position).getSenderName());
                }
                // The stored date-time is converted from UTC to local time for display.
                holder.mineDate.setText(CommonUtils.convertUtcToLocal(messages.get(position).getDateTime()));
            } else {
                // The others branch mirrors the mine branch, using the others views.
                holder.mineCard.setVisibility(View.GONE);
                holder.othersCard.setVisibility(View.VISIBLE);
                if(messages.get(position).getMessageType().equalsIgnoreCase("1")){
                    holder.othersImage.setVisibility(View.VISIBLE);
                    holder.othersText.setVisibility(View.GONE);
                    Picasso.with(context).load(messages.get(position).getMessage()).error(R.drawable.error_image).into(holder.othersImage);
                }else {
                    holder.othersText.setText(messages.get(position).getMessage());
                    if (messages.get(position).getPriority()!=null) {
                        if (messages.get(position).getPriority().equalsIgnoreCase("1")) {
                            holder.othersText.setTextColor(context.getResources().getColor(R.color.colorPriority));
                        }else {
                            holder.othersText.setTextColor(context.getResources().getColor(R.color.black));
                        }
                    }
                }
                if (messages.get(position).getReplyName()!=null && messages.get(position).getReplyText()!=null && messages.get(position).getReplyType()!=null) {
                    if (messages.get(position).getReplyName().trim().length()==0 || messages.get(position).getReplyText().trim().length()==0 || messages.get(position).getReplyType().trim().length()==0) {
                        holder.replyOtherLayout.setVisibility(View.GONE);
                    }else {
                        holder.replyOtherLayout.setVisibility(View.VISIBLE);
                        holder.replyOtherName.setText(messages.get(position).getReplyName());
                        if (messages.get(position).getReplyType().equalsIgnoreCase("0")) {
                            holder.replyOtherText.setVisibility(View.VISIBLE);
                            holder.othersReplyImage.setVisibility(View.GONE);
                            holder.replyOtherText.setText(messages.get(position).getReplyText());
                        }else {
                            holder.replyOtherText.setVisibility(View.GONE);
                            holder.othersReplyImage.setVisibility(View.VISIBLE);
                            Picasso.with(context).load(messages.get(position).getReplyText()).error(R.drawable.error_image).into(holder.othersReplyImage);
                        }
                    }
                }else {
                    holder.replyOtherLayout.setVisibility(View.GONE);
                }
                if (showSenderName) {
                    holder.othersName.setVisibility(View.VISIBLE);
                    holder.othersName.setText(messages.get(position).getSenderName());
                }
                holder.othersDate.setText(CommonUtils.convertUtcToLocal(messages.get(position).getDateTime()));
            }

        } catch (Exception e) {

        }

        // The handlers capture position, so they act on whatever message sits at that index when
        // they run.
        holder.baseLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The row stays highlighted until one of the dialog actions resets it to
                // transparent.
                holder.baseLayout.setBackgroundColor(context.getResources().getColor(R.color.selectColor));
                String priorityLabel = "Add Priority";
                // A null priority throws here and falls back to "Add Priority"; only "1" offers
                // removal.
                try{
                    if (messages.get(position).getPriority().equalsIgnoreCase("1")) {
                        priorityLabel = "Remove Priority";
                    }
                }catch (Exception e){
                    priorityLabel = "Add Priority";
                }
                // Three listeners are passed, in this order: copy, priority toggle, reply.
                DialogUtils.showMessageOptionsDialog(context,holder.baseLayout,priorityLabel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.baseLayout.setBackgroundColor(Color.TRANSPARENT);
                        // Only text messages (type "0") are copied; for other types nothing is
                        // copied and no toast is shown.
                        if (messages.get(position).getMessageType().equalsIgnoreCase("0")) {
                            ClipboardManager clipboard = (ClipboardManager) context
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                clipboard.setText(messages.get(position).getMessage());
                            }
                            Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.baseLayout.setBackgroundColor(Color.TRANSPARENT);
                        if (!messages.get(position).getMessageType().equalsIgnoreCase("0")) {
                            Toast.makeText(context, "Only text message can prioritize", Toast.LENGTH_SHORT).show();
                        }else {
                            // The listener learns of the toggle, by position only, before the
                            // local flip happens. The flip maps "1" to "0", and null or any other
                            // value to "1"; for example, "0" becomes "1".
                            listener.onPriorityToggled(position);
                            String prio = "1";
                            if (messages.get(position).getPriority()!=null) {
                                if (messages.get(position).getPriority().equalsIgnoreCase("1")) {
                                    prio = "0";
                                }
                            }
                            messages.get(position).setPriority(prio);
                            // The whole list is redrawn so the new text colour shows.
                            notifyDataSetChanged();
                        }
                    }
                },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.baseLayout.setBackgroundColor(Color.TRANSPARENT);
                                // Reply handling is left to the listener, which gets only the
                                // position.
                                listener.onReplySelected(position);
                            }
                        });
                // Returning false leaves the long click unconsumed by this handler.
                return false;
            }
        });
    }

    /**
     * Every row uses the same layout whatever viewType is; the holder carries both the mine and
     * the others views.
     */
    public MessageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_recycler_item, parent, false);
        return new MessageViewHolder(view);
    }

    /**
     * Holds the views of both sides of a row; binding shows one card and hides the other.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout baseLayout;
        private TextView othersText, othersDate,mineText,mineDate;
        private TextView othersName,mineName;
        private CardView mineCard,othersCard;
        private ImageView othersImage,othersReplyImage,mineImage,mineReplyImage;
        private LinearLayout replyOtherLayout,replyMineLayout;
        private TextView replyMineName,replyMineText,replyOtherName,replyOtherText;

        public MessageViewHolder(View v) {

            super(v);
            othersText = v.findViewById(R.id.tv_text_others);
            othersDate = v.findViewById(R.id.tv_date_others);
            mineText = v.findViewById(R.id.tv_txt_mine);
            mineDate = v.findViewById(R.id.tv_date_mine);
            othersName = v.findViewById(R.id.tv_name_other);
            mineName = v.findViewById(R.id.tv_name_mine);
            mineCard = v.findViewById(R.id.cview_mine);
            othersCard = v.findViewById(R.id.cview_others);
            othersImage = v.findViewById(R.id.img_others);
            othersReplyImage = v.findViewById(R.id.img_reply_others);
            mineImage = v.findViewById(R.id.img_mine);
            mineReplyImage = v.findViewById(R.id.img_reply_mine);
            baseLayout = v.findViewById(R.id.layout_base);
            replyOtherLayout = v.findViewById(R.id.llReplyOther);
            replyMineLayout = v.findViewById(R.id.llReplyMine);
            replyMineName = v.findViewById(R.id.tv_name_reply_mine);
            replyMineText = v.findViewById(R.id.tv_text_reply_mine);
            replyOtherName = v.findViewById(R.id.tv_name_reply_other);
            replyOtherText = v.findViewById(R.id.tv_text_reply_others);

        }

    }




}
