/*
 * Creates a group chat from a member list passed in the launching intent. The user names the group
 * and may pick a picture. Submit validates the name, shows a progress dialog and either uploads
 * the picture first (uploadImage, then createGroup with its download URL) or calls createGroup
 * with an empty URL. createGroup adds the group to AllGroups, then createGroupThread writes one
 * thread per member in a batch using the new group's ID before opening ActivityChat and finishing.
 * A failure at any step hides the dialog and shows a message, leaving the screen open for another
 * try.
 */
package com.app.papplite.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.GroupModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class GroupCreateActivity extends AppCompatActivity {
    TextInputLayout nameInputLayout;
    EditText nameEdit;

    ProgressDialog progressDialog;
    FirebaseFirestore firestore;
    /**
     * Profiles from the selectProfileList extra; createGroup appends the current user to this same
     * list.
     */
    ArrayList<Profile> groupMembers;
    Profile currentProfile;
    FloatingActionButton submitButton;

    CircleImageView groupImage;
    /**
     * Set from the download URL after an upload; the same value is passed straight to createGroup.
     */
    String imageUrl = "";
    private Uri imageUri = null;
    final int REQUEST_PICK_IMAGE = 2;
    Bitmap groupBitmap = null;
    /**
     * Starts null; uploadImage points it at the file being uploaded so its callbacks can fetch
     * that file's URL, while storage stays the root.
     */
    private StorageReference storageRef;
    TextView saveText;

    /**
     * Appends the current user to groupMembers in place, once, so the caller's selection need not
     * include them and a retry does not add them again. cloudUrl is "" when no image was chosen.
     */
    private void createGroup(String cloudUrl) {
        if (!groupMembers.contains(currentProfile))
            groupMembers.add(currentProfile);
        // The group gets the current UTC timestamp, the image URL, the member list, the typed name
        // untrimmed and the creator's uid.
        final GroupModel group = new GroupModel(CommonUtils.getCurrentUtcTimestamp(), cloudUrl, groupMembers, nameEdit.getText().toString(), currentProfile.getUid());

        // add() has Firestore generate the document ID, which becomes the threadId passed on
        // below.
        firestore.collection("AllGroups").add(group)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        // Threads are created only after the group is stored, so no thread refers
                        // to a group that failed to save.
                        createGroupThread(documentReference.getId(), group);

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                Toast.makeText(getApplicationContext(), "Problem occured while creating group. Please try again", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Gives each member a thread document under Allthreads/{uid}/threads that embeds the group and
     * its ID. The creator's document is written on its own because its generated ID goes to
     * ActivityChat as thread_id. Members whose uid matches the creator's, ignoring case, are
     * skipped, since createGroup already put the creator in the list. A Firestore batch commits
     * all documents or none. Example: the creator plus three picked members gives four writes.
     */
    private void createGroupThread(String threadId, GroupModel groupModel) {
        // One thread document per member, written in a single batch
        WriteBatch batch = firestore.batch();
        final ThreadModel threadModel = new ThreadModel("", CommonUtils.getCurrentUtcTimestamp(), threadId, groupModel, "1", false, "", "", null);
        final DocumentReference threadRef = firestore.collection("Allthreads").document(currentProfile.getUid()).collection("threads").document();
        batch.set(threadRef, threadModel);
        // A second model with the same values is shared by every member's document; only the
        // creator's copy is sent to the chat.
        final ThreadModel memberThreadModel = new ThreadModel("", CommonUtils.getCurrentUtcTimestamp(), threadId, groupModel, "1", false, "", "", null);
        for(Profile profile: groupModel.getGroupMembers())
        {
            if(!(profile.getUid().equalsIgnoreCase(currentProfile.getUid()))){
                DocumentReference memberThreadRef = firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document();
                batch.set(memberThreadRef, memberThreadModel);
            }
        }
        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed commit is reported by the failure listener below.
                if (!task.isSuccessful())
                    return;
                CommonUtils.hideProgressDialog(progressDialog);
                Intent i = new Intent(getApplicationContext(), ActivityChat.class);
                // The chat receives the creator's thread as JSON plus its document ID;
                // is_initiate_now is a string while isForGroup is a boolean, so each must be read
                // with the matching getter.
                i.putExtra("thread_model", new Gson().toJson(threadModel));
                i.putExtra("is_initiate_now", "true");
                i.putExtra("isForGroup", true);
                i.putExtra("thread_id", threadRef.getId());
                startActivity(i);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                Toast.makeText(getApplicationContext(), "Problem occured while initializing group chat. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean validateName() {
        boolean result;
        if (nameEdit.getText().toString().trim().length() != 0) {
            nameInputLayout.setErrorEnabled(false);
            result = true;
        } else {
            nameInputLayout.setError("Please enter name");
            result = false;
        }
        return result;
    }

    /**
     * Uploads the picked file to a fresh images/ path, then fetches its download URL and passes it
     * to createGroup. The path is built from the root in storage each time, so a retry does not
     * nest under the earlier file. Either failure hides the dialog and shows a message without
     * calling createGroup.
     */
    private void uploadImage() {
        if (imageUri != null) {
            storageRef = storage.child("images/" + UUID.randomUUID().toString() + CommonUtils.getCurrentUtcTimestamp());
            storageRef.putFile(imageUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            storageRef.getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri downloadUrl) {
                                            imageUrl = downloadUrl.toString();
                                            createGroup(imageUrl);
                                        }
                                    }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            CommonUtils.hideProgressDialog(progressDialog);
                                            Toast.makeText(getApplicationContext(), "Problem occured while uploading group image", Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    CommonUtils.hideProgressDialog(progressDialog);
                    Toast.makeText(getApplicationContext(), "Problem occured while uploading group image", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Root storage reference set in onCreate; uploadImage builds each file path from it.
     */
    private StorageReference storage;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or empty result leaves any earlier imageUri untouched.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
                try {
                    groupBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    groupImage.setImageBitmap(groupBitmap);
                } catch (IOException e) {
                    // A failed decode keeps the old preview, yet imageUri is already set, so
                    // Submit still uploads the picked file.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_create);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        nameEdit = findViewById(R.id.et_name);
        groupImage = findViewById(R.id.dp_image);

        nameInputLayout = findViewById(R.id.input_layout_name);
        submitButton = findViewById(R.id.submit_btn);
        saveText = findViewById(R.id.tv_save);

        firestore = FirebaseFirestore.getInstance();
        storage = FirebaseStorage.getInstance().getReference();
        CommonUtils.setupAdLinks(null, this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Create Group");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Gson gson = new Gson();
        // The current user comes from the cached SocialProfile JSON; createGroup needs it for the
        // member list and the creator uid.
        String currentProfileJson = PrefManager.getString(getApplication(), PrefKeys.SocialProfile.toString());
        currentProfile = gson.fromJson(currentProfileJson, Profile.class);
        // The member list is the serialized ArrayList that the caller put under selectProfileList.
        if (getIntent().getSerializableExtra("selectProfileList") != null) {
            groupMembers = (ArrayList<Profile>) getIntent().getSerializableExtra("selectProfileList");
        }

        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Animation buttonClick = new AlphaAnimation(0.3F, 1.0F);
                buttonClick.setDuration(700);
                view.startAnimation(buttonClick);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);


            }
        });


        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A blank name stops here with the field error, and nothing is sent.
                if (validateName()) {
                    progressDialog = CommonUtils.showProgressDialog(GroupCreateActivity.this, progressDialog);
                    if (imageUri != null) {
                        uploadImage();
                    } else {
                        createGroup("");
                    }


                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up leaves without creating the group.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
