/*
 * Edits a group's name and picture and writes them to the group record and to every member's copy
 * of the thread. The screen receives the thread as JSON, this user's thread id, and the members'
 * thread ids indexed like the group's member list. Save checks the name and then takes one of two
 * paths: it uploads a newly picked image to Firebase Storage and waits for its download URL, or it
 * goes straight to one Firestore batch. The fields imageUri, uploadRef and threadModel carry state
 * between these asynchronous steps. When the batch commits, the new name and image are returned to
 * the caller and the screen closes.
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

import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

public class GroupUpdateActivity extends AppCompatActivity {

    CircleImageView profileImage;
    TextInputLayout nameLayout;
    EditText nameInput;

    //firebase
    FirebaseFirestore firestore;
    /**
     * storageRef is the Storage root; uploadRef keeps the upload's location so the later
     * download-URL call asks for the same object.
     */
    private StorageReference storageRef , uploadRef;

    FloatingActionButton submitButton;
    TextView saveText;

    /**
     * Set from the download URL once an upload has finished.
     */
    String imageUrl ="";
    ProgressDialog progressDialog;
    /**
     * Content URI of the picture chosen in the picker; a non-null value means a new image is
     * waiting to be uploaded, and it counts as a change.
     */
    private Uri imageUri = null;
    Bitmap bitmap = null;

    Profile currentProfile;

    /**
     * Request code that tags the image picker's result.
     */
    final int imagePickRequest = 2;

    ThreadModel threadModel = null;
    /**
     * Thread ids of the group members, where entry i belongs to member i of the group list.
     */
    ArrayList<String> threadIds = null;
    String myThreadId;

    /**
     * Rejects a name that is empty after trimming and shows an error on the input layout; a valid
     * name clears any earlier error.
     */
    private boolean validateName() {
        if (nameInput.getText().toString().trim().length() == 0) {
            nameLayout.setError("Please enter group name");
            return false;
        } else {
            nameLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * True when the trimmed name differs from the stored group name or any image has been picked;
     * picking the same picture again still counts as a change.
     */
    private boolean hasChanges(){
        return (!nameInput.getText().toString().trim().equals(threadModel.getGroupObject().getGroupName())
                || imageUri != null);
    }

    /**
     * Stores the picked file under images/, named with a random UUID followed by the current UTC
     * timestamp. It then fetches the file's download URL, puts it into the model, and only then
     * calls saveThread. A failure at either step hides the dialog and shows a toast without
     * writing to Firestore.
     */
    private void uploadImage(){
        if(imageUri!=null){
            uploadRef = storageRef.child("images/"+ UUID.randomUUID().toString()+
                    CommonUtils.getCurrentUtcTimestamp());
            uploadRef.putFile(imageUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                            uploadRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                                @Override
                                public void onSuccess(Uri uri) {
                                    imageUrl = uri.toString();
                                    threadModel.getGroupObject().setGroupImage(imageUrl);
                                    saveThread();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception exception) {
                                    CommonUtils.hideProgressDialog(progressDialog);
                                    Toast.makeText(GroupUpdateActivity.this.getApplicationContext(), "Problem occured while uploading group image", Toast.LENGTH_LONG).show();
                                }
                            });

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    CommonUtils.hideProgressDialog(progressDialog);
                    Toast.makeText(GroupUpdateActivity.this.getApplicationContext(), "Problem occured while uploading group image", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Sets groupName and groupImage inside groupObject through dotted field paths, so the other
     * fields of each thread document stay as they are. Firestore's update fails on a missing
     * document, and that fails the whole batch.
     */
    private void saveThread(){
        WriteBatch batch = firestore.batch();

        //for mine
        batch.update(firestore.collection("Allthreads").document(currentProfile.getUid()).collection("threads").document(myThreadId),
                "groupObject.groupName",threadModel.getGroupObject().getGroupName(),
                "groupObject.groupImage",threadModel.getGroupObject().getGroupImage());

        // for group users
        int i = 0;
        // i counts every member, the current user included, so threadIds.get(i) is the id at that
        // member's position; the current user's own thread is written above using myThreadId.
        for(Profile profile : threadModel.getGroupObject().getGroupMembers()){
            if(!profile.getUid().equalsIgnoreCase(currentProfile.getUid())){
                batch.update(firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document(threadIds.get(i)),
                        "groupObject.groupName",threadModel.getGroupObject().getGroupName(),
                        "groupObject.groupImage",threadModel.getGroupObject().getGroupImage());
            }
            ++i;
        }

        //for group
        batch.update(firestore.collection("AllGroups").document(threadModel.getGroupID()),
                "groupName",threadModel.getGroupObject().getGroupName(),
                "groupImage",threadModel.getGroupObject().getGroupImage());

        batch.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CommonUtils.hideProgressDialog(progressDialog);

                // The settings screen reads these two extras back as the group's new name and
                // image.
                Intent intent = new Intent();
                intent.putExtra("name",threadModel.getGroupObject().getGroupName());
                intent.putExtra("image",threadModel.getGroupObject().getGroupImage());
                setResult(RESULT_OK, intent);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                // Back to the stored name and image, so another save sees the edit as a change.
                threadModel = new Gson().fromJson(getIntent().getStringExtra("thread_model"), ThreadModel.class);
                Toast.makeText(GroupUpdateActivity.this.getApplicationContext(), "Problem occured while updating group info. Please try again", Toast.LENGTH_LONG).show();
            }
        });

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == imagePickRequest && resultCode == RESULT_OK) {

            if (data != null && data.getData() != null) {
                imageUri = data.getData();
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    profileImage.setImageBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the create-group layout, hiding its floating submit button and showing the Save
        // text instead.
        setContentView(R.layout.activity_group_create);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        nameInput = findViewById(R.id.et_name);
        profileImage = findViewById(R.id.dp_image);
        nameLayout = findViewById(R.id.input_layout_name);
        submitButton = findViewById(R.id.submit_btn);
        submitButton.setVisibility(View.GONE);
        saveText = findViewById(R.id.tv_save);
        saveText.setVisibility(View.VISIBLE);

        firestore = FirebaseFirestore.getInstance();
        storageRef = FirebaseStorage.getInstance().getReference();

        CommonUtils.setupAdLinks(null,GroupUpdateActivity.this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Update Group");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Gson gson = new Gson();
        currentProfile = gson.fromJson(PrefManager.getString(this.getApplication(), PrefKeys.SocialProfile.toString()),Profile.class);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            threadModel = new Gson().fromJson(extras.getString("thread_model"),ThreadModel.class);
            threadIds = extras.getStringArrayList("thread_list_id");
            myThreadId = extras.getString("my_thread_id");

            // Prefills the current name; saving it unchanged with no picked image just closes the
            // screen.
            nameInput.setText(threadModel.getGroupObject().getGroupName());
            if(threadModel.getGroupObject().getGroupImage().trim().length()!=0){
                Picasso.with(this)
                        .load(threadModel.getGroupObject().getGroupImage())
                        .fit()
                        .centerCrop()
                        .error(R.drawable.error_image)
                        .placeholder(R.drawable.img_default_pic)
                        .into(profileImage);
            }
        }



        // Opens a chooser for any image content; the pick comes back to onActivityResult under
        // imagePickRequest.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = new AlphaAnimation(0.3f, 1f);
                myFadeInAnimation.setDuration(700);
                v.startAnimation(myFadeInAnimation);
                {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                            imagePickRequest);
                }

            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validateName()){
                    if(hasChanges()){
                        progressDialog = CommonUtils.showProgressDialog(GroupUpdateActivity.this,progressDialog);
                        // The trimmed name goes into the model before either path, because
                        // saveThread and the upload callback both read it from there.
                        threadModel.getGroupObject().setGroupName(nameInput.getText().toString().trim());
                        if(imageUri!=null){
                            uploadImage(); // uploads the image, then saves the thread
                        }else{
                            saveThread(); // no new image, save the thread directly
                        }
                    }else{
                        // Nothing to save, so the screen closes without setting a result.
                        finish();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
