/*
 * Holds the chosen group contacts as a row of letter avatars built from their names. addContact
 * appends and redraws. A tap removes the contact from the same list at the position it was bound
 * with. That list is both the display source and, through getSelectedContacts, the result the
 * caller reads.
 */
package com.app.papplite.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.papplite.Model.ContactModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.api.ContactSelectionListener;
import com.app.papplite.preferences.PrefManager;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the contacts chosen for a group. Tapping one removes it, records it as lastRemoved and
 * calls listener.onContactRemoved.
 */
public class SelectedContactAdapter extends RecyclerView.Adapter<SelectedContactAdapter.SelectedViewHolder>{

    /**
     * The constructor swaps in the caller's list object, so addContact and removals change the
     * caller's list too.
     */
    List<ContactModel> contacts = new ArrayList<>();
    FirebaseFirestore firestore;
    /**
     * Decoded from the stored SocialProfile JSON in the constructor; like firestore and activity,
     * it is not read by other members here.
     */
    Profile myProfile;
    Context context;
    Activity activity;
    private ContactSelectionListener listener;
    private ContactModel lastRemoved = null;
    /**
     * Rebuilt on every bind; only the drawable just set on a row matters.
     */
    private TextDrawable avatarDrawable;

    public SelectedContactAdapter(List<ContactModel> contacts, Context context, Activity activity, ContactSelectionListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.activity = activity;

        firestore = FirebaseFirestore.getInstance();
        myProfile = new Gson().fromJson(PrefManager.getString(context,PrefKeys.SocialProfile.toString()),Profile.class);
        this.listener = listener;
    }

    @Override
    public SelectedContactAdapter.SelectedViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        return createSelectedViewHolder(parent, viewType);
    }

    /**
     * Inflates a selected contact item.
     */
    public SelectedViewHolder createSelectedViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_selected_recycler_item, parent, false);
        return new SelectedViewHolder(view);
    }



    @Override
    public void onBindViewHolder(final SelectedViewHolder holder,
                                 final int pos) {
        bindSelectedViewHolder(holder,pos);
    }



    /**
     * Holds the views of a selected contact item.
     */
    public class SelectedViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout baseLayout;
        private TextView nameView;
        private ImageView avatarView;
        public SelectedViewHolder(View itemView) {
            super(itemView);
            baseLayout = itemView.findViewById(R.id.base_layout);
            nameView = itemView.findViewById(R.id.tv_name);
            avatarView = itemView.findViewById(R.id.img_dp);

        }
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so holders are never reused across positions.
        return position;
    }

    /**
     * Appends at the end and redraws all items; no duplicate check is made here.
     */
    public void addContact(ContactModel contact){
        contacts.add(contact);
        notifyDataSetChanged();
    }

    public void bindSelectedViewHolder(final SelectedViewHolder holder, final int position){
        // The avatar text is at most the name's first two characters: "ravi" gives "ra", shown
        // upper-cased as "RA", and "J" stays "J".
        holder.nameView.setText(contacts.get(position).getName());
        // Avatar made of the first two letters of the name
        avatarDrawable = TextDrawable.builder()
                .beginConfig()
                .withBorder(3)
                .bold()
                .textColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .toUpperCase()
                .endConfig()
                .buildRound(contacts.get(position).getName().substring(0,Math.min(2,contacts.get(position).getName().length())),context.getResources().getColor(R.color.white));
        holder.avatarView.setImageDrawable(avatarDrawable);
        holder.baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the removal and before onContactRemoved so getLastRemoved
                // returns it inside the callback.
                lastRemoved = contacts.get(position);
                // Removing shifts later items down; notifyDataSetChanged rebinds every row, so
                // each click handler captures its new position.
                contacts.remove(position);
                notifyDataSetChanged();
                listener.onContactRemoved();
            }
        });
    }

    /**
     * Returns the live list, not a copy, so the caller sees later taps and additions.
     */
    public List<ContactModel> getSelectedContacts(){
        return contacts;
    }


    @Override
    public long getItemId(int position) {
        // Position as id, so ids shift when an item is removed.
        return position;
    }

    /**
     * Null until an item has been tapped; afterwards the most recently removed contact.
     */
    public ContactModel getLastRemoved() {
        return lastRemoved;
    }
}
