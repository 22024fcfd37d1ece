/*
 * Hosts the home screen: a two-page tabbed pager with the chat list and settings. Once created, it
 * also listens for incoming calls on the shared call client. onCreate records the open time,
 * attaches itself to the client from SinchManager, registers the push token once, and relays any
 * call push passed in the "remote_data" extra. It then wires the pager, tabs, search box and
 * permission request. The search box, search icon and up arrow share state: showing the box hides
 * the icon and enables up, and back, the up arrow or switching to the settings tab undo that.
 */
package com.app.papplite.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.papplite.Model.PushRecieveModel;
import com.app.papplite.R;
import com.app.papplite.fragments.ChatListFragment;
import com.app.papplite.fragments.SettingsFragment;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.SinchManager;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.sinch.android.rtc.Beta;
import com.sinch.android.rtc.PushTokenRegistrationCallback;
import com.sinch.android.rtc.SinchClient;
import com.sinch.android.rtc.SinchError;
import com.sinch.android.rtc.calling.Call;
import com.sinch.android.rtc.calling.CallClient;
import com.sinch.android.rtc.calling.CallClientListener;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PushTokenRegistrationCallback, CallClientListener {

    ViewPager viewPager;
    TabLayout tabLayout;
    SectionsPagerAdapter pagerAdapter;
    ImageView createImageView;

    ImageView searchImageView;
    EditText searchEditText;
    InputMethodManager inputMethodManager;


    /**
     * Refreshed on every search edit from the fragment manager's first fragment, then asked to
     * filter its threads by the typed text.
     */
    ChatListFragment currentFragment;

    private SinchClient sinchClient;

    /**
     * Parsed from the launching intent's "remote_data" extra. onIncomingCall copies caller headers
     * from it and then clears it, so only the first call after a push-started launch gets those
     * caller extras.
     */
    private PushRecieveModel pushModel = null;

    /**
     * Must run after setupWithViewPager, because that call creates the two tabs that getTabAt(0)
     * and getTabAt(1) return. Tab 0 starts tinted white as the selected tab and tab 1 in the dark
     * unselected tint. The listener keeps the tints and the search controls in step with
     * selection.
     */
    private void setupTabs() {

        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.ic_chat));
        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.ic_settings));


        // change tab selected icon color
        tabLayout.getTabAt(0).getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        //change tab unselected icon color
        tabLayout.getTabAt(1).getIcon().setColorFilter(Color.parseColor("#153516"), PorterDuff.Mode.SRC_IN);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Position 0 is the chat list, the only page the search filters, so only that page
                // shows the search icon.
                int i = tab.getPosition();
                tab.getIcon().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

                if (i == 0) {
                    searchImageView.setVisibility(View.VISIBLE);
                } else {
                    // Leaving the chat list while searching closes the box and hides the keyboard
                    // and up arrow, the same reset onBackPressed does. Clearing the text fires the
                    // watcher, so the chat list is refiltered with an empty query.
                    if (searchEditText.getVisibility() == View.VISIBLE) {
                        searchEditText.setVisibility(View.GONE);
                        searchEditText.setText("");
                        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        getSupportActionBar().setHomeButtonEnabled(false);

                    }
                    searchImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getIcon().setColorFilter(Color.parseColor("#153516"), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the result to the fragment at the pager's current index in the fragment
        // manager's list. This relies on that list being ordered like the pages, with chats at 0
        // and settings at 1.
        Fragment fragment = getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem());
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search and restores the icon and action bar. Only when no
        // search is open does it leave the screen.
        if (searchEditText.getVisibility() == View.VISIBLE) {
            searchEditText.setVisibility(View.GONE);
            searchImageView.setVisibility(View.VISIBLE);
            searchEditText.setText("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The current UTC time is saved here; Splash reads it on the next launch to decide whether
        // the session is still under a day old.
        PrefManager.putString(CommonUtils.getCurrentUtcTimestamp(), PrefKeys.lastOpenAppDateTime.toString(), getApplicationContext());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("P-App");
        }

        // The listener added here is removed in onDestroy, so each live instance of this screen is
        // registered exactly once.
        sinchClient = SinchManager.getSinchClient(this);
        sinchClient.getCallClient().addCallClientListener(MainActivity.this);

        // Registration is attempted on every creation until tokenRegistered stores the flag. A
        // failure leaves the flag false, so the next launch tries again.
        if (!PrefManager.getBoolean(MainActivity.this, PrefKeys.isSinchPushTokenRegister.toString())) {
            Beta.createManagedPush(sinchClient).registerPushToken(MainActivity.this);
        }


        // When the screen is opened from a call push, the JSON payload is parsed into pushModel
        // and its remote message is relayed to the client. The client can then report the call
        // through onIncomingCall.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            String remoteData = extras.getString("remote_data");
            if (remoteData != null) {
                Gson gson = new Gson();
                pushModel = gson.fromJson(remoteData, PushRecieveModel.class);
                sinchClient.relayRemotePushNotificationPayload(pushModel.getRemoteMeesage());
            }
        }


        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        createImageView = findViewById(R.id.img_create);
        searchEditText = findViewById(R.id.et_search);


        searchImageView = findViewById(R.id.img_search);
        // setupWithViewPager creates one tab per adapter page, titled by getPageTitle. setupTabs
        // must come after it to find those tabs.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
        setupTabs();

        // Shared by the search icon, the tab listener and the up-arrow handler to show or hide the
        // keyboard.
        inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);


        // The FCM token is sent through CommonUtils.updateFcmToken on each creation until the
        // isDeviceTokenSaveInDb flag is set.
        if (!PrefManager.getBoolean(MainActivity.this, PrefKeys.isDeviceTokenSaveInDb.toString())) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            CommonUtils.updateFcmToken(MainActivity.this, refreshedToken);
        }


        // Opens the contact list in its chat mode: a tap on a contact starts a one-to-one chat.
        createImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ActivityGroupContactList.class).putExtra("comming_from", "chat"));
            }
        });

        searchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search swaps the icon for the text box, focuses it, forces the keyboard
                // open and shows the up arrow. onOptionsItemSelected routes that arrow to
                // onBackPressed, which closes the search.
                searchImageView.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                searchEditText.requestFocus();
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        });


        // The chat list is refiltered on every edit. The search filters only the chat list, so
        // the watcher always takes page 0's fragment, even when a swipe has already moved the pager.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                currentFragment = (ChatListFragment) getSupportFragmentManager().getFragments().get(0);
                currentFragment.filterThreads(s.toString());
            }
        });

        // The runtime permission prompt comes last, after the layout and listeners are in place.
        requestPermissions(MainActivity.this);
    }

    /**
     * On API 23 and above, asks through Dexter for audio settings, microphone, camera and
     * phone-state permissions. Below that level nothing is requested here, because those versions
     * grant permissions at install time. When a rationale is due, the request is continued at
     * once, so the system dialog appears without an extra explanation.
     */
    private void requestPermissions(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.MODIFY_AUDIO_SETTINGS,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_PHONE_STATE
                    ).withListener(new MultiplePermissionsListener() {

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {

                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).check();
        }
    }


    /**
     * Fixed two-page adapter. Title indexes match getItem positions, and getCount is 2. A position
     * above 1 gets null from getItem and an IndexOutOfBoundsException from getPageTitle.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final List<String> fragmentTitles = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentTitles.add("Chats");
            fragmentTitles.add("Settings");
        }

        @Override
        public Fragment getItem(int position) {


            switch (position) {

                case 0:
                    return ChatListFragment.newInstance();

                case 1:
                    return SettingsFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragmentTitles.get(position);
        }
    }

    /**
     * Saving the flag makes later onCreate calls skip push-token registration.
     */
    @Override
    public void tokenRegistered() {
        PrefManager.putBoolean(true, PrefKeys.isSinchPushTokenRegister.toString(), getApplicationContext());
    }

    @Override
    public void tokenRegistrationFailed(SinchError sinchError) {
        // Only a toast is shown; the flag stays false, so registration is retried on the next
        // creation.
        Toast.makeText(this, "Call token registration failed - incoming calls can't be received while app is killed!", Toast.LENGTH_LONG).show();
    }


    /**
     * Picks the video or voice screen by whether the call offers video. The call is handed over
     * through the target screen's static currentCall before that screen starts. Caller name, phone
     * and picture are added only when a push payload is held. pushModel is cleared afterwards, so
     * a later call cannot reuse that payload's caller details.
     */
    @Override
    public void onIncomingCall(CallClient callClient, Call call) {

        if (call.getDetails().isVideoOffered()) {
            Intent intent = new Intent(MainActivity.this, IncomingVideoCallActivity.class);
            IncomingVideoCallActivity.currentCall = call;
            if (pushModel != null) {
                intent.putExtra("callerName", pushModel.getCustomHeaders().get("callerName"));
                intent.putExtra("callerPhone", pushModel.getCustomHeaders().get("callerPhone"));
                intent.putExtra("callerPic", pushModel.getCustomHeaders().get("callerPic"));
            }
            startActivity(intent);
        } else {

            Intent intent = new Intent(MainActivity.this, IncommingCallActivity.class);
            IncommingCallActivity.currentCall = call;
            if (pushModel != null) {

                intent.putExtra("callerName", pushModel.getCustomHeaders().get("callerName"));
                intent.putExtra("callerPhone", pushModel.getCustomHeaders().get("callerPhone"));
                intent.putExtra("callerPic", pushModel.getCustomHeaders().get("callerPic"));

            }
            startActivity(intent);
        }

        pushModel = null;
    }

    @Override
    protected void onDestroy() {
        // The client outlives this screen; a recreated screen registers itself again.
        sinchClient.getCallClient().removeCallClientListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow hides the keyboard, then goes through onBackPressed. That closes an open
        // search or, with none open, leaves the screen.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
