/*
 * Backs a contact list that either gathers group members or opens a one-to-one chat. A row tap
 * strips the stored number to letters and digits and keys on its last ten characters. In group
 * mode the contact is marked and reported. Otherwise a chain of Firestore callbacks runs:
 * searchUser finds the registered user, openThread looks for an existing thread by a shared
 * two-uid key, and createThread writes a new one when none is found. These steps share the
 * progressDialog and recipientProfile fields, so each relies on the one before having set them.
 */
package com.app.papplite.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Activity.ActivityChat;
import com.app.papplite.Model.ContactModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.api.ContactSelectionListener;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists contacts. In group mode a tap adds the contact to selectedContacts and calls
 * listener.onContactSelected. Otherwise a tap looks the person up and opens or starts a
 * one-to-one chat.
 * The chat launch casts context to Activity and finishes it, so context must be an Activity.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder>{

    /**
     * Starts as an immutable empty list; the constructor and setContacts replace it, and click
     * handlers index into whichever list is current at tap time.
     */
    List<ContactModel> contacts = Collections.emptyList();
    /**
     * Contacts picked in group mode; it outlives setContacts, which uses it to mark the matching
     * entries of a new list again.
     */
    List<ContactModel> selectedContacts = new ArrayList<>();
    FirebaseFirestore firestore;
    /**
     * Own profile, decoded from the JSON stored under the SocialProfile preference key; its uid
     * builds thread keys and its last ten digits drive the self checks.
     */
    Profile myProfile;
    /**
     * Set by searchUser from the first matching user document and read by openThread and
     * createThread in the callbacks that follow.
     */
    Profile recipientProfile;
    Context context;
    Activity activity;
    /**
     * One dialog shared by the search, lookup and create steps: each show stores the returned
     * dialog here so a hide call in a later callback closes it.
     */
    ProgressDialog progressDialog;
    boolean isGroup;
    private ContactSelectionListener listener;
    /**
     * Most recent contact added in group mode, read back through getLastSelected; null before any
     * selection.
     */
    private ContactModel lastSelected = null;

    public ContactAdapter(List<ContactModel> contacts, Context context, Activity activity,Boolean isGroup, ContactSelectionListener listener) {
        this.contacts = contacts;
        this.context = context;
        this.activity = activity;
        this.isGroup  = isGroup;
        firestore = FirebaseFirestore.getInstance();
        myProfile = new Gson().fromJson(PrefManager.getString(context,PrefKeys.SocialProfile.toString()),Profile.class);
        this.listener = listener;
    }

    @Override
    public ContactAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent,
                                                    int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    /**
     * Inflates a contact row.
     */
    public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contact_recycler_item, parent, false);
        return new ContactViewHolder(view);
    }



    @Override
    public void onBindViewHolder(final ContactViewHolder holder,
                                 final int pos) {
        bindContactViewHolder(holder,pos);
    }


    /**
     * Writes a new thread for both users in one batch and opens the chat.
     */
    private void createThread(String threadId) {
        // Each side's thread is built with the other person's profile: the copy stored under my
        // uid gets recipientProfile and the copy under the recipient's uid gets myProfile.
        // threadId is the combined-uid key built in openThread.
        final ThreadModel sentThreadModel = new ThreadModel(threadId,CommonUtils.getCurrentUtcTimestamp(),"",null,"0",false,"","",recipientProfile);
        final ThreadModel receivedThreadModel = new ThreadModel(threadId,CommonUtils.getCurrentUtcTimestamp(),"",null,"0",false,"","",myProfile);
        // A Firestore batch commits both writes together or neither, so one user never ends up
        // with a thread the other lacks.
        WriteBatch batch = firestore.batch();
        // Kept in a final variable because the callback passes ref.getId() to the chat as thread_id.
        final DocumentReference ref = firestore.collection("Allthreads").document(myProfile.getUid())
                .collection("threads").document();
        batch.set(ref,sentThreadModel);
        // document() with no id generates a fresh id for each copy, so the two users' thread
        // documents have different ids.
        batch.set(firestore.collection("Allthreads").document(recipientProfile.getUid())
                .collection("threads").document(),receivedThreadModel);

        batch
                .commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed commit is reported by the failure listener below.
                if (!task.isSuccessful())
                    return;
                // Closes the dialog that openThread opened and left showing when it chose to
                // create a thread.
                CommonUtils.hideProgressDialog(progressDialog);
                Intent i = new Intent(context, ActivityChat.class);
                i.putExtra("thread_model", new Gson().toJson(sentThreadModel));
                // Passed as the string "true" here, where openThread passes "false" for a thread
                // that already existed.
                i.putExtra("is_initiate_now", "true");
                i.putExtra("isForGroup", false);
                i.putExtra("thread_id", ref.getId());
                context.startActivity(i);
                ((Activity) context).finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                Toast.makeText(context, "Problem occured while initializing chat. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Looks up a registered user by the last ten digits of the number; offers an invite otherwise.
     */
    private void searchUser(String number, final String fullNumber){
        // Shows the dialog for the search; it is hidden as soon as the query completes, and
        // openThread shows it again for its own step.
        progressDialog = CommonUtils.showProgressDialog(context,progressDialog);
        firestore.collection("users").whereEqualTo("lastTenDigit", number)
                .get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(Task<QuerySnapshot> task) {
                        CommonUtils.hideProgressDialog(progressDialog);
                        if (task.isSuccessful()) {
                            // The query key is only the last ten digits, so numbers that differ
                            // only in a country prefix match the same user; the first match is
                            // the one chatted with.
                            if (task.getResult().getDocuments().size() > 0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    // Stores the first user document as recipientProfile before
                                    // openThread reads it.
                                    recipientProfile = document.toObject(Profile.class);
                                    openThread();
                                    break;
                                }
                            } else {
                                // The invite goes to fullNumber, the full cleaned number, not to
                                // the ten-digit key.
                                DialogUtils.showConfirmDialog(context,"Alert",context.getResources().getString(R.string.app_not_installed),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                CommonUtils.openSmsComposer(context,fullNumber,context.getResources().getString(R.string.share_content_family));
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        });
                            }

                        } else {
                            // A failed query only shows the error; no chat is opened and no invite
                            // is offered.
                            Toast.makeText(context, "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }



    /**
     * Holds the contact name view.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_cname);

        }
    }

    /**
     * Opens the existing thread with the recipient, or creates one if none exists.
     */
    private void openThread(){
        progressDialog = CommonUtils.showProgressDialog(context,progressDialog);
        // Both users share one key: the greater uid comes first
        final String combinedUid;
        // Example: for uids "b7" and "a3", "b7" compares greater, giving "b7|$|a3" whichever of
        // the two starts, so both sides look up the same key.
        if(myProfile.getUid().compareTo(recipientProfile.getUid()) > 0){
            combinedUid = myProfile.getUid()+"|$|"+recipientProfile.getUid();
        } else {
            combinedUid = recipientProfile.getUid()+"|$|"+myProfile.getUid();
        }

        // Searches only the current user's own thread collection, for a document whose combineUid
        // equals the key.
        firestore.collection("Allthreads").document(myProfile.getUid())
                .collection("threads").whereEqualTo("combineUid",combinedUid)
                .get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    if (task.getResult().getDocuments().size() > 0) {
                        // The dialog is closed before the chat starts; finish then closes the
                        // contact screen, which is why context must be an Activity.
                        CommonUtils.hideProgressDialog(progressDialog);
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            try{
                                ThreadModel model = document.toObject(ThreadModel.class);
                                Intent i = new Intent(context, ActivityChat.class);
                                i.putExtra("thread_model", new Gson().toJson(model));
                                i.putExtra("is_initiate_now", "false");
                                i.putExtra("isForGroup", false);
                                // Fills the same thread_id extra that createThread fills from
                                // ref.getId().
                                i.putExtra("thread_id", document.getId());
                                context.startActivity(i);
                                ((Activity) context).finish();
                            }catch (Exception e){
                                // Any failure while mapping the document or starting the chat ends
                                // up here as a toast, and the contact screen stays open.
                                Toast.makeText(context, "Problem occured while initiate chat. Please try again", Toast.LENGTH_LONG).show();
                            }

                        }

                    } else{
                        // No existing thread: the dialog stays up, and createThread closes it when
                        // its batch finishes or fails.
                        createThread(combinedUid);
                    }

                } else {
                    CommonUtils.hideProgressDialog(progressDialog);
                    Toast.makeText(context, "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView never reuses a holder made for one
        // position at another.
        return position;
    }

    /**
     * Binds the name and a click handler that captures position; the handler reads contacts at
     * that position only when tapped.
     */
    public void bindContactViewHolder(final ContactViewHolder holder, final int position){
        holder.nameView.setText(contacts.get(position).getName());
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: "+91 98765-43210" becomes "919876543210"; being longer than ten, it is
                // cut to "9876543210". Numbers of ten characters or fewer are used whole.
                String num = contacts.get(position).getNumber().replaceAll("[^a-zA-Z0-9]","");
                String lastTenDigit;
                if(num.length() > 10){
                    lastTenDigit = num.substring(num.length() - 10);
                } else{
                    lastTenDigit = num;
                }

                if(isGroup){

                    // Compared case-insensitively with my own last ten digits, so the user cannot
                    // add themselves to the group.
                    if (!lastTenDigit.equalsIgnoreCase(myProfile.getLastTenDigit())) {
                        // contains relies on ContactModel's equals, so duplicates are judged by
                        // that and not by number.
                        if(!selectedContacts.contains(contacts.get(position))){
                            contacts.get(position).setSelected(true);
                            selectedContacts.add(contacts.get(position));
                            // Set before onContactSelected so getLastSelected returns this
                            // contact during the callback.
                            lastSelected = contacts.get(position);
                            listener.onContactSelected();
                        } else{
                            Toast.makeText(context, "This contact already added", Toast.LENGTH_SHORT).show();
                        }
                    } else {

                        Toast.makeText(context, "You are already added in the group", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    if (!lastTenDigit.equalsIgnoreCase(myProfile.getLastTenDigit())) {
                        // The first argument is the ten-character query key; the second is the
                        // full cleaned number, used for the SMS invite when no user matches.
                        searchUser(lastTenDigit,
                                contacts.get(position).getNumber().replaceAll("[^a-zA-Z0-9]",""));
                    } else {

                        Toast.makeText(context, "You cannot create thread with yourself", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Replaces the list. For each contact already in selectedContacts, it marks the first entry of
     * the new list whose raw stored number matches ignoring case, then redraws every row. Example:
     * if a selected number appears twice in the new list, only the first copy is marked.
     */
    public void setContacts(ArrayList<ContactModel> contacts){
        this.contacts = contacts;
        for(ContactModel m: selectedContacts){
            for(int i=0; i<this.contacts.size();i++){
                if(this.contacts.get(i).getNumber().equalsIgnoreCase(m.getNumber())){
                    this.contacts.get(i).setSelected(true);
                    break;
                }
            }
        }
       notifyDataSetChanged();
    }

    /**
     * Clears the flag on each contact whose name and number both match ignoring case and that is
     * still selected. Each such match also removes the passed model from selectedContacts. Matches
     * already unselected are left alone.
     */
    public void deselectContact(ContactModel model){
        for(ContactModel m: contacts){
            if(m.getName().equalsIgnoreCase(model.getName()) && m.getNumber().equalsIgnoreCase(model.getNumber())){
                if(m.isSelected()){
                    m.setSelected(false);
                    selectedContacts.remove(model);
                }
            }
        }
        notifyDataSetChanged();
    }


    public ContactModel getLastSelected() {
        return lastSelected;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list changes.
        return position;
    }
}
