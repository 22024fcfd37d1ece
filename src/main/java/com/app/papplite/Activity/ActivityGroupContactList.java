/*
 * Lets the user pick phone contacts and match them to registered users, either to create a group
 * or to add members to an existing group thread. Contacts are read once permission is granted,
 * shown in a searchable list, and mirrored into a selected strip through the
 * ContactSelectionListener callbacks. On submit each selected number is looked up in turn by its
 * last ten digits, and the flow goes on only when every contact maps to a profile. Create mode
 * hands the profiles to GroupCreateActivity; update mode writes all member changes in one
 * Firestore batch.
 */
package com.app.papplite.Activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.ContactModel;
import com.app.papplite.Model.GroupModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.Model.ThreadUpdateInfoModel;
import com.app.papplite.R;
import com.app.papplite.adapter.ContactAdapter;
import com.app.papplite.adapter.SelectedContactAdapter;
import com.app.papplite.api.ContactSelectionListener;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class ActivityGroupContactList extends AppCompatActivity implements ContactSelectionListener {

    RecyclerView contactRecyclerView;
    ImageView searchIcon;
    TextView groupTitleView;
    FloatingActionButton submitButton;
    InputMethodManager inputMethodManager;
    EditText searchEditText;
    RecyclerView selectedRecyclerView;
    ContactAdapter contactAdapter;
    SelectedContactAdapter selectedAdapter;
    FirebaseFirestore firestore;
    /**
     * Unfiltered contact list for the current mode; filterContacts always filters from it, so it
     * must keep every contact.
     */
    ArrayList<ContactModel> allContacts = new ArrayList<>();
    /**
     * Cursors for the two sequential async chains: threadIndex walks the new profiles in
     * deleteGroupThreads and contactIndex walks selectedContacts in lookupNextContact.
     */
    int threadIndex = 0, contactIndex = 0;
    /**
     * Profiles found so far by the lookup chain, in selectedContacts order; cleared at the start
     * of each submit.
     */
    ArrayList<Profile> selectedProfiles = new ArrayList<>();
    List<ContactModel> selectedContacts = new ArrayList<>();
    /**
     * Set when a contact has no matching user, which stops the lookup chain from moving on to the
     * next contact.
     */
    boolean alertShown;
    /**
     * Mode from the "comming_from" extra: "update" adds members to groupThread, "chat" shows the
     * create-group row and hides submit, and any other value creates a group.
     */
    String comingFrom = "";
    Profile currentProfile;
    ProgressDialog progressDialog;
    /**
     * Set only in update mode from the extras: the current user's own thread id, the other
     * members' thread ids in member-list order, and the group thread being edited.
     */
    String myThreadId = null;
    ArrayList<String> threadListIds = null;
    ThreadModel groupThread = null;
    /**
     * One batch shared by saveGroupUpdate, deleteGroupThreads and addMembersToGroup; created in
     * saveGroupUpdate and committed once at the end.
     */
    WriteBatch batch;


    // Phone contacts whose last ten digits match none of the given profiles
    private ArrayList<ContactModel> getContactsExcludingProfiles(ArrayList<Profile> profiles) {
        ArrayList<ContactModel> contactList = new ArrayList<>();
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            // Keeps only letters and digits, then the last ten characters, so "+91 98765-43210"
            // becomes "919876543210" and then "9876543210"; numbers of ten characters or fewer are
            // compared whole.
            String cleanNumber = phoneNumber.replaceAll("[^a-zA-Z0-9]", "");
            String lastTenDigits = cleanNumber;
            if (lastTenDigits.length() > 10) {
                lastTenDigits = lastTenDigits.substring(lastTenDigits.length() - 10);
            }
            boolean isValid = true;
            // A contact is dropped if any profile's last ten digits match, ignoring case, so
            // people already in the group are not offered again.
            for (Profile profile : profiles) {
                if (profile.getLastTenDigit().equalsIgnoreCase(lastTenDigits))
                    isValid = false;
            }
            if (isValid) {
                // The model keeps the number as the phonebook gave it, not the cleaned form;
                // duplicates are judged by ContactModel's equals.
                ContactModel contactModel = new ContactModel(name, phoneNumber);
                if (!contactList.contains(contactModel))
                    contactList.add(contactModel);
            }
        }
        phones.close();
        return contactList;
    }

    /**
     * Case-insensitive substring match on the name; an empty filter matches every contact, which
     * is how closing the search restores the full list.
     */
    private void filterContacts(String filterText) {
        ArrayList<ContactModel> filteredList = new ArrayList<>();
        for (ContactModel contactModel : allContacts) {
            String name = contactModel.getName().toLowerCase();
            if (name.contains(filterText.toLowerCase())) {
                filteredList.add(contactModel);
            }
        }
        contactAdapter.setContacts(filteredList);
    }

    /**
     * Same phonebook read as getContactsExcludingProfiles but without excluding any number; used
     * in create and chat modes.
     */
    private ArrayList<ContactModel> getAllContacts() {
        ArrayList<ContactModel> contactList = new ArrayList<>();
        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            ContactModel contactModel = new ContactModel(name, phoneNumber);
            if (!contactList.contains(contactModel))
                contactList.add(contactModel);
        }
        phones.close();
        return contactList;
    }

    @Override
    public void onContactSelected() {
        // Mirrors a tap in the main list into the selected strip, making the strip visible on the
        // first selection.
        ContactModel lastSelected = contactAdapter.getLastSelected();
        if (lastSelected != null) {
            if (selectedRecyclerView.getVisibility() == View.GONE)
                selectedRecyclerView.setVisibility(View.VISIBLE);
            selectedAdapter.addContact(lastSelected);
        }
    }

    @Override
    public void onContactRemoved() {
        // Unticks the removed contact in the main list and hides the strip once nothing is left
        // selected.
        ContactModel lastRemoved = selectedAdapter.getLastRemoved();
        if (lastRemoved != null)
            contactAdapter.deselectContact(lastRemoved);
        if (selectedAdapter.getSelectedContacts().size() == 0)
            selectedRecyclerView.setVisibility(View.GONE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        searchIcon = findViewById(R.id.img_search);
        searchEditText = findViewById(R.id.et_search);
        contactRecyclerView = findViewById(R.id.recyclerview_list);
        groupTitleView = findViewById(R.id.tv_cgroup);
        submitButton = findViewById(R.id.submit_btn);
        groupTitleView.setVisibility(View.GONE);
        submitButton.setVisibility(View.VISIBLE);
        selectedRecyclerView = findViewById(R.id.recyclerview_selected_list);

        // Current user's profile, stored as JSON in preferences; its uid locates this user's own
        // threads in update mode.
        currentProfile = new Gson().fromJson(PrefManager.getString(this, PrefKeys.SocialProfile.toString()), Profile.class);

        setSupportActionBar(toolbar);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        firestore = FirebaseFirestore.getInstance();

        CommonUtils.setupAdLinks(null, this);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            comingFrom = bundle.getString("comming_from");

            // Update mode reads the group thread, the members' thread ids and this user's thread
            // id; saveGroupUpdate needs all three.
            if (comingFrom.equalsIgnoreCase("update")) {
                groupThread = new Gson().fromJson(bundle.getString("thread_model"), ThreadModel.class);
                threadListIds = getIntent().getExtras().getStringArrayList("thread_list_id");
                myThreadId = bundle.getString("my_thread_id");
                submitButton.setIcon(R.drawable.ic_done);
            }

            if (getSupportActionBar() != null) {

                if (comingFrom.equalsIgnoreCase("update"))
                    getSupportActionBar().setTitle("Add Members");
                else if (comingFrom.equalsIgnoreCase("chat"))
                    getSupportActionBar().setTitle("New Chat");
                else
                    getSupportActionBar().setTitle("Create Group");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // Chat mode: a tap on a contact starts a one-to-one chat, and the "Create Group" row opens
        // this list again in its group mode.
        if (comingFrom.equalsIgnoreCase("chat")) {
            groupTitleView.setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);
        }
        groupTitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts this screen in group mode and finishes the chat picker, so back does
                // not return to it.
                startActivity(new Intent(ActivityGroupContactList.this, ActivityGroupContactList.class).putExtra("comming_from", "group"));
                finish();
            }
        });

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchIcon.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                filterContacts(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the adapter's current selection into the field that lookupNextContact
                // reads.
                selectedContacts = selectedAdapter.getSelectedContacts();
                if (selectedContacts.size() == 0)
                    Toast.makeText(getApplicationContext(), "Please select at least one contact", Toast.LENGTH_SHORT).show();
                else
                    startMemberLookup(selectedContacts);
            }
        });

        // On API 23 and above contacts are read only after Dexter reports both permissions
        // granted, so the adapter may first be built around the empty initial list; below 23 they
        // are read at once.
        if (Build.VERSION.SDK_INT >= 23) {

            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                if (comingFrom.equalsIgnoreCase("update"))
                                    allContacts = getContactsExcludingProfiles(groupThread.getGroupObject().getGroupMembers());
                                else
                                    allContacts = getAllContacts();
                                // A grant that arrives after the adapter was built hands it the list.
                                if (contactAdapter != null)
                                    contactAdapter.setContacts(allContacts);
                            } else {
                                Toast.makeText(getApplicationContext(), "Permission not granted", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Goes straight on to the system prompt without showing a rationale.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (comingFrom.equalsIgnoreCase("update")) {
                allContacts = getContactsExcludingProfiles(groupThread.getGroupObject().getGroupMembers());
            } else {
                allContacts = getAllContacts();
            }
        }

        // The flag passed to the adapter is false only in chat mode.
        contactAdapter = new ContactAdapter(allContacts, this, this, !comingFrom.equalsIgnoreCase("chat"), this);
        contactRecyclerView.setHasFixedSize(true);
        contactRecyclerView.setAdapter(contactAdapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        contactRecyclerView.setLayoutManager(linearLayoutManager);

        // The selected strip is given selectedContacts and reports removals back through this
        // activity.
        selectedAdapter = new SelectedContactAdapter(selectedContacts, this, this, this);
        selectedRecyclerView.setHasFixedSize(true);
        selectedRecyclerView.setAdapter(selectedAdapter);

        LinearLayoutManager selectedLayoutManager = new LinearLayoutManager(this);
        selectedLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectedRecyclerView.setLayoutManager(selectedLayoutManager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home first closes an open search, hiding the keyboard and showing the full list
                // again; it finishes the activity only when search is already closed.
                if (searchEditText.getVisibility() == View.VISIBLE) {
                    searchEditText.setVisibility(View.GONE);
                    searchIcon.setVisibility(View.VISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                    filterContacts("");
                } else {
                    finish();
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }


    private void startMemberLookup(List<ContactModel> selectedContacts) {
        // Resets the chain state, so a second submit after an invite alert starts again from the
        // first contact.
        contactIndex = 0;
        selectedProfiles.clear();
        progressDialog = CommonUtils.showProgressDialog(this, progressDialog);
        lookupNextContact();
    }

    private void saveGroupUpdate(final ArrayList<Profile> newProfiles) {
        progressDialog = CommonUtils.showProgressDialog(this, progressDialog);
        batch = firestore.batch();
        final ArrayList<Profile> updatedMembers = new ArrayList<>();
        final ArrayList<Profile> oldMembers = new ArrayList<>();
        // Example: a group of 3 plus 2 new profiles gives 5 updated members; a copy of that list
        // goes into the GroupModel written to every existing thread.
        updatedMembers.addAll(groupThread.getGroupObject().getGroupMembers());
        for (Profile profile : newProfiles) {
            updatedMembers.add(profile);
        }
        GroupModel groupModel = new GroupModel();
        groupModel.setGroupName(groupThread.getGroupObject().getGroupName());
        groupModel.setGroupImage(groupThread.getGroupObject().getGroupImage());
        groupModel.setDateTime(groupThread.getGroupObject().getDateTime());
        groupModel.setGroupAdminID(groupThread.getGroupObject().getGroupAdminID());
        ArrayList<Profile> groupMembers = new ArrayList<>();
        groupMembers.addAll(updatedMembers);
        groupModel.setGroupMembers(groupMembers);

        ThreadUpdateInfoModel groupUpdateThreadModel = new ThreadUpdateInfoModel();
        groupUpdateThreadModel.setGroupObject(groupModel);

        DocumentReference ownerThreadDocRef = firestore.collection("Allthreads").document(currentProfile.getUid()).collection("threads").document(myThreadId);
        // Merge writes only the group object into each existing thread, leaving the rest of those
        // documents as they were.
        batch.set(ownerThreadDocRef, groupUpdateThreadModel, SetOptions.merge());

        int currentIndex = 0;
        // threadListIds is read by the member's position in the member list, the current user
        // included, so it must be in that same order; the current user's thread is written above
        // through myThreadId.
        for (Profile profile : groupThread.getGroupObject().getGroupMembers()) {
            if (!profile.getUid().equalsIgnoreCase(currentProfile.getUid())) {
                DocumentReference memInfoDoc = firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document(threadListIds.get(currentIndex));
                batch.set(memInfoDoc, groupUpdateThreadModel, SetOptions.merge());
            }
            currentIndex++;
        }

        for (Profile profile : groupThread.getGroupObject().getGroupMembers())
            oldMembers.add(profile);

        // groupThread gets the new member list and unseen flag before the new members' threads are
        // written, so each new thread is a full copy of the updated group; oldMembers lets the
        // list be restored if the commit fails.
        groupThread.getGroupObject().setGroupMembers(updatedMembers);
        groupThread.setIsLastMsgSeen(false);

        ArrayList<String> threadList = new ArrayList<>();

        for (Profile profile : newProfiles) {
            // document() with no argument makes a new random id; the ids are collected in
            // newProfiles order and returned to the caller.
            DocumentReference newThreadDoc = firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document();
            String newThreadId = newThreadDoc.getId();
            threadList.add(newThreadId);
            batch.set(newThreadDoc, groupThread);
        }
        threadIndex = 0;
        deleteGroupThreads(newProfiles, oldMembers, threadList);
    }

    // Adds deletes of any existing threads of this group for each new member, then commits
    private void deleteGroupThreads(final ArrayList<Profile> newProfiles, final ArrayList<Profile> oldMembers, final ArrayList<String> threadList) {
        // Queries each new member's threads for this groupID one member at a time, recursing until
        // threadIndex reaches newProfiles.size(). The new thread documents are still only in the
        // uncommitted batch, so this query cannot find them. newProfiles is not empty here, since
        // the lookup passes one profile per selected contact.
        firestore.collection("Allthreads").document(newProfiles.get(threadIndex).getUid()).collection("threads").whereEqualTo("groupID", groupThread.getGroupID()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // A failed query just adds no deletes for that member, and the chain still moves
                // on.
                if (task.isSuccessful()) {
                    if (task.getResult().getDocuments().size() > 0) {
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            try {
                                batch.delete(document.getReference());
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                threadIndex++;
                if (threadIndex == newProfiles.size())
                    addMembersToGroup(oldMembers, threadList);
                else
                    deleteGroupThreads(newProfiles, oldMembers, threadList);
            }
        });
    }

    private void addMembersToGroup(final ArrayList<Profile> oldMembers, final ArrayList<String> threadList) {
        // On success the updated thread as JSON and the new thread ids go back to the caller with
        // RESULT_OK; on failure the in-memory member list is restored and the activity stays open.
        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CommonUtils.hideProgressDialog(progressDialog);
                Intent intent = new Intent();
                intent.putExtra("my_thread", new Gson().toJson(groupThread));
                intent.putStringArrayListExtra("new_thread_ids", threadList);
                setResult(RESULT_OK, intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                groupThread.getGroupObject().setGroupMembers(oldMembers);
                Toast.makeText(getApplicationContext(), "Problem occured while add members. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    // Looks up the selected contacts one at a time by their last ten digits;
    // stops and offers an invite when a contact is not a registered user
    private void lookupNextContact() {
        alertShown = false;
        // Same last-ten-digit normalisation as getContactsExcludingProfiles, so contact and
        // profile numbers compare alike.
        final String number = selectedContacts.get(contactIndex).getNumber().replaceAll("[^a-zA-Z0-9]", "");
        String lastTenDigit = number;
        if (lastTenDigit.length() > 10)
            lastTenDigit = lastTenDigit.substring(lastTenDigit.length() - 10);
        firestore.collection("users").whereEqualTo("lastTenDigit", lastTenDigit).get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(Task<QuerySnapshot> task) {
                // contactIndex is advanced first, so inside this callback the contact just looked
                // up sits at contactIndex - 1.
                contactIndex++;
                if (task.isSuccessful()) {
                    if (task.getResult().getDocuments().size() > 0) {
                        // One profile per contact: the first user with these digits.
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Profile profile = document.toObject(Profile.class);
                            selectedProfiles.add(profile);
                            break;
                        }
                    } else {
                        // No user has these digits: the chain stops here and offers an SMS invite;
                        // the user must submit again to retry the whole selection.
                        CommonUtils.hideProgressDialog(progressDialog);
                        alertShown = true;
                        DialogUtils.showConfirmDialog(ActivityGroupContactList.this,
                                "Alert",
                                selectedContacts.get(contactIndex - 1).getName() + " does not have PMessenger app installed on their phone. " +
                                        "Would you like to invite them to use PMessenger App?",
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CommonUtils.openSmsComposer(ActivityGroupContactList.this,
                                                selectedContacts.get(contactIndex - 1).getNumber().replaceAll("[^a-zA-Z0-9]", ""),
                                                getResources().getString(R.string.share_content_family));
                                    }
                                },
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                    }
                                });
                    }
                } else {
                    // A failed query adds no profile but lets the chain continue; the size check
                    // below then keeps the flow from going on.
                    Toast.makeText(getApplicationContext(), "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                }
                // Goes on only when every selected contact produced a profile. The limit is 15: a
                // 12-member group plus 4 new profiles makes 16 and is refused, and creating a
                // group refuses more than 15 selected.
                if (contactIndex == selectedContacts.size()) {
                    CommonUtils.hideProgressDialog(progressDialog);
                    if (selectedProfiles.size() == selectedContacts.size()) {
                        if (comingFrom.equalsIgnoreCase("update")) {
                            if (selectedProfiles.size() + groupThread.getGroupObject().getGroupMembers().size() <= 15)
                                saveGroupUpdate(selectedProfiles);
                            else
                                Toast.makeText(getApplicationContext(), "You cannot add more than 15 members in a group", Toast.LENGTH_LONG).show();
                        } else {
                            if (selectedProfiles.size() <= 15) {
                                Intent intent = new Intent(ActivityGroupContactList.this, GroupCreateActivity.class);
                                intent.putExtra("selectProfileList", selectedProfiles);
                                startActivity(intent);
                                finish();
                            } else
                                Toast.makeText(getApplicationContext(), "You cannot add more than 15 members in a group", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // After an invite alert the chain is not resumed.
                    if (!alertShown)
                        lookupNextContact();
                }
            }
        });
    }

}
