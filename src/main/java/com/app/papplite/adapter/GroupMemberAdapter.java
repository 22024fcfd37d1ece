/*
 * Shows each group member's name and picture with a remove action, for a caller that owns the
 * member list. Binding loads the avatar with Picasso, and a tap on remove asks for confirmation
 * before passing the row's position to the listener.
 */
package com.app.papplite.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.api.MemberRemoveListener;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.DialogUtils;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists group members, each with a remove action. Removal is only confirmed here and handed to
 * MemberRemoveListener. This adapter never edits members itself.
 */
public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.MemberViewHolder>{

    /**
     * Replaced by the list passed to the constructor; rows read it by position, so the caller's
     * changes show after a refresh.
     */
    List<Profile> members = new ArrayList<>();
    FirebaseFirestore firestore;
    /**
     * Own profile decoded from the stored SocialProfile JSON; neither it nor firestore is read
     * elsewhere in this adapter.
     */
    Profile myProfile;
    Context context;
    MemberRemoveListener listener;

    public GroupMemberAdapter(List<Profile> members, Context context, MemberRemoveListener listener) {
        this.members = members;
        this.context = context;
        this.listener = listener;
        firestore = FirebaseFirestore.getInstance();
        myProfile = new Gson().fromJson(PrefManager.getString(context,PrefKeys.SocialProfile.toString()),Profile.class);
    }

    @Override
    public GroupMemberAdapter.MemberViewHolder onCreateViewHolder(ViewGroup parent,
                                                                     int viewType) {
        return createMemberViewHolder(parent, viewType);
    }

    /**
     * Inflates a group member row.
     */
    public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_recycler, parent, false);
        return new MemberViewHolder(view);
    }



    @Override
    public void onBindViewHolder(final MemberViewHolder holder,
                                 final int pos) {
        bindMemberViewHolder(holder,pos);
    }



    /**
     * Holds the views of a group member row.
     */
    public class MemberViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView removeView;
        private ImageView avatarView;
        public MemberViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            removeView = itemView.findViewById(R.id.tv_remove);
            avatarView = itemView.findViewById(R.id.iv_dp);

        }
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    public void bindMemberViewHolder(final MemberViewHolder holder, final int position){
        holder.nameView.setText(members.get(position).getName());
        // An empty image string means no picture: a reused row drops any earlier member's one.
        if(!members.get(position).getImage().equalsIgnoreCase("")){
            // fit and centerCrop scale the picture to the view's size; a failed load shows
            // error_image instead.
            Picasso.with(context)
                    .load(members.get(position).getImage())
                    .fit()
                    .centerCrop()
                    .error(R.drawable.error_image)
                    .into(holder.avatarView);
        } else {
            // Cancels any pending load into this reused view, so a late earlier image cannot
            // replace the default picture.
            Picasso.with(context).cancelRequest(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.img_default_pic);
        }

        holder.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The message names the member at the position captured when the row was bound.
                DialogUtils.showConfirmDialog(context, "Member Delete", "Are you sure you want to remove "+members.get(position).getName()+" from group ?",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Only the bound position is reported; the listener decides what
                                // removal does. The negative handler is empty.
                                listener.onMemberRemoved(position);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        });
            }
        });
    }


}
