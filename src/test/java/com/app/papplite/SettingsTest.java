/*
 * Drives the settings tab of MainActivity, DetailProfileActivity and AboutActivity.
 * openSettingsTab signs in, starts MainActivity and selects the second tab. tab() then looks up
 * views in the second fragment of the fragment manager, so it depends on the fragment order
 * matching the tab order. chooserTarget taps a row and unwraps the intent inside the chooser it
 * starts. profileScreen opens DetailProfileActivity directly for a new signed-in user, without
 * going through the tab.
 */
package com.app.papplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.app.papplite.Activity.AboutActivity;
import com.app.papplite.Activity.DetailProfileActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Activity.Splash;
import com.app.papplite.Model.Profile;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.google.firebase.firestore.DocumentReference;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** The settings tab, profile editing, the about page and the ad links. */
public class SettingsTest extends AppTest {
    /**
     * Set by openSettingsTab, and tab() and chooserTarget read it, so that call must come first.
     */
    private MainActivity main;

    private void openSettingsTab(Profile me) {
        signIn(me);
        main = start(MainActivity.class, new Intent(app, MainActivity.class));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Lets the tab switch finish before any of its views are looked up.
        idle();
    }

    private View tab(int id) {
        // Index 1 assumes the chats fragment is first in the fragment list and settings second.
        return main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(id);
    }

    private String name() {
        return ((TextView) tab(R.id.tv_name)).getText().toString();
    }

    private Intent chooserTarget(int row) {
        tab(row).performClick();
        Intent chooser = next(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share or mail intent in EXTRA_INTENT, and the assertions
        // check that inner intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private DetailProfileActivity profileScreen() {
        signIn(user("Ann"));
        return start(DetailProfileActivity.class, new Intent(app, DetailProfileActivity.class));
    }

    @Test
    public void settingsTabShowsProfileSharesMailsAndLogsOut() {
        openSettingsTab(user("Ann"));
        assertEquals("Ann", name());
        assertEquals(app.getString(R.string.share_content_family), chooserTarget(R.id.share_layout).getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = chooserTarget(R.id.contact_us_layout);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"sales@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Confirming logout in the dialog must clear the MyPref preferences, open Splash and
        // finish MainActivity.
        tab(R.id.logout_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_yes).performClick();
        idle();
        assertTrue(app.getSharedPreferences("MyPref", 0).getAll().isEmpty());
        assertEquals(Splash.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void editedProfileIsMergedStoredAndRefreshesTheTab() {
        Profile me = user("Ann");
        openSettingsTab(me);
        tab(R.id.edit_profile_layout).performClick();
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        // The edit screen is started for a result, and receiveResult below hands the result back
        // under this same request.
        assertEquals(121, edit.requestCode);
        DetailProfileActivity d = start(DetailProfileActivity.class, edit.intent);
        ((EditText) d.findViewById(R.id.et_name)).setText("Bea");
        // Clicking the family switch moves away from the default patient role, so the save has a
        // change to write.
        d.findViewById(R.id.swtch_patient_family).performClick();
        d.findViewById(R.id.tv_save).performClick();
        idle();
        DocumentReference doc = db.collection("users").document(me.getUid());
        assertEquals("Bea", ChatListTest.field(doc, "name"));
        assertEquals(true, ChatListTest.field(doc, "isPatientFamilyMemeber"));
        assertEquals("free", ChatListTest.field(doc, "organizationCode")); // kept by the merge
        // The profile cached in preferences is updated too, not only the stored document.
        assertEquals("Bea", new Gson().fromJson(PrefManager.getString(app, PrefKeys.SocialProfile.toString()), Profile.class).getName());
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertEquals("true", shadowOf(d).getResultIntent().getStringExtra("isProfileUpdate"));
        // Handing the result back to MainActivity makes the tab show the new name.
        shadowOf(main).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        assertEquals("Bea", name());
    }

    @Test
    public void blankNameErrsRolesExcludeEachOtherAndNoChangeClosesWithoutResult() {
        DetailProfileActivity d = profileScreen();
        EditText name = d.findViewById(R.id.et_name);
        // A name of only spaces is refused with an error, and the screen stays open.
        name.setText("  ");
        d.findViewById(R.id.tv_save).performClick();
        assertEquals("Please enter name", ((TextInputLayout) d.findViewById(R.id.input_layout_name)).getError());
        assertFalse(d.isFinishing());
        Switch pro = d.findViewById(R.id.swtch_professional), patient = d.findViewById(R.id.swtch_patient),
                family = d.findViewById(R.id.swtch_patient_family);
        pro.performClick(); // user() makes a patient
        // Turning a switch on unchecks the one that was on before.
        assertFalse(patient.isChecked());
        family.performClick();
        assertFalse(pro.isChecked());
        patient.performClick();
        assertFalse(family.isChecked());
        // Name and role are back where they started, so with nothing changed the save just
        // finishes with RESULT_CANCELED and no result intent.
        name.setText("Ann");
        d.findViewById(R.id.tv_save).performClick();
        idle();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        assertNull(shadowOf(d).getResultIntent());
    }

    @Test
    public void aboutShowsTheBundledPage() {
        openSettingsTab(user("Ann"));
        tab(R.id.about_layout).performClick();
        AboutActivity about = start(AboutActivity.class, next(main));
        // The page is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/about.html", shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl());
        assertEquals("About", ((Toolbar) about.findViewById(R.id.toolbar)).getTitle().toString());
    }

    @Test
    public void eachAdImageOpensItsLink() {
        DetailProfileActivity d = profileScreen();
        // The two arrays are parallel: the image at each index must open the URL in the string
        // resource at the same index.
        int[] images = {R.id.img_ad_amazon, R.id.img_ad_intelidos, R.id.img_ad_mhp, R.id.img_ad_google, R.id.img_ad_premier, R.id.img_ad_advance};
        int[] urls = {R.string.url_ad1, R.string.url_ad2, R.string.url_ad3, R.string.url_ad4, R.string.url_ad5, R.string.url_ad6};
        for (int i = 0; i < 6; i++) {
            d.findViewById(images[i]).performClick();
            Intent view = next(d);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(app.getString(urls[i])), view.getData());
        }
    }
}
