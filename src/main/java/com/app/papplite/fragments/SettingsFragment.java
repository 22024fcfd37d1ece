/*
 * Shows the settings screen: the user's name and photo from the profile stored as JSON in
 * preferences, a version text, and rows that open the profile editor, share text, open the about
 * screen, start an email or confirm logout. When the profile editor returns RESULT_OK with
 * isProfileUpdate set to "true", the profile is read again from preferences and the name and photo
 * are redrawn.
 */
package com.app.papplite.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.papplite.Activity.AboutActivity;
import com.app.papplite.Activity.DetailProfileActivity;
import com.app.papplite.Model.Profile;
import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;
import com.app.papplite.utils.RequestCodes;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class SettingsFragment extends Fragment {
    LinearLayout editProfileLayout, shareLayout, aboutLayout, contactUsLayout, logoutLayout;
    TextView versionText, nameText;
    CircleImageView profileImage;


    Profile profile;
     int requestCode = RequestCodes.EDIT_PROFILE;

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Always sets the name, but loads the photo only when the image string is not blank after
     * trimming; otherwise the view keeps its current drawable. Picasso shows a placeholder while
     * loading and an error image if the load fails.
     */
    private void updateProfileViews() {

        nameText.setText(profile.getName());
        if (profile.getImage().trim().length() != 0) {
            Picasso.with(getContext())
                    .load(profile.getImage())
                    .fit()
                    .centerCrop()
                    .error(R.drawable.error_image)
                    .placeholder(R.drawable.img_default_pic)
                    .into(profileImage);
        }
    }

    /**
     * Rereads the profile from preferences rather than taking it from the result, so an update
     * shows only once the new profile is saved there. A null data or a missing extra throws an
     * exception, which is caught and leaves the screen unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RequestCodes.EDIT_PROFILE) {
            if (resultCode == Activity.RESULT_OK) {
                String isUpdate;
                try {
                    isUpdate = (String) data.getSerializableExtra("isProfileUpdate");
                    if (isUpdate.equalsIgnoreCase("true")) {
                        profile = new Gson().fromJson(PrefManager.getString(getContext(), PrefKeys.SocialProfile.toString()), Profile.class);
                        updateProfileViews();
                    }
                } catch (Exception c) {

                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        editProfileLayout = view.findViewById(R.id.edit_profile_layout);
        shareLayout = view.findViewById(R.id.share_layout);
        aboutLayout = view.findViewById(R.id.about_layout);
        contactUsLayout = view.findViewById(R.id.contact_us_layout);
        logoutLayout = view.findViewById(R.id.logout_layout);
        versionText = view.findViewById(R.id.tv_version);
        nameText = view.findViewById(R.id.tv_name);
        profileImage = view.findViewById(R.id.dp_image);
        CommonUtils.setupAdLinks(view, getActivity());

        versionText.setText("Version 1.0 (3)");
        // The profile is parsed from the SocialProfile JSON before updateProfileViews, which reads
        // it.
        profile = new Gson().fromJson(PrefManager.getString(getContext(), PrefKeys.SocialProfile.toString()), Profile.class);
        updateProfileViews();
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent detailProfileIntent = new Intent(getContext(), DetailProfileActivity.class);
                // Started from the hosting activity with the EDIT_PROFILE request code.
                getActivity().startActivityForResult(detailProfileIntent, RequestCodes.EDIT_PROFILE);
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.shareText(getContext(), getResources().getString(R.string.share_content_family));

            }
        });

        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent aboutIntent = new Intent(getContext(), AboutActivity.class);
                getActivity().startActivity(aboutIntent);
            }
        });

        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts an email to the contact address and passes empty strings for the other
                // two arguments.
                CommonUtils.sendEmail(getContext(), "sales@vendor.example","","");
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only shows a confirmation dialog; the logout itself is left to DialogUtils.
                DialogUtils.showLogoutDialog(getContext(), "Log Out", "Do you really want to log out?");
            }
        });


        return view;
    }

}
