/*
 * Shows one chat conversation, either one-to-one or group, stored in Firestore; it pages in
 * message history, listens live for new and edited messages, and sends text or image messages.
 * Startup runs in a fixed order: loadMessages fetches the newest page, then loadThreads finds the
 * other participants' thread documents and loadFcmTokens collects their device tokens, and only
 * after that do the snapshot listeners start. Sending writes the message and the updated thread
 * summaries for every participant in one batch. After the batch commits, a push notification goes
 * out through a Retrofit service to the collected tokens. The lists messages and messageKeys are
 * kept index-aligned, and threadModels and threadIds, filled by loadThreads, are what sendMessage
 * uses to reach the other participants.
 */
package com.app.papplite.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.FcmResponseModel;
import com.app.papplite.Model.FcmSendModel;
import com.app.papplite.Model.MessageModel;
import com.app.papplite.Model.Notification;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.Model.ThreadModelSupport;
import com.app.papplite.R;
import com.app.papplite.adapter.MessageAdapter;
import com.app.papplite.api.FcmApiService;
import com.app.papplite.api.MessageOptionListener;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.network.ApiClient;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.AppConstants;
import com.app.papplite.util.CommonUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.content.ContentValues.TAG;

public class ActivityChat extends AppCompatActivity implements MessageOptionListener {

    EditText etMessage;

    FirebaseFirestore firestore;
    private StorageReference storageReference;
    ProgressDialog progressDialog;
    ImageView btnVideo,btnCall,btnSettings;
    /**
     * threadId names the current user's own thread document under Allthreads/{uid}/threads;
     * fcmServerKey is re-read from a string resource on every push.
     */
    String threadId, fcmServerKey;
    private LinearLayoutManager layoutManager;
    Profile currentProfile;
    /**
     * Chooses the key used for every message path: the group id for groups, the combineUid
     * otherwise.
     */
    boolean isGroupChat;
    ImageView btnSendMessage, btnSendImage,btnReplyCancel;
    private TextView tvReplyName, tvReplyText,tvRemoved;
    private StorageReference imageStorageReference;
    RecyclerView rvChat;
    LinearLayout replyLayout,sendLayout;
    ImageView imgReply;

    /**
     * Counts completed user lookups in the group branch of loadFcmTokens.
     */
    int usersLoaded = 0;

    MessageAdapter chatAdapter;

    /**
     * Non-null only while a live listener is registered; onStop nulls it so onResume knows to
     * register again.
     */
    ListenerRegistration messagesListener = null;

    ListenerRegistration threadListener = null;

    /**
     * The current user's copy of the thread, parsed from the intent JSON; sendMessage, the
     * settings result and the thread listener all mutate it in place.
     */
    ThreadModel threadModel = null;
    /**
     * Becomes true when thread loading finishes; onResume re-adds listeners only after that.
     */
    boolean dataLoaded = false;

    /**
     * Device tokens of the other participants, used as the registration ids of every push; empty
     * until loadFcmTokens callbacks arrive.
     */
    ArrayList<String> fcmTokens = new ArrayList<>();
    /**
     * Index of the next group member to query in loadGroupThreads, and also the count of finished
     * queries.
     */
    int membersLoaded = 0;

    String imageUrl = "";
    /**
     * Source of the next image upload; set in onActivityResult and cleared once the image message
     * has been sent.
     */
    private Uri imageUri = null;
    Bitmap bitmap = null;
    /**
     * Request codes that let onActivityResult tell gallery and camera results apart.
     */
    final int REQUEST_PICK_IMAGE = 2;
    final int REQUEST_CAPTURE_IMAGE = 4;
    /**
     * Guards against overlapping page loads triggered by repeated scroll events; loadMessages
     * clears it in its callback.
     */
    boolean isLoadingMore = false;
    /**
     * Set once a page comes back empty, which stops any further paging.
     */
    boolean hasNoMoreMessages = false;
    /**
     * When true, onBackPressed returns the updated thread JSON to the caller.
     */
    private boolean threadChanged = false;
    /**
     * Reply context copied into the next sent message and then reset; empty strings mean the
     * message is not a reply.
     */
    private String replyName = "", replyText = "", replyType = "";
    boolean isSendEnabled = false;
    /**
     * True until the first page has loaded; that first page scrolls to the bottom and starts
     * thread and token loading.
     */
    boolean isFirstLoad = true;

    /**
     * Messages ordered oldest first; messageKeys holds the Firestore document id at the same
     * index, and priority and edit handling depend on that alignment.
     */
    ArrayList<MessageModel> messages = new ArrayList<>();
    ArrayList<String> messageKeys = new ArrayList<>();
    /**
     * Other participants' thread copies and their document ids; in groups the ids follow
     * member-list order, including the current user's own entry.
     */
    ArrayList<ThreadModel> threadModels = new ArrayList<>();
    ArrayList<String> threadIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        etMessage = findViewById(R.id.et_message);
        btnCall=findViewById(R.id.img_call);
        btnSettings=findViewById(R.id.img_settings);
        btnVideo=findViewById(R.id.img_video);
        btnReplyCancel = findViewById(R.id.img_reply_cancel);
        tvReplyName = findViewById(R.id.tv_name_reply);
        tvReplyText = findViewById(R.id.tv_text_reply);
        tvRemoved = findViewById(R.id.tv_removed);
        replyLayout = findViewById(R.id.llReply);
        imgReply = findViewById(R.id.img_reply);
        sendLayout = findViewById(R.id.layout_send);
        btnSendMessage = findViewById(R.id.btn_send_msg);
        btnSendImage = findViewById(R.id.btn_send_image);
        rvChat = findViewById(R.id.recycler_chat);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CommonUtils.setupAdLinks(null,this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Chat");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        firestore = FirebaseFirestore.getInstance();
        storageReference = FirebaseStorage.getInstance().getReference();

        // The current user's profile is stored as JSON in preferences and parsed here; its uid is
        // compared against message senders and group members.
        currentProfile = new Gson().fromJson(PrefManager.getString(this, PrefKeys.SocialProfile.toString()), Profile.class);
        Bundle intent_extras = getIntent().getExtras();
        if (intent_extras != null) {

            // The caller passes the thread as JSON together with the thread id and the group flag;
            // without extras no adapter is set up and nothing loads.
            threadModel = new Gson().fromJson(intent_extras.getString("thread_model"), ThreadModel.class);

            threadId = intent_extras.getString("thread_id");
            isGroupChat = intent_extras.getBoolean("isForGroup");

            getSupportActionBar().setTitle(isGroupChat ? threadModel.getGroupObject().getGroupName() : threadModel.getSnederObject().getName());
            // Calls are one-to-one; group chats get the settings icon instead.
            btnCall.setVisibility(isGroupChat ? View.GONE : View.VISIBLE);
            btnVideo.setVisibility(isGroupChat ? View.GONE : View.VISIBLE);
            btnSettings.setVisibility(isGroupChat ? View.VISIBLE : View.GONE);

            // The activity passes itself as the listener too, so taps on priority and reply in the
            // list come back to onPriorityToggled and onReplySelected.
            chatAdapter = new MessageAdapter(messages, this,this,this,isGroupChat);
            rvChat.setHasFixedSize(true);
            rvChat.setItemViewCacheSize(20);
            rvChat.setDrawingCacheEnabled(true);
            rvChat.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            rvChat.setAdapter(chatAdapter);
            layoutManager = new LinearLayoutManager(ActivityChat.this);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvChat.setLayoutManager(layoutManager);

            rvChat.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // canScrollVertically(-1) returning false means the list is at its top, which
                    // is where the older page belongs.
                    if (!recyclerView.canScrollVertically(-1)) {
                        if (!isLoadingMore && !hasNoMoreMessages) {
                            isLoadingMore = true;
                            loadMessages();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            // When this extra is "true", history is not fetched; thread copies and tokens are
            // loaded directly, and loadThreads starts the live listener.
            if (intent_extras.getString("is_initiate_now").equalsIgnoreCase("true")) {
                loadThreads();
                loadFcmTokens();
            } else {
                if (isGroupChat) {
                    // A user who has been removed from the group sees a notice in place of the
                    // list and input, and no data is loaded.
                    if (isCurrentUserNotInGroup(threadModel.getGroupObject().getGroupMembers())) {
                        sendLayout.setVisibility(View.GONE);
                        rvChat.setVisibility(View.GONE);
                        tvRemoved.setVisibility(View.VISIBLE);
                    } else {
                        loadMessages();
                    }
                } else {
                    loadMessages();
                }
            }
        }

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCall(CallActivity.class);
            }
        });

        btnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCall(VideoCallActivity.class);
            }
        });

        // The result comes back under groupSettingsCode with the thread and the per-member thread
        // ids.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityChat.this, GroupSettingsActivity.class);
                intent.putExtra("thread_model", new Gson().toJson(threadModel));
                intent.putExtra("my_thread_id", threadId);
                intent.putStringArrayListExtra("thread_list_id", threadIds);
                startActivityForResult(intent, AppConstants.groupSettingsCode);
            }
        });

        btnSendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionsAndPickImage();
            }
        });


        // Dropping the reply clears all three fields, so the next message is sent as a plain
        // message.
        btnReplyCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replyName="";
                replyText="";
                replyType="";
                replyLayout.setVisibility(View.GONE);
            }
        });

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input does nothing; the check counts characters, so whitespace-only text
                // is still sent.
                if (etMessage.getText().toString().length() != 0) {

                    Date dateObj = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    System.out.println("UTC Time is: " + sdf.format(dateObj));
                    String utcTime = sdf.format(dateObj);

                    SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                            Locale.ENGLISH); //Specifying the pattern of the input date

                    utcFormat.setTimeZone(TimeZone.getTimeZone("UTC")); // Setting the TimeZone of the input date
                    Date convertedDate = null;

                    try {
                        convertedDate = utcFormat.parse(utcTime); //Converting the input String to Date
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    utcFormat.setTimeZone(TimeZone.getDefault()); //Setting the TimeZone to be applied
                    String formattedDate = utcFormat.format(convertedDate); //Converting the Date to local time
                    // The message's dateTime comes from CommonUtils.getCurrentUtcTimestamp; type
                    // "0" marks a text message and priority "0" means not flagged.
                    MessageModel message = new MessageModel(CommonUtils.getCurrentUtcTimestamp(), etMessage.getText().toString(), "0",
                            currentProfile.getUid(), currentProfile.getName());
                    message.setPriority("0");
                    message.setReplyName(replyName);
                    message.setReplyText(replyText);
                    message.setReplyType(replyType);
                    sendMessage(message);
                    // The message is appended locally as soon as sendMessage has queued it, so it
                    // shows before the batch completes; sendMessage has already added its key to
                    // messageKeys, keeping the two lists aligned.
                    messages.add(message);
                    chatAdapter.notifyDataSetChanged();
                    layoutManager.scrollToPosition(messages.size() - 1);
                    etMessage.setText("");
                    replyName = "";
                    replyText = "";
                    replyType = "";
                    replyLayout.setVisibility(View.GONE);
                }

            }
        });


        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The image button is shown only while the input is empty, so text and image
                // sending never compete for the same slot.
                if (etMessage.getText().toString().equalsIgnoreCase("")) {
                    btnSendImage.setVisibility(View.VISIBLE);
                } else {
                    btnSendImage.setVisibility(View.GONE);
                }
            }
        });

    }


    /**
     * Calls the other person of a one-to-one chat; the call screen takes them from these extras.
     */
    private void startCall(Class<?> callScreen) {
        // In a one-to-one thread, the sneder object holds the other participant, and that person
        // is the one called.
        Profile other = threadModel.getSnederObject();
        Intent intent = new Intent(this, callScreen);
        intent.putExtra("callerId", other.getUid());
        intent.putExtra("callerName", other.getName());
        intent.putExtra("callerPhone", other.getPhoneNumber());
        intent.putExtra("callerPic", other.getImage());
        startActivity(intent);
    }

    /**
     * Builds one atomic batch: the new message, the sender's thread summary and each other
     * participant's summary, then sends a push if the commit succeeds.
     */
    private void sendMessage(final MessageModel message) {


        WriteBatch batch = firestore.batch();

        // document() with no argument creates an auto id; recording it in messageKeys now lets
        // onPriorityToggled find this message later.
        DocumentReference ref = firestore.collection("allMessages").document(isGroupChat ? threadModel.getGroupID() : threadModel.getCombineUid()).collection("messages").document();
        batch.set(ref, message);
        messageKeys.add(ref.getId());
        // The sender's own copy is marked seen, because the sender has just written the latest
        // message.
        threadModel.setDateTime(CommonUtils.getCurrentUtcTimestamp());
        threadModel.setIsLastMsgSeen(true);
        // Type "0" puts the message text in the summary; any other type stores a fixed image
        // label.
        threadModel.setLastMessage(message.getMessageType().equalsIgnoreCase("0") ? message.getMessage() : "\uD83D\uDDBC\uFE0F Image");
        threadModel.setSenderUid(currentProfile.getUid());
        batch.set(firestore.collection("Allthreads").
                document(currentProfile.getUid()).collection("threads").document(threadId), threadModel);

        // The other copies are written only once they are known: none may be loaded yet, or none
        // was found.
        if (!threadModels.isEmpty()) {
            // One shared model, marked unseen, is written to every other participant's thread
            // document.
            threadModels.get(0).setDateTime(CommonUtils.getCurrentUtcTimestamp());
            threadModels.get(0).setIsLastMsgSeen(false);
            threadModels.get(0).setLastMessage(message.getMessageType().equalsIgnoreCase("0") ? message.getMessage() : "\uD83D\uDDBC\uFE0F Image");
            threadModels.get(0).setSenderUid(currentProfile.getUid());

            if (isGroupChat) {
                // idsIndex advances for every member, including the skipped current user, so it
                // stays in step with threadIds; with members [A, me, B] and ids [a, m, b], A gets
                // a, index 1 is skipped, and B gets b.
                int idsIndex = 0;
                for (Profile p : threadModel.getGroupObject().getGroupMembers()) {
                    if (!p.getUid().equalsIgnoreCase(currentProfile.getUid())) {
                        batch.set(firestore.collection("Allthreads").
                                document(p.getUid()).collection("threads").document(threadIds.get(idsIndex)), threadModels.get(0));
                    }
                    idsIndex++;
                }
            } else {
                // In a one-to-one chat the only other copy lives under the other person's uid, at
                // the first id loadThreads found.
                batch.set(firestore.collection("Allthreads").
                        document(threadModel.getSnederObject().getUid()).collection("threads").document(threadIds.get(0)), threadModels.get(0));
            }
        }


        // The push is sent only after a successful commit, so recipients are never notified of a
        // message that was not stored.
        batch.commit().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful())
                    sendPushNotification(message, "default");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // The progress dialog is hidden here in case an upload left it showing.
                CommonUtils.hideProgressDialog(progressDialog);
                Toast.makeText(ActivityChat.this, "Problem occured while sending message. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * type "priorityMessage" builds the text for a message just flagged by the user; any other
     * type builds a normal new-message notification.
     */
    private void sendPushNotification(MessageModel message, String type) {
        fcmServerKey = getResources().getString(R.string.fbp_id);

        FcmSendModel fcm = new FcmSendModel();
        // If tokens have not loaded yet, the list is empty and the notification reaches no one.
        fcm.setRegistration_ids(fcmTokens);

        Notification pushMessage = new Notification();

        if (type.equalsIgnoreCase("priorityMessage")) {

            pushMessage.setBody(currentProfile.getName() + " add priority to  : " + message.getMessage());
            pushMessage.setTitle(isGroupChat ? threadModel.getGroupObject().getGroupName() : currentProfile.getName());
        } else {

            if (message.getMessageType().equalsIgnoreCase("0")) {
                pushMessage.setBody(currentProfile.getName() + " : " + message.getMessage());
            } else {
                // Image messages carry a URL as their text, so the body uses a fixed placeholder
                // in its place.
                pushMessage.setBody(currentProfile.getName() + " : " + "* photo");
            }

            // Groups show the group name as the title; one-to-one chats show the sender's name.
            pushMessage.setTitle(isGroupChat ? threadModel.getGroupObject().getGroupName() : currentProfile.getName());
        }

        pushMessage.setSound("default");
        fcm.setNotification(pushMessage);


        // The resource string and the payload are posted through the shared Retrofit client;
        // delivery results are not acted on.
        ApiClient.getRetrofit().create(FcmApiService.class).sendMessage(fcmServerKey, fcm).enqueue(new Callback<FcmResponseModel>() {
            @Override
            public void onResponse(Call<FcmResponseModel> call, Response<FcmResponseModel> response) {
                if (response.code() == 200) {
                    try {
                        int resFailure = Integer.parseInt(response.body().getFailure());
                    } catch (NullPointerException e) {
                    }
                }
            }

            @Override
            public void onFailure(Call<FcmResponseModel> call, Throwable t) {
            }
        });
    }

    /**
     * Updates only the isLastMsgSeen field of the current user's thread document, leaving the rest
     * of the summary untouched.
     */
    private void markThreadSeen(String threadKey) {
        firestore.collection("Allthreads").
                document(currentProfile.getUid()).collection("threads").document(threadKey).update("isLastMsgSeen", true)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating document", e);
                    }
                });
    }

    /**
     * Linear scan by exact uid match; an empty member list returns true, which means "not in
     * group".
     */
    private boolean isCurrentUserNotInGroup(ArrayList<Profile> members) {
        boolean isNotInGroup = true;

        for (Profile p : members) {

            if (p.getUid().equals(currentProfile.getUid())) {
                isNotInGroup = false;
                break;
            }
        }

        return isNotInGroup;
    }

    private void showImageSourceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Action");
        String[] pictureDialogItems = {
                "Select image from gallery",
                "Capture image from camera"};

        // Index 0 opens the gallery and index 1 the camera; onActivityResult tells the two apart
        // by request code.
        builder.setItems(pictureDialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        //from gallery
                        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE);
                        break;
                    case 1:
                        //capture photo
                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(cameraIntent, REQUEST_CAPTURE_IMAGE);
                        break;
                }
            }
        });

        builder.show();
    }

    private void checkPermissionsAndPickImage() {
        // From API 23 the three permissions are requested at runtime and the dialog opens only if
        // all are granted; on older versions they are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Dexter.withActivity(this)
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    ).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        showImageSourceDialog();
                    } else {
                        Toast.makeText(ActivityChat.this, "Permission not granted", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // No rationale is shown; the request simply continues to the system prompt.
                    token.continuePermissionRequest();
                }
            }).check();
        } else {
            showImageSourceDialog();
        }
    }

    private void uploadImage() {
        String strFileExt;
        try {
            // The extension is the MIME subtype, so "image/jpeg" gives "jpeg"; a null type, a type
            // without a slash or a blank subtype falls back to "png".
            String[] ext = getContentResolver().getType(imageUri).split("/");
            if (ext[1].trim().equalsIgnoreCase(""))
                strFileExt = "png";
            else
                strFileExt = ext[1];
        } catch (Exception e) {
            strFileExt = "png";
        }

        //showing the progress dialog
        progressDialog = CommonUtils.showProgressDialog(ActivityChat.this, progressDialog);

        if (imageUri != null) {
            //adding the file to reference
            imageStorageReference = storageReference.child("images/" + UUID.randomUUID().toString() + CommonUtils.getCurrentUtcTimestamp() + "." + strFileExt);

            imageStorageReference.putFile(imageUri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    CommonUtils.hideProgressDialog(progressDialog);
                    // The public download URL becomes the message content, with type "1" marking
                    // an image message.
                    imageStorageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            imageUrl = uri.toString();

                            MessageModel message = new MessageModel(CommonUtils.getCurrentUtcTimestamp(), imageUrl, "1", currentProfile.getUid(), currentProfile.getName());
                            message.setPriority("0");
                            message.setReplyName(replyName);
                            message.setReplyText(replyText);
                            message.setReplyType(replyType);
                            sendMessage(message);
                            messages.add(message);
                            chatAdapter.notifyDataSetChanged();
                            layoutManager.scrollToPosition(messages.size() - 1);
                            etMessage.setText("");
                            replyName = "";
                            replyText = "";
                            replyType = "";
                            replyLayout.setVisibility(View.GONE);
                            // Clearing the uri means the next upload needs a fresh pick or
                            // capture.
                            imageUri = null;
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            Toast.makeText(getApplicationContext(), "Problem occured while sending image", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            //if the upload is not successfull
                            //hiding the progress dialog
                            CommonUtils.hideProgressDialog(progressDialog);
                            //and displaying error message
                            Toast.makeText(getApplicationContext(), "Problem occured while sending image", Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    /**
     * Resets the participant lists and the member counter, then resolves the other participants'
     * thread document ids for this conversation.
     */
    private void loadThreads() {

        threadIds.clear();
        threadModels.clear();
        membersLoaded = 0;
        progressDialog = CommonUtils.showProgressDialog(ActivityChat.this, progressDialog);
        if (isGroupChat) {
            loadGroupThreads();
        } else {

            // The other person's threads are searched by combineUid, because the document id there
            // differs from threadId.
            firestore.collection("Allthreads").
                    document(threadModel.getSnederObject().getUid()).collection("threads").whereEqualTo("combineUid", threadModel.getCombineUid()).get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<QuerySnapshot> task) {
                            CommonUtils.hideProgressDialog(progressDialog);
                            if (task.isSuccessful()) {

                                if (task.getResult().getDocuments().size() > 0) {
                                    for (QueryDocumentSnapshot document : task.getResult()) {

                                        try {
                                            // A groupObject stored as an empty string cannot be
                                            // mapped to ThreadModel, so such a document is read
                                            // through ThreadModelSupport and rebuilt with a null
                                            // group.
                                            if (document.get("groupObject") != null) {
                                                if (document.get("groupObject").equals("")) {
                                                    ThreadModelSupport supportModel = document.toObject(ThreadModelSupport.class);

                                                    threadModels.add(new ThreadModel(supportModel.getCombineUid(), supportModel.getDateTime(), supportModel.getGroupID(), null, supportModel.getIsGroupThread(), supportModel.getIsLastMsgSeen(), supportModel.getLastMessage(), supportModel.getSenderUid(), supportModel.getSnederObject()));
                                                    threadIds.add(document.getId());
                                                } else {
                                                    ThreadModel model = document.toObject(ThreadModel.class);
                                                    threadIds.add(document.getId());
                                                    threadModels.add(model);
                                                }
                                            } else {
                                                ThreadModel model = document.toObject(ThreadModel.class);
                                                threadIds.add(document.getId());
                                                threadModels.add(model);
                                            }
                                        } catch (Exception ex) {
                                            Toast.makeText(ActivityChat.this, "Problem occured while fetching data", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(ActivityChat.this, "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                            }
                            // The live listener and dataLoaded are set whether or not the query
                            // succeeded.
                            listenMessages();
                            dataLoaded = true;
                        }
                    });
        }
    }

    /**
     * Queries members one at a time: each callback increments membersLoaded and calls this again
     * until every member is done; with 3 members, queries run for indexes 0, 1 and 2, and the
     * third callback finishes the load.
     */
    private void loadGroupThreads() {


        final Profile member = threadModel.getGroupObject().getGroupMembers().get(membersLoaded);
        firestore.collection("Allthreads").document(member.getUid()).collection("threads").whereEqualTo("groupID", threadModel.getGroupID()).get()
                .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        membersLoaded++;
                        if (task.isSuccessful()) {
                            if (task.getResult().getDocuments().size() > 0) {
                                for (QueryDocumentSnapshot document : task.getResult()) {

                                    try {
                                        if (document.get("groupObject") != null) {
                                            // Same empty-string groupObject handling as in
                                            // loadThreads.
                                            if (document.get("groupObject").equals("")) {
                                                ThreadModelSupport supportModel = document.toObject(ThreadModelSupport.class);

                                                threadModels.add(new ThreadModel(supportModel.getCombineUid(), supportModel.getDateTime(), supportModel.getGroupID(), null, supportModel.getIsGroupThread(), supportModel.getIsLastMsgSeen(), supportModel.getLastMessage(), supportModel.getSenderUid(), supportModel.getSnederObject()));
                                                threadIds.add(document.getId());
                                            } else {
                                                ThreadModel model = document.toObject(ThreadModel.class);
                                                threadIds.add(document.getId());
                                                threadModels.add(model);
                                            }
                                        } else {
                                            ThreadModel model = document.toObject(ThreadModel.class);
                                            threadIds.add(document.getId());
                                            threadModels.add(model);
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(ActivityChat.this, "Problem occured while fetching data", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(ActivityChat.this, "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                        }

                        // Completion work runs only once, after the last member's query.
                        if (membersLoaded == threadModel.getGroupObject().getGroupMembers().size()) {
                            CommonUtils.hideProgressDialog(progressDialog);
                            // Each member, the current user included, should have exactly one
                            // thread document; any other count makes sendMessage's index mapping
                            // unusable, so the screen closes.
                            if (threadIds.size() != threadModel.getGroupObject().getGroupMembers().size()) {
                                Toast.makeText(ActivityChat.this, "Problem occured while fetching ids, Please try again.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            listenMessages();
                            // Only group chats watch their thread document for renames and
                            // membership changes.
                            listenThreadChanges();
                            dataLoaded = true;
                        } else {
                            loadGroupThreads();
                        }
                    }
                });

    }

    /**
     * Rebuilds fcmTokens from the users collection for every participant other than the current
     * user.
     */
    private void loadFcmTokens() {

        usersLoaded = 0;
        fcmTokens.clear();
        if (isGroupChat) {
            for (Profile p : threadModel.getGroupObject().getGroupMembers()) {
                if (!p.getUid().equalsIgnoreCase(currentProfile.getUid())) {
                    // Group lookups run in parallel, so tokens are appended in completion order
                    // rather than member order.
                    firestore.collection("users").document(p.getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            usersLoaded++;
                            if (task.isSuccessful()) {
                                DocumentSnapshot document = task.getResult();
                                if (document.exists()) {
                                    Profile p = document.toObject(Profile.class);
                                    fcmTokens.add(p.getFcmDeviceToken());
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                            }

                            if (usersLoaded == threadModel.getGroupObject().getGroupMembers().size()) {
                                CommonUtils.hideProgressDialog(progressDialog);
                            }
                        }
                    });
                }
            }
        } else {
            // In a one-to-one chat a single lookup of the other person is enough.
            firestore.collection("users").
                    document(threadModel.getSnederObject().getUid()).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                    CommonUtils.hideProgressDialog(progressDialog);
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Profile p = document.toObject(Profile.class);
                            fcmTokens.add(p.getFcmDeviceToken());
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void loadMessages() {
        progressDialog = CommonUtils.showProgressDialog(ActivityChat.this, progressDialog);
        // The first page takes the 50 newest messages; later pages start after messages.get(0),
        // the oldest message loaded so far, ordered by dateTime.
        Query ref = messages.size() == 0 ? firestore.collection("allMessages").document(isGroupChat ? threadModel.getGroupID() : threadModel.getCombineUid()).collection("messages").orderBy("dateTime", Query.Direction.DESCENDING).limit(50) :
                firestore.collection("allMessages").document(isGroupChat ? threadModel.getGroupID() : threadModel.getCombineUid()).collection("messages").orderBy("dateTime", Query.Direction.DESCENDING)
                        .startAfter(messages.get(0).getDateTime())
                        .limit(50);
        ref.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                CommonUtils.hideProgressDialog(progressDialog);
                if (task.isSuccessful()) {

                    if (task.getResult().getDocuments().size() > 0) {

                        for (QueryDocumentSnapshot document : task.getResult()) {
                            MessageModel model = document.toObject(MessageModel.class);
                            // Results arrive newest first, and each one is inserted at the front;
                            // a page of t50 down to t1 ends up as t1 through t50, so the list
                            // stays oldest first.
                            messages.add(0, model);
                            messageKeys.add(0, document.getId());

                        }

                        chatAdapter.notifyDataSetChanged();
                        // Only the first page jumps to the bottom, so loading older pages keeps
                        // the reader's place.
                        if (isFirstLoad) {
                            layoutManager.scrollToPosition(messages.size() - 1);
                        }

                    } else {

                        // An empty page means no older messages remain, which disables paging.
                        hasNoMoreMessages = true;
                    }

                    if (isFirstLoad) {
                        isFirstLoad = false;
                        // Thread copies and tokens are loaded only once, after the first page.
                        loadThreads();
                        loadFcmTokens();
                    }

                } else {
                    Toast.makeText(ActivityChat.this, "Error getting data: " + task.getException(), Toast.LENGTH_LONG).show();
                }

                // Reset on both success and failure so a later scroll can try again.
                isLoadingMore = false;
            }
        });

    }

    private void listenMessages() {
        // A reload registers again; the earlier registration goes first.
        if (messagesListener != null)
            messagesListener.remove();
        // Listens to the whole messages collection with no limit; the first snapshot reports every
        // existing document as ADDED.
        messagesListener = firestore.collection("allMessages").document(isGroupChat ? threadModel.getGroupID() : threadModel.getCombineUid()).collection("messages")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        if (value != null && value.getDocuments().size() > 0) {

                            for (DocumentChange dc : value.getDocumentChanges()) {
                                switch (dc.getType()) {
                                    case ADDED:
                                        try {
                                            if (!messages.contains(dc.getDocument().toObject(MessageModel.class))) {
                                                MessageModel model = dc.getDocument().toObject(MessageModel.class);
                                                // A message is appended only if it is not already in
                                                // the list and its dateTime is later than the last
                                                // one according to CommonUtils.isStartDateAfter,
                                                // which filters out the backlog reported by the
                                                // first snapshot.
                                                if (messages.isEmpty() || CommonUtils.isStartDateAfter(model.getDateTime(), messages.get(messages.size() - 1).getDateTime())) {
                                                    messages.add(model);
                                                    messageKeys.add(dc.getDocument().getId());
                                                    // Each accepted message marks the thread seen, since
                                                    // the user is looking at it.
                                                    markThreadSeen(threadId);
                                                }
                                            }
                                        } catch (Exception ex) {
                                        }
                                        break;
                                    case MODIFIED:
                                        try {
                                            MessageModel model = dc.getDocument().toObject(MessageModel.class);
                                            // An edit is located by document id; add-then-remove
                                            // at index i replaces it in place. At i=3, the new
                                            // model goes to 3, the old one shifts to 4, and index
                                            // 4 is removed.
                                            for (int i = 0; i < messageKeys.size(); i++) {
                                                if (messageKeys.get(i).equalsIgnoreCase(dc.getDocument().getId())) {
                                                    messages.add(i, model);
                                                    messages.remove(i + 1);
                                                    chatAdapter.notifyDataSetChanged();
                                                    break;
                                                }
                                            }

                                        } catch (Exception ex) {
                                        }
                                        break;
                                }
                            }
                            // Any non-empty snapshot refreshes the list and scrolls to the newest
                            // message.
                            chatAdapter.notifyDataSetChanged();
                            layoutManager.scrollToPosition(messages.size() - 1);
                        }
                    }
                });
    }

    private void listenThreadChanges() {

        if (threadListener != null)
            threadListener.remove();
        // Watches the current user's own thread document so edits made elsewhere reach this
        // screen.
        threadListener = firestore.collection("Allthreads").document(currentProfile.getUid()).collection("threads").document(threadId)
                .addSnapshotListener(new EventListener<DocumentSnapshot>() {
                    @Override
                    public void onEvent(@Nullable DocumentSnapshot value, @Nullable FirebaseFirestoreException e) {
                        if (e != null) {
                            Log.w(TAG, "Listen failed.", e);
                            return;
                        }

                        if (value.exists()) {
                            ThreadModel model = value.toObject(ThreadModel.class);
                            // A change of group name or image updates the local copy and the
                            // title, and marks the thread to be returned on back.
                            if (!model.getGroupObject().getGroupName().equals(threadModel.getGroupObject().getGroupName()) ||
                                    !model.getGroupObject().getGroupImage().equals(threadModel.getGroupObject().getGroupImage())) {

                                threadModel.getGroupObject().setGroupName(model.getGroupObject().getGroupName());
                                threadModel.getGroupObject().setGroupImage(model.getGroupObject().getGroupImage());
                                getSupportActionBar().setTitle(threadModel.getGroupObject().getGroupName());
                                threadChanged = true;
                            }
                            // Membership changes are detected by comparing member counts; a
                            // removed user loses the input, otherwise thread ids and tokens are
                            // reloaded for the new membership.
                            if (model.getGroupObject().getGroupMembers().size() != threadModel.getGroupObject().getGroupMembers().size()) {
                                threadModel.getGroupObject().setGroupMembers(model.getGroupObject().getGroupMembers());
                                if (isCurrentUserNotInGroup(model.getGroupObject().getGroupMembers())) {
                                    sendLayout.setVisibility(View.GONE);
                                    tvRemoved.setVisibility(View.VISIBLE);
                                    rvChat.setVisibility(View.GONE);
                                } else {
                                    loadThreads();
                                    loadFcmTokens();
                                }
                                threadChanged = true;
                            }
                        }
                    }
                });
    }

    /**
     * Scales the bitmap to 500x650 and inserts it into MediaStore; the returned content URI string
     * is parsed so it can be uploaded like a gallery pick.
     */
    public Uri saveBitmapToUri(Context context, Bitmap bitmap) {
        Bitmap resizedImage;
        resizedImage = Bitmap.createScaledBitmap(bitmap, 500, 650, true);
        //Insert image into thumbnail and save it to media
        String url = MediaStore.Images.Media.insertImage(
                context.getContentResolver(),
                resizedImage, "Title", null);
        return Uri.parse(url);
    }


    @Override
    public void onPriorityToggled(final int position) {
        // Flips between "1" and "0"; a null priority counts as "0" and becomes "1".
        final String updatedPriority = messages.get(position).getPriority() != null
                && messages.get(position).getPriority().equalsIgnoreCase("1") ? "0" : "1";
        // Only the server field is written; the MODIFIED event in listenMessages then replaces the
        // local message.
        firestore.collection("allMessages").document(isGroupChat ? threadModel.getGroupID() : threadModel.getCombineUid()).collection("messages")
                .document(messageKeys.get(position))
                .update("priority", updatedPriority)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Only turning priority on sends a priority push, never turning it off.
                        if(updatedPriority.equalsIgnoreCase("1")){
                            sendPushNotification(messages.get(position),"priorityMessage");
                        }
                        Log.d(TAG, "DocumentSnapshot successfully updated!");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.w(TAG, "Error updating document", e);
                        // On failure, the local priority is set to the opposite of the attempted
                        // value and the list is redrawn.
                        messages.get(position).setPriority(updatedPriority.equalsIgnoreCase("1") ? "0" : "1");
                        chatAdapter.notifyDataSetChanged();
                    }
                });
    }

    @Override
    public void onReplySelected(int position) {
        // A reply to one's own message uses the current profile's name, and a reply to anyone else
        // uses the stored sender name.
        replyName = messages.get(position).getSendUid().equalsIgnoreCase(currentProfile.getUid()) ?
                currentProfile.getName() : messages.get(position).getSenderName();
        replyText = messages.get(position).getMessage();
        replyType = messages.get(position).getMessageType();
        // For text messages the preview shows the text; for images, replyText holds the image URL,
        // which Picasso loads into the preview with an error placeholder.
        if (messages.get(position).getMessageType().equalsIgnoreCase("0")) {
            tvReplyText.setText(replyText);
            tvReplyText.setVisibility(View.VISIBLE);
            imgReply.setVisibility(View.GONE);
        } else {
            Picasso.with(this).load(replyText).error(R.drawable.error_image).into(imgReply);
            imgReply.setVisibility(View.VISIBLE);
            tvReplyText.setVisibility(View.GONE);
        }
        tvReplyName.setText(replyName);
        replyLayout.setVisibility(View.VISIBLE);
        // The keyboard opens so the user can type the reply at once.
        CommonUtils.showKeyboard(this,etMessage);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A gallery pick supplies its URI directly; if decoding the bitmap throws IOException, the
        // upload is skipped.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            imageUri = data.getData();
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                uploadImage();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            // A camera result with no output URI only returns a small bitmap in the "data" extra,
            // so that bitmap is saved to MediaStore to get a URI.
            bitmap = (Bitmap) data.getExtras().get("data");
            imageUri = saveBitmapToUri(getApplicationContext(), bitmap);
            uploadImage();
        } else if (requestCode == AppConstants.groupSettingsCode && resultCode == RESULT_OK) {
            try {
                // The settings screen returns the thread JSON and the per-member thread ids; the
                // ids replace threadIds, since membership may have changed.
                String threadModel_json = (String) data.getSerializableExtra("thread_model");
                ArrayList<String> updatedThreadIds = data.getStringArrayListExtra("thread_list_id");
                ThreadModel threadModel_new = new Gson().fromJson(threadModel_json, ThreadModel.class);
                threadModel.getGroupObject().setGroupMembers(threadModel_new.getGroupObject().getGroupMembers());
                threadModel.getGroupObject().setGroupName(threadModel_new.getGroupObject().getGroupName());
                threadModel.getGroupObject().setGroupImage(threadModel_new.getGroupObject().getGroupImage());
                getSupportActionBar().setTitle(isGroupChat ? threadModel.getGroupObject().getGroupName() : threadModel.getSnederObject().getName());
                threadIds.clear();
                threadIds.addAll(updatedThreadIds);
                // Tokens are reloaded so pushes follow the new member list.
                loadFcmTokens();
                threadChanged = true;
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        try {
            // The caller gets a result only when the thread changed or the newest message was sent
            // by the current user; that result lets its list update the preview.
            if (threadChanged || (!messages.isEmpty() && messages.get(messages.size() - 1).getSendUid().equalsIgnoreCase(currentProfile.getUid()))) {
                intent.putExtra("thread_id", threadId);
                if (threadChanged)
                    intent.putExtra("my_thread", new Gson().toJson(threadModel));
                if (!messages.isEmpty() && messages.get(messages.size() - 1).getSendUid().equalsIgnoreCase(currentProfile.getUid())) {
                    // Image messages are reported with the same fixed label used in thread
                    // summaries, not with their URL.
                    intent.putExtra("lastMessage", messages.get(messages.size() - 1).getMessageType().equalsIgnoreCase("1") ?
                            "\uD83D\uDDBC\uFE0F Image" : messages.get(messages.size() - 1).getMessage());
                    intent.putExtra("mdate", messages.get(messages.size() - 1).getDateTime());
                }
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
        }
        super.onBackPressed();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up button goes through the same path as back, so it returns the
                // same result.
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the listeners that onStop removed, but only after the initial load has set
        // dataLoaded.
        if (messagesListener == null && dataLoaded)
            listenMessages();

        if (threadListener == null && dataLoaded && isGroupChat)
            listenThreadChanges();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing and nulling the registrations stops updates while the screen is hidden and
        // tells onResume to register again.
        if (messagesListener != null) {
            messagesListener.remove();
            messagesListener = null;
        }

        if (threadListener != null) {
            threadListener.remove();
            threadListener = null;
        }
    }
}
