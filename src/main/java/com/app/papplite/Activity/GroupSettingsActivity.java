/*
 * Lets the signed-in user view a group's name, picture and members, remove members, and open
 * screens that rename the group or add members. The group arrives in the launch intent as a JSON
 * ThreadModel, along with this user's thread id and a list of member thread ids that lines up by
 * index with the group's member list. Both are kept in fields and edited in place. A removal
 * merges a new group object into each member's thread document in one Firestore batch, while edits
 * made on the child screens come back through onActivityResult. Once anything has changed, leaving
 * the screen hands the updated model and id list back to the caller as its result.
 */
package com.app.papplite.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.papplite.Model.GroupModel;
import com.app.papplite.Model.Profile;
import com.app.papplite.Model.ThreadModel;
import com.app.papplite.Model.ThreadUpdateInfoModel;
import com.app.papplite.R;
import com.app.papplite.adapter.GroupMemberAdapter;
import com.app.papplite.api.MemberRemoveListener;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.AppConstants;
import com.app.papplite.util.CommonUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;
import com.google.firebase.firestore.WriteBatch;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GroupSettingsActivity extends AppCompatActivity implements MemberRemoveListener {

    TextView addMemberText,editText, nameText;
    RecyclerView memberList;
    ImageView groupImage;
    NestedScrollView scrollView;

    /**
     * Id of this user's own thread document under Allthreads/{uid}/threads.
     */
    String myThreadId;

    /**
     * Thread document ids of the group members, where entry i belongs to member i of threadModel's
     * member list; it stays null if the launch intent had no extras.
     */
    ArrayList<String> threadIds = null;

    /**
     * Members shown in the list: the group's members minus the current user. The adapter holds
     * this same list object, so it is cleared and refilled rather than replaced.
     */
    ArrayList<Profile> members = new ArrayList<>();

    /**
     * Signed-in user, parsed in onCreate from the SocialProfile preference.
     */
    Profile currentProfile;

    //firebase
    FirebaseFirestore firestore;

    /**
     * Set after any successful edit; onBackPressed returns a result only when it is true.
     */
    boolean changed = false;

    ProgressDialog progressDialog;

    /**
     * Group thread from the launch intent; most handlers dereference it, so they rely on the
     * intent having carried thread_model.
     */
    ThreadModel threadModel = null;

    /**
     * Shows the group name, and loads the image with Picasso only when its string is non-blank
     * after trimming; a blank string leaves the current picture in place.
     */
    private void updateHeader(String name, String image){
        nameText.setText(name);

        if(image.trim().length()!=0){
            Picasso.with(this)
                    .load(image)
                    .fit()
                    .centerCrop()
                    .error(R.drawable.error_image)
                    .placeholder(R.drawable.img_default_pic)
                    .into(groupImage);
        }

    }

    /**
     * Rebuilds the displayed list by skipping the entry whose uid equals the current user's.
     * Positions in members are therefore shifted against the group list and threadIds, and code
     * that maps back has to match by uid or object.
     */
    private void refreshMemberList(){

        members.clear();

        for(Profile profile : threadModel.getGroupObject().getGroupMembers()){
            if(!profile.getUid().equals(currentProfile.getUid())) members.add(profile);
        }

        memberList.getAdapter().notifyDataSetChanged();

        // Has the scroll view's parent give focus to the scroll view itself after the list data
        // changes.
        scrollView.getParent().requestChildFocus(scrollView,scrollView);

    }

    @Override
    public void onMemberRemoved(final int position) {
        firestore = FirebaseFirestore.getInstance();

        // The dialog stays up until one of the commit callbacks hides it.
        progressDialog = CommonUtils.showProgressDialog(GroupSettingsActivity.this,progressDialog);

        WriteBatch batchNew = firestore.batch();

        // Copies name, image, time and admin into a fresh GroupModel, so threadModel is left
        // untouched until the write succeeds.
        GroupModel groupModelOfMine = new GroupModel();
        groupModelOfMine.setGroupName(threadModel.getGroupObject().getGroupName());
        groupModelOfMine.setGroupImage(threadModel.getGroupObject().getGroupImage());
        groupModelOfMine.setDateTime(threadModel.getGroupObject().getDateTime());
        groupModelOfMine.setGroupAdminID(threadModel.getGroupObject().getGroupAdminID());
        // A separate list, so removing from it does not change threadModel's member list.
        ArrayList<Profile> remainingMembers = new ArrayList<>();
        remainingMembers.addAll(threadModel.getGroupObject().getGroupMembers());
        groupModelOfMine.setGroupMembers(remainingMembers);
        // members holds the same Profile objects as the group list, so remove(Object) finds the
        // chosen member here.
        groupModelOfMine.getGroupMembers().remove(members.get(position));

        ThreadUpdateInfoModel forMine = new ThreadUpdateInfoModel();
        forMine.setGroupObject(groupModelOfMine);

        // SetOptions.merge writes only the fields that forMine carries and keeps the rest of the
        // thread document.
        batchNew.set(firestore.collection("Allthreads").document(currentProfile.getUid()).collection("threads").document(myThreadId),forMine, SetOptions.merge());

        // for group users
        int i = 0;
        // i follows the position in the full member list, the current user's slot included, so
        // threadIds.get(i) is that member's thread id. The removed member is still in this list,
        // so their thread also receives the new group object.
        for(Profile profile : threadModel.getGroupObject().getGroupMembers()){
            if(!profile.getUid().equalsIgnoreCase(currentProfile.getUid())){
                batchNew.set(firestore.collection("Allthreads").document(profile.getUid()).collection("threads").document(threadIds.get(i)), forMine, SetOptions.merge());
            }
            ++i;
        }

        batchNew.commit().addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                CommonUtils.hideProgressDialog(progressDialog);

                int memberIndex = 0;

                // Finds the removed member's index in the full group list by uid and drops that
                // thread id to keep threadIds aligned. For example, with members [me, A, B] and
                // ids [t0, t1, t2], removing B (position 1 in the displayed [A, B]) gives
                // memberIndex 2 and leaves ids [t0, t1].
                for(Profile g : threadModel.getGroupObject().getGroupMembers()){
                    if(g.getUid().equalsIgnoreCase(members.get(position).getUid())){
                        threadIds.remove(memberIndex);
                        break;
                    }
                    ++memberIndex;
                }

                // Must run after the id removal above, because that loop looks the member up in
                // the list this call shrinks.
                threadModel.getGroupObject().getGroupMembers().remove(members.get(position));
                members.remove(position);
                memberList.getAdapter().notifyDataSetChanged();
                changed = true;

            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CommonUtils.hideProgressDialog(progressDialog);
                // Nothing local has changed at this point, so the user can simply try the removal
                // again.
                Toast.makeText(GroupSettingsActivity.this.getApplicationContext(), "Problem occured while removing members. Please try again", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == AppConstants.updateGroupCode){//for update

            if (resultCode == RESULT_OK) {
                try
                {
                    // The update screen returns the saved name and image under these keys.
                    String name = (String) data.getSerializableExtra("name");
                    String image = (String) data.getSerializableExtra("image");
                    threadModel.getGroupObject().setGroupName(name);
                    threadModel.getGroupObject().setGroupImage(image);
                    this.updateHeader(threadModel.getGroupObject().getGroupName(),threadModel.getGroupObject().getGroupImage());
                    changed = true;
                }catch (Exception e){}
            }
        }else if(requestCode == AppConstants.addMembersCode){// for added members

            if (resultCode == RESULT_OK) {
                try
                {
                    // The add-member screen returns the whole thread as JSON plus the thread ids
                    // of the new members. These ids are appended to the end of threadIds, and ids
                    // are read by member index elsewhere, so their order has to match the new
                    // members' places in the returned member list.
                    String thread = (String) data.getSerializableExtra("my_thread");
                    ArrayList<String> newThreadIds = data.getStringArrayListExtra("new_thread_ids");
                    Gson gson = new Gson();
                    // This local threadModel shadows the field, which is why the next line uses
                    // this.threadModel.
                    ThreadModel threadModel = gson.fromJson(thread, ThreadModel.class);
                    this.threadModel.getGroupObject().setGroupMembers(threadModel.getGroupObject().getGroupMembers());
                    for(String id : newThreadIds) threadIds.add(id);
                    this.refreshMemberList();
                    changed = true;
                }catch (Exception e){}
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(changed){
            Intent intent = new Intent();
            Gson gson = new Gson();
            intent.putExtra("thread_model",gson.toJson(threadModel));
            intent.putStringArrayListExtra("thread_list_id",threadIds);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        CommonUtils.setupAdLinks(null,GroupSettingsActivity.this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Group Settings");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        addMemberText = findViewById(R.id.tv_add_memeber);
        editText = findViewById(R.id.tv_edit);
        nameText = findViewById(R.id.tv_name);
        scrollView = findViewById(R.id.nest_Scrollview);
        memberList = findViewById(R.id.recycler_member_list);
        groupImage = findViewById(R.id.img_group);

        // The activity is passed as the MemberRemoveListener, so removals come back to
        // onMemberRemoved.
        GroupMemberAdapter adapter = new GroupMemberAdapter(members,GroupSettingsActivity.this,GroupSettingsActivity.this);
        memberList.setHasFixedSize(true);
        memberList.setAdapter(adapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        memberList.setLayoutManager(layoutManager);

        Gson gson = new Gson();
        currentProfile = gson.fromJson(PrefManager.getString(this, PrefKeys.SocialProfile.toString()),Profile.class);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            threadModel = new Gson().fromJson(extras.getString("thread_model"),ThreadModel.class);
            myThreadId = extras.getString("my_thread_id");
            threadIds = extras.getStringArrayList("thread_list_id");

            this.updateHeader(threadModel.getGroupObject().getGroupName(),threadModel.getGroupObject().getGroupImage());

            this.refreshMemberList();

        }



        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(threadModel!=null){
                    // Fades the tapped view from 30% to full opacity over 700 ms as touch
                    // feedback.
                    Animation myFadeInAnimation = new AlphaAnimation(0.3f, 1f);
                    myFadeInAnimation.setDuration(700);
                    v.startAnimation(myFadeInAnimation);

                    Intent intent = new Intent(GroupSettingsActivity.this,GroupUpdateActivity.class);
                    Gson gson = new Gson();
                    intent.putExtra("thread_model",gson.toJson(threadModel));
                    intent.putExtra("my_thread_id",myThreadId);
                    intent.putStringArrayListExtra("thread_list_id",threadIds);
                    // The result arrives in onActivityResult under updateGroupCode.
                    startActivityForResult(intent,AppConstants.updateGroupCode);
                }
            }
        });

        addMemberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Animation myFadeInAnimation = new AlphaAnimation(0.3f, 1f);
                myFadeInAnimation.setDuration(700);
                v.startAnimation(myFadeInAnimation);

                Intent intent = new Intent(GroupSettingsActivity.this,ActivityGroupContactList.class);
                Gson gson = new Gson();
                intent.putExtra("thread_model",gson.toJson(threadModel));
                intent.putExtra("comming_from","update");
                intent.putExtra("my_thread_id",myThreadId);
                intent.putStringArrayListExtra("thread_list_id",threadIds);
                // Unlike the edit handler, this one does not check threadModel for null before
                // serialising it.
                startActivityForResult(intent,AppConstants.addMembersCode);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
