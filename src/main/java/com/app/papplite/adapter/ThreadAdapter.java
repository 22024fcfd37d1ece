/*
 * Lists chat threads in a RecyclerView, with each row showing a group or sender name, an avatar,
 * the last message, a date and an unread dot. threads and threadIds are parallel lists, and the id
 * at a position is the Firestore document id of the thread at that position. Tapping a row marks
 * an unseen thread as seen under Allthreads/{uid}/threads in Firestore, then opens ActivityChat
 * for a result with the thread passed as JSON. setThreads swaps both lists together, and
 * refreshThreads redraws after the caller has changed them.
 */
package com.app.papplite.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.AppConstants;
import com.app.papplite.util.CommonUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThreadAdapter extends RecyclerView.Adapter {


    List<ThreadModel> threads = Collections.emptyList();
    List<String> threadIds = Collections.emptyList();
    int requestCode = 131;
    Context context;
    Activity activity;
    Profile profile;
    FirebaseFirestore firestore;
    /**
     * profile is parsed from the preference stored under PrefKeys.SocialProfile; its uid picks the
     * user's own thread collection in markThreadSeen.
     */
    public ThreadAdapter(List<ThreadModel> threads, Context context, Activity activity, List<String> threadIds) {
        this.threads = threads;
        this.threadIds = threadIds;
        this.context = context;
        this.activity = activity;
        firestore = FirebaseFirestore.getInstance();
        profile = new Gson().fromJson(PrefManager.getString(context, PrefKeys.SocialProfile.toString()), Profile.class);
    }


    @Override
    public int getItemCount() {
        return threads.size();
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public int getItemViewType(int position) {
        // The view type equals the position, so holders are only reused for the same position.
        return position;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindThreadViewHolder((ThreadViewHolder) holder,position);
    }



    /**
     * All row data is read from threads.get(position). A null field, such as the group flag or an
     * image URL, throws, and the catch shows a toast and leaves the row partly filled.
     */
    public void bindThreadViewHolder(final ThreadViewHolder holder, final int position) {
        try{
            holder.lastMessageText.setText(threads.get(position).getLastMessage());
            holder.seenDate.setText(CommonUtils.formatDateForDisplay(threads.get(position).getDateTime()));
            // A group flag of "1" takes the name and avatar from the group object; otherwise they
            // come from the sender object. An empty image URL shows the default picture, also on a
            // row reused from another thread.
            Picasso.with(context).cancelRequest(holder.avatarImage);
            holder.avatarImage.setImageResource(R.drawable.img_default_pic);
            if (threads.get(position).getIsGroupThread().equalsIgnoreCase("1")) {
                holder.nameText.setText(threads.get(position).getGroupObject().getGroupName());
                if (!threads.get(position).getGroupObject().getGroupImage().equalsIgnoreCase("")) {
                    Picasso.with(context).load(threads.get(position).getGroupObject().getGroupImage()).error(R.drawable.error_image).fit().centerCrop().into(holder.avatarImage);
                }
            }else {
                holder.nameText.setText(threads.get(position).getSnederObject().getName());
                if (!threads.get(position).getSnederObject().getImage().equalsIgnoreCase("")) {
                    Picasso.with(context).load(threads.get(position).getSnederObject().getImage()).fit().centerCrop().error(R.drawable.error_image).into(holder.avatarImage);
                }
            }
            // The dot is visible only while getIsLastMsgSeen reports the last message as unseen.
            if (threads.get(position).getIsLastMsgSeen()) {
                holder.unreadDot.setVisibility(View.GONE);
            } else {
                holder.unreadDot.setVisibility(View.VISIBLE);
            }
            holder.baseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For an unseen thread the dot is hidden at once, without waiting for the
                    // Firestore write to finish.
                    if (!threads.get(position).getIsLastMsgSeen()) {
                        holder.unreadDot.setVisibility(View.GONE);
                        markThreadSeen(threadIds.get(position));
                    }
                    Intent chatIntent = new Intent(context, ActivityChat.class);
                    // "is_initiate_now" is passed as the string "false", while "isForGroup" is a
                    // boolean derived from the "1" group flag.
                    chatIntent.putExtra("thread_model", new Gson().toJson(threads.get(position)));
                    chatIntent.putExtra("is_initiate_now","false");
                    chatIntent.putExtra("isForGroup",threads.get(position).getIsGroupThread().equalsIgnoreCase("1"));
                    chatIntent.putExtra("thread_id",threadIds.get(position));
                    // Started for a result, which comes back under AppConstants.openThreadCode.
                    activity.startActivityForResult(chatIntent, AppConstants.openThreadCode);
                }
            });
        }catch (Exception e){
            // Shown for any exception while binding, so a faulty thread shows the toast each time
            // its row is bound.
            Toast.makeText(context, "Unable to fetch chat list data.", Toast.LENGTH_SHORT).show();
        }
    }

    /** redraws the rows after the shared thread list changed */
    public void refreshThreads() {
        notifyDataSetChanged();
    }

    /** syncing data and setting to adapter */
    public void setThreads(ArrayList<ThreadModel> list, List<String> ids) {
        // ids replaces threadIds and must be aligned with the new list, index for index.
        this.threads = list;
        this.threadIds = ids;
        // notifyDataSetChanged rebinds every visible row from the new lists.
        notifyDataSetChanged();
    }

    public ThreadViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // viewType is ignored; every row uses chat_recycler_item.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_recycler_item, parent, false);
        return new ThreadViewHolder(view);
    }

    public class ThreadViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout baseLayout;
        private TextView lastMessageText,seenDate,nameText;
        private CircleImageView avatarImage;
        private LinearLayout unreadDot;

        public ThreadViewHolder(View v) {

            super(v);
            lastMessageText = v.findViewById(R.id.tv_last_msg);
            baseLayout = v.findViewById(R.id.base_layout);
            seenDate = v.findViewById(R.id.tv_seen_date);
            nameText = v.findViewById(R.id.tv_name);
            avatarImage = v.findViewById(R.id.dp_image);
            unreadDot = v.findViewById(R.id.layout_unread_dot);

        }

    }

    /** marks the thread's last message as seen in Firestore */
    private void markThreadSeen(String threadId) {
        // update changes only the isLastMsgSeen field of the existing document, and Firestore
        // fails the update if that document does not exist. Both outcomes are only logged.
        firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document(threadId).update("isLastMsgSeen",true).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("ContentValues", "DocumentSnapshot successfully updated!");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.w("ContentValues", "Error updating document", e);
            }
        });
    }

}
