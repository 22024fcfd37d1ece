/*
 * Collects a display name and optional profile picture after phone sign-in, writes the user
 * document to the Firestore "users" collection, then opens the main screen. On creation it reads
 * the uid and phone number from the launching intent and looks up existing users that share the
 * same last ten phone digits. A match with a non-free organization code blocks the flow and sends
 * the user back to login; any other match pre-fills the form, and the terms dialog is then shown.
 * Submitting runs a chain of callbacks: optional image upload, download URL lookup, saveProfile,
 * then completeFreeRegistration, which caches the profile locally and opens MainActivity. One
 * shared progress dialog is shown on submit and hidden by whichever step ends the chain.
 */
package com.app.papplite.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.UUID;

public class InitialProfileActivity extends AppCompatActivity {
    /**
     * Root of Firebase Storage; uploaded pictures are placed under "images/".
     */
    private StorageReference storageRoot;
    FirebaseFirestore firestore;
    EditText nameField;
    CircleImageView profileImage;
    TextInputLayout nameLayout;
    FloatingActionButton submitButton;
    String uid, phoneNumber, lastTenDigits;
    ProgressDialog progressDialog;
    /**
     * Set by checkExistingAccounts from the query result. When non-null, saveProfile keeps that
     * user's phone, uid, token, last-ten-digit key and original timestamp instead of the intent
     * values.
     */
    Profile existingProfile = null;
    /**
     * Download URL of the uploaded picture. It stays empty for a new user who picked no picture;
     * for an existing user with no new picture it is replaced by the stored image URL.
     */
    String imageUrl = "";
    /**
     * Content URI from the image chooser; non-null means submit uploads the picture before saving.
     */
    private Uri imageUri = null;
    Dialog termsDialog;
    /**
     * True when a matching account belongs to an organization; while set, submit does nothing and
     * the terms dialog is not shown.
     */
    boolean businessAccountExists = false;
    Bitmap selectedBitmap = null;
    /**
     * Kept in a field so the upload success callback can ask the same reference for its download
     * URL.
     */
    private StorageReference imageRef;

    /**
     * Second write of the submit chain. It uses update, which needs the document to exist, so it
     * is called only from saveProfile's success callback. On success the profile is cached as JSON
     * in preferences with the login flag set, and MainActivity starts with NEW_TASK and CLEAR_TASK
     * so Back cannot return to the sign-up screens.
     */
    private void completeFreeRegistration(final Profile profile) {
        firestore.collection("users").document(profile.getUid()).update("organizationCode", organizationCode)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        CommonUtils.hideProgressDialog(progressDialog);
                        Gson gson = new Gson();
                        PrefManager.putString(gson.toJson(profile), PrefKeys.SocialProfile.toString(), getApplicationContext());
                        PrefManager.putBoolean(true, PrefKeys.islogin.toString(), getApplicationContext());
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(mainIntent);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CommonUtils.hideProgressDialog(progressDialog);
                        Toast.makeText(getApplicationContext(), "Problem occured while initializing. Please try again", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Returns true only if the name has a non-whitespace character; for example "  " trims to
     * length 0 and shows the error. A valid name disables the error so the layout drops its error
     * space.
     */
    private boolean validateName() {
        boolean valid = false;

        String name = nameField.getText().toString().trim();

        if (name.length() == 0) {
            nameLayout.setError("Please enter name");
        } else {
            nameLayout.setErrorEnabled(false);
            valid = true;
        }
        return valid;
    }

    /**
     * Matched in onActivityResult to recognise the result of the chooser launched from the profile
     * image.
     */
    final int REQUEST_PICK_IMAGE = 2;

    /**
     * Does nothing when no image was picked, so callers check imageUri first, as the submit
     * handler does; otherwise the progress dialog would never be hidden.
     */
    private void uploadProfileImage() {
        if (imageUri != null) {
            // The object name is a random UUID followed by the current UTC timestamp, so repeated
            // uploads, even by the same user, get distinct paths.
            imageRef = storageRoot.child("images/" + UUID.randomUUID().toString() + CommonUtils.getCurrentUtcTimestamp());
            UploadTask uploadTask = imageRef.putFile(imageUri);
            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Toast.makeText(getApplicationContext(), "Image Uploaded", Toast.LENGTH_LONG).show();
                    // The upload result carries no usable URL, so a second request fetches it; the
                    // profile is saved only once that URL is known.
                    imageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            imageUrl = uri.toString();
                            saveProfile();
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            CommonUtils.hideProgressDialog(progressDialog);
                            Toast.makeText(getApplicationContext(), "Problem occured while uploading profile pic", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    // On any upload failure the dialog is hidden and the chain stops, so no
                    // profile is written.
                    CommonUtils.hideProgressDialog(progressDialog);
                    Toast.makeText(getApplicationContext(), "Problem occured while uploading profile pic", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Written to the user document by completeFreeRegistration; checkExistingAccounts treats any
     * other stored value as a business account.
     */
    String organizationCode = "free";

    /**
     * Builds the Profile either from the form and intent values (new user) or from the existing
     * record, taking only the name and image from the form. It writes with SetOptions.merge, so
     * stored fields that Profile does not set are kept.
     */
    private void saveProfile() {
        final Profile profile;
        String timeStamp = CommonUtils.getCurrentUtcTimestamp();
        // A new user gets an empty device token, "1", and the current UTC time as its timestamp.
        if (existingProfile == null) {
            profile = new Profile(nameField.getText().toString(), phoneNumber, imageUrl, uid, "", false, false, false, "1", lastTenDigits, timeStamp);
        } else {
            // Whenever no new picture was picked, the stored image URL is reused, whether or not
            // the name changed. With a new picture, imageUrl already holds the fresh download URL.
            if (existingProfile.getName().trim().equalsIgnoreCase(nameField.getText().toString().trim()) && imageUri == null) {
                imageUrl = existingProfile.getImage();
            } else if (imageUri == null) {
                imageUrl = existingProfile.getImage();
            }
            // An existing user keeps the original phone, uid, token, last-ten-digit key and
            // timestamp. The second boolean is true here, where a new profile gets false.
            profile = new Profile(nameField.getText().toString(), existingProfile.getPhoneNumber(), imageUrl, existingProfile.getUid(),
                    existingProfile.getFcmDeviceToken(), false, true, false, "1",
                    existingProfile.getLastTenDigit(), existingProfile.getDateTime());
        }
        firestore.collection("users").document(profile.getUid()).set(profile, SetOptions.merge())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The organization code is added only after the profile write succeeds.
                        completeFreeRegistration(profile);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        CommonUtils.hideProgressDialog(progressDialog);
                        Toast.makeText(getApplicationContext(), "Problem occured while initializing. Please try again", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Called once from onCreate. Matching on the last ten digits means numbers that differ only in
     * what comes before those digits are treated as the same account.
     */
    private void checkExistingAccounts() {
        businessAccountExists = false;
        progressDialog = CommonUtils.showProgressDialog(this, progressDialog);
        firestore.collection("users").whereEqualTo("lastTenDigit", lastTenDigits).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // Hidden first, whatever the outcome, because every branch below either
                        // shows another dialog or waits for user input.
                        CommonUtils.hideProgressDialog(progressDialog);
                        if (task.isSuccessful()) {
                            if (task.getResult().getDocuments().size() > 0) {
                                // Each matching document is converted in turn, so existingProfile
                                // ends up holding the last one processed.
                                for (QueryDocumentSnapshot document : task.getResult()) {
                                    existingProfile = document.toObject(Profile.class);
                                    // A profile with no organization code is handled the same as
                                    // one marked "free".
                                    if (existingProfile.getOrganizationCode() != null) {
                                        if (existingProfile.getOrganizationCode().equalsIgnoreCase("free")) {
                                            populateExistingProfile();
                                        } else {
                                            // Accounts registered with an organization must use the business app
                                            businessAccountExists = true;
                                            // Both buttons open LoginActivity and clear the task;
                                            // the positive button also opens the store listing for
                                            // the business app's package.
                                            DialogUtils.showConfirmDialog(InitialProfileActivity.this, "Business Account",
                                                    "You can't use free version as you have already registered with PMessenger business version. Please login with PMessenger business app. " +
                                                            "\nDo you want to download it from playstore?", new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(loginIntent);
                                                            CommonUtils.openPlayStore(InitialProfileActivity.this, "com.app.pappchatlive");
                                                        }
                                                    }, new OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                            startActivity(loginIntent);
                                                        }
                                                    });
                                        }
                                    } else {
                                        populateExistingProfile();
                                    }
                                }
                            }
                        } else {
                            // After a failed query the flow continues as for a new user:
                            // existingProfile stays null and the terms dialog still appears.
                            Toast.makeText(getApplicationContext(), "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                        }
                        // Reached for new, free and failed-lookup cases alike; only a business
                        // match skips the terms dialog.
                        if (!businessAccountExists) {
                            showTermsDialog();
                        }
                    }
                });
    }

    /**
     * Fills the name field. If the stored image URL is not blank, Picasso loads it cropped to the
     * view, with a placeholder while loading and an error drawable on failure.
     */
    private void populateExistingProfile() {
        nameField.setText(existingProfile.getName());
        if (existingProfile.getImage().trim().length() != 0) {
            Picasso.with(this).load(existingProfile.getImage()).fit().centerCrop()
                    .error(R.drawable.error_image)
                    .placeholder(R.drawable.img_default_pic)
                    .into(profileImage);
        }
    }

    /**
     * The button closes the dialog only when the checkbox is ticked; pressing it unticked leaves
     * the dialog open.
     */
    private void showTermsDialog() {
        termsDialog = DialogUtils.showTermsDialog(this, this, new OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkbox = termsDialog.findViewById(R.id.cb_terms);
                if (checkbox.isChecked()) {
                    termsDialog.dismiss();
                }
            }
        });
    }

    /**
     * Acts only on an OK result from the chooser that carries a URI; a cancelled or empty result
     * keeps any earlier selection. If decoding the preview bitmap fails, imageUri is already set,
     * so the picture is still uploaded on submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK) {
            if (data == null || data.getData() == null) {
                return;
            }
            imageUri = data.getData();
            try {
                selectedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                profileImage.setImageBitmap(selectedBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_profile);

        nameField = findViewById(R.id.et_name);
        profileImage = findViewById(R.id.dp_image);
        nameLayout = findViewById(R.id.input_layout_name);
        submitButton = findViewById(R.id.submit_btn);
        firestore = FirebaseFirestore.getInstance();
        storageRoot = FirebaseStorage.getInstance().getReference();

        // LoginActivity sets both extras; "phone" is the full number with a plus sign and country
        // code.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            uid = bundle.getString("uid");
            phoneNumber = bundle.getString("phone");
            // For example "+919876543210" (13 characters) gives "9876543210". For ten characters
            // or fewer, lastTenDigits stays null.
            if (phoneNumber.length() > 10) {
                lastTenDigits = phoneNumber.substring(phoneNumber.length() - 10);
            }
        }

        profileImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A 700 ms fade from 30% to full opacity gives touch feedback before the chooser
                // opens for any image type.
                Animation anim = new AlphaAnimation(0.3f, 1.0f);
                anim.setDuration(700);
                v.startAnimation(anim);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
            }
        });

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (businessAccountExists)
                    return;
                if (validateName()) {
                    progressDialog = CommonUtils.showProgressDialog(InitialProfileActivity.this, progressDialog);
                    // With a new picture, saving waits for the upload chain; otherwise the profile
                    // is saved directly.
                    if (imageUri != null) {
                        uploadProfileImage();
                    } else {
                        saveProfile();
                    }
                }
            }
        });
        // Runs last, because its callbacks use the views and Firestore instance set up above.
        checkExistingAccounts();
    }
}
