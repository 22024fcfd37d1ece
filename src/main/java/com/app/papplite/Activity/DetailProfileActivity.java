/*
 * Lets the user edit the profile cached in preferences: name, picture and one of three roles.
 * onCreate reads the cached Profile from JSON, fills the views through populateFields and wires
 * the switches so that checking one clears the other two. Save validates the name, shows a
 * progress dialog, then either uploads the picked image first (uploadImage calls saveProfile once
 * the download URL arrives) or calls saveProfile directly. saveProfile writes to the users
 * collection only when something differs, re-caches the written profile and finishes with
 * RESULT_OK, and each outcome of the save flow hides the dialog.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.UUID;

public class DetailProfileActivity extends AppCompatActivity {

    CircleImageView profileImage;
    EditText nameEdit;

    TextView saveButton;
    FirebaseFirestore firestore;
    ProgressDialog progressDialog;
    TextInputLayout nameInputLayout;
    Profile profile;
    TextView phoneText;
    Switch professionalSwitch;
    Switch patientSwitch;
    Switch familySwitch;
    /**
     * Filled with the storage download URL after an upload; saveProfile overwrites it with the
     * cached image when no new file was picked, so the empty default only survives for an
     * unchanged profile, which is never written.
     */
    String imageUrl = "";
    /**
     * Request code that onActivityResult checks to recognise the picker's answer.
     */
    final int REQUEST_PICK_IMAGE = 2;
    Bitmap selectedBitmap;
    /**
     * Non-null once a picture has been picked; it decides both whether Save uploads first and
     * whether saveProfile counts the image as changed.
     */
    private Uri imageUri = null;
    /**
     * Kept as a field so the upload's success callback can ask the same reference for its download
     * URL.
     */
    private StorageReference imageRef;
    private StorageReference storageRef;


    /**
     * Copies the cached profile into the views. It runs before onCreate attaches the switch
     * listeners, so it clears the other switches itself. If several role flags are set in the
     * cache, the last check wins: family member beats patient and patient beats professional. With
     * no flag set, the switches keep their initial state.
     */
    private void populateFields() {

        nameEdit.setText(profile.getName());
        // A blank image string skips Picasso and leaves the layout's picture in place.
        if (profile.getImage().trim().length() != 0) {
            Picasso.with(this).load(profile.getImage()).fit().centerCrop().error(R.drawable.error_image).placeholder(R.drawable.img_default_pic).into(profileImage);
        }
        phoneText.setText(profile.getPhoneNumber());
        if (profile.getIsMedicalProfessional()) {
            professionalSwitch.setChecked(true);
            patientSwitch.setChecked(false);
            familySwitch.setChecked(false);
        }

        if (profile.getIsPatient()) {
            patientSwitch.setChecked(true);
            professionalSwitch.setChecked(false);
            familySwitch.setChecked(false);

        }

        if (profile.getIsPatientFamilyMemeber()) {
            familySwitch.setChecked(true);
            professionalSwitch.setChecked(false);
            patientSwitch.setChecked(false);
        }


    }

    /**
     * Accepts any name with at least one non-blank character. On failure it shows the error on the
     * input layout, and on success it disables the error, so a corrected name removes the old
     * message.
     */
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
     * Two chained async steps: putFile stores the picked image under a fresh name in images/, then
     * getDownloadUrl turns it into a URL kept in imageUrl before saveProfile runs. A failure in
     * either step hides the progress dialog and shows the exception text, and saveProfile is not
     * called. The UUID plus timestamp gives each upload a new path, so an earlier picture is not
     * overwritten.
     */
    private void uploadImage() {
        if (imageUri != null) {
            imageRef = storageRef.child("images/" + UUID.randomUUID().toString() + CommonUtils.getCurrentUtcTimestamp());
            imageRef.putFile(imageUri)
                    .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            Toast.makeText(getApplicationContext(), "Image Uploaded", Toast.LENGTH_LONG).show();
                            imageRef.getDownloadUrl()
                                    .addOnSuccessListener(new OnSuccessListener<Uri>() {
                                        @Override
                                        public void onSuccess(Uri downloadUrl) {
                                            imageUrl = downloadUrl.toString();
                                            saveProfile();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception exception) {
                                            CommonUtils.hideProgressDialog(progressDialog);
                                            Toast.makeText(getApplicationContext(), "Problem occured while uploading profile pic : " + exception.getMessage(), Toast.LENGTH_LONG).show();
                                        }
                                    });
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            CommonUtils.hideProgressDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), "Problem occured while uploading profile pic : " + exception.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Builds the profile to store from the edited name as typed (untrimmed), imageUrl, the role
     * flags and the remaining cached fields. The name comparison trims and ignores case, so
     * changing only letter case, e.g. "abc" to "ABC", counts as unchanged and nothing is written.
     * When nothing changed it finishes without setting a result, so the caller gets the default
     * cancelled result.
     */
    private void saveProfile() {

        // Only write to Firestore when the name, image or role changed
        boolean isChanged;
        if (profile.getName().trim().equalsIgnoreCase(nameEdit.getText().toString().trim()) && imageUri == null
                && profile.getIsMedicalProfessional() == professionalSwitch.isChecked()
                && profile.getIsPatient() == patientSwitch.isChecked()
                && profile.getIsPatientFamilyMemeber() == familySwitch.isChecked()) {
            isChanged = false;
        } else {
            // Without a new picture the cached image URL is carried over, so a name-only edit does
            // not blank the picture.
            if (imageUri == null) {
                imageUrl = profile.getImage();
            }
            isChanged = true;
            // The role flags are copied into the cached object first because the constructor below
            // reads them back from profile.
            profile.setIsMedicalProfessional(professionalSwitch.isChecked());
            profile.setIsPatient(patientSwitch.isChecked());
            profile.setIsPatientFamilyMemeber(familySwitch.isChecked());
        }

        final Profile updatedProfile = new Profile(nameEdit.getText().toString(), profile.getPhoneNumber(), imageUrl, profile.getUid(), profile.getFcmDeviceToken(),
                profile.getIsMedicalProfessional(), profile.getIsPatient(), profile.getIsPatientFamilyMemeber(), "1", profile.getLastTenDigit(), profile.getDateTime());
        if (isChanged) {
            // merge() keeps fields of the stored document that updatedProfile does not set,
            // instead of replacing the whole document.
            firestore.collection("users").document(profile.getUid())
                    .set(updatedProfile, SetOptions.merge())
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            CommonUtils.hideProgressDialog(progressDialog);
                            Gson gson = new Gson();
                            String profileJson = gson.toJson(updatedProfile);
                            // Replaces the cached JSON under SocialProfile, so a later onCreate
                            // here or in GroupCreateActivity reads the new values.
                            PrefManager.putString(profileJson, PrefKeys.SocialProfile.toString(), DetailProfileActivity.this.getApplicationContext());
                            Toast.makeText(DetailProfileActivity.this.getApplicationContext(), "Profile updated successfully.", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent();
                            // The flag is the string "true", not a boolean, so the caller must
                            // read it with getStringExtra.
                            intent.putExtra("isProfileUpdate", "true");
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                    }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // On failure the screen stays open with the edits intact, so the user can
                    // press Save again.
                    CommonUtils.hideProgressDialog(progressDialog);
                    Toast.makeText(DetailProfileActivity.this.getApplicationContext(), "Problem occured while updating. Please try again", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            CommonUtils.hideProgressDialog(progressDialog);
            finish();
        }


    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick keeps any earlier imageUri. imageUri is set before decoding, so a
        // failed preview still leaves the file queued for upload.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                imageUri = data.getData();
                try {
                    selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    profileImage.setImageBitmap(selectedBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Profile");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        CommonUtils.setupAdLinks(null, this);
        nameEdit = findViewById(R.id.et_name);
        profileImage = findViewById(R.id.dp_image);
        saveButton = findViewById(R.id.tv_save);
        phoneText = findViewById(R.id.tv_phone);
        nameInputLayout = findViewById(R.id.input_layout_name);
        professionalSwitch = findViewById(R.id.swtch_professional);
        patientSwitch = findViewById(R.id.swtch_patient);
        familySwitch = findViewById(R.id.swtch_patient_family);

        Gson gson = new Gson();
        // The profile comes from the cached preference JSON, not from Firestore. It must be read
        // before populateFields and before any save touches profile.
        String profileJson = PrefManager.getString(this, PrefKeys.SocialProfile.toString());
        profile = gson.fromJson(profileJson, Profile.class);
        firestore = FirebaseFirestore.getInstance();
        // Root reference from which uploadImage builds child paths.
        storageRef = FirebaseStorage.getInstance().getReference();

        populateFields();


        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fade from 0.3 to 1.0 alpha over 700 ms is only click feedback; the picker
                // opens at once.
                Animation buttonClick = new AlphaAnimation(0.3F, 1.0F);
                buttonClick.setDuration(700);
                view.startAnimation(buttonClick);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);


            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateName()) {
                    // The dialog is shown before either async path starts, and each of their
                    // outcomes hides it.
                    progressDialog = CommonUtils.showProgressDialog(DetailProfileActivity.this, progressDialog);
                    // With a picked image the upload must finish first, so that saveProfile finds
                    // the new URL in imageUrl.
                    if (imageUri != null) {
                        uploadImage();
                    } else {
                        saveProfile();
                    }


                }
            }
        });

        // Checking one role switch clears the other two, keeping at most one checked. Clearing
        // fires the other listeners with false, and they then do nothing, so there is no loop.
        // Unchecking a switch checks no other, so all three can end up off.
        professionalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    patientSwitch.setChecked(false);
                    familySwitch.setChecked(false);
                }
            }
        });

        patientSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    professionalSwitch.setChecked(false);
                    familySwitch.setChecked(false);
                }
            }
        });

        familySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.isChecked()) {
                    professionalSwitch.setChecked(false);
                    patientSwitch.setChecked(false);
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up leaves without saving and without setting a result.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
