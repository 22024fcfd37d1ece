/*
 * Walks through sign-in screen by screen. LoginActivity checks the number and starts verification,
 * VerificationActivity checks the SMS code, and InitialProfileActivity creates or restores the
 * stored profile. Each next screen is read with next() and started by hand, so intents carry the
 * phone, verificationId and uid between steps. submit() fills one field, taps the shared submit
 * button and idles, so auth and database work finishes before assertions run. saved() reads the
 * user document back the same way and gives null when no document exists.
 */
package com.app.papplite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.papplite.Activity.*;
import com.app.papplite.Model.Profile;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/** Phone number, SMS code, first profile. */
public class SignInTest extends AppTest {

    private static void submit(Activity a, int field, String text) {
        ((EditText) a.findViewById(field)).setText(text);
        a.findViewById(R.id.submit_btn).performClick();
        idle();
    }

    private static String error(Activity a, int layout) {
        // String.valueOf turns a missing error into the text "null", so a comparison never throws.
        return String.valueOf(((TextInputLayout) a.findViewById(layout)).getError());
    }

    private static LoginActivity login() {
        LoginActivity a = start(LoginActivity.class, null);
        ((CountryCodePicker) a.findViewById(R.id.country_code)).setCountryForNameCode("US");
        return a;
    }

    private InitialProfileActivity profileScreen(String uid, String phone) {
        return start(InitialProfileActivity.class, new Intent(app, InitialProfileActivity.class)
                .putExtra("uid", uid).putExtra("phone", phone));
    }

    private Profile saved(String uid) {
        Task<DocumentSnapshot> t = db.collection("users").document(uid).get();
        idle();
        return t.getResult().toObject(Profile.class);
    }

    @Test
    public void phoneSignInChecksNumberAndStartsVerification() {
        LoginActivity a = login();
        submit(a, R.id.et_phne, "");
        assertEquals("Please enter phone number", error(a, R.id.input_layout_phone));
        // Two digits are rejected as invalid, and no screen is started.
        submit(a, R.id.et_phne, "12");
        assertEquals("Invalid phone number", error(a, R.id.input_layout_phone));
        assertNull(next(a));
        submit(a, R.id.et_phne, "2015550123");
        Intent i = next(a);
        assertEquals(VerificationActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("+12015550123", i.getStringExtra("phone"));
        // The verificationId must be passed on for the code screen to verify against.
        assertNotNull(i.getStringExtra("verificationId"));
    }

    @Test
    public void codeCheckRejectsBadCodesAndSignsIn() {
        LoginActivity l = login();
        submit(l, R.id.et_phne, "2015550142");
        VerificationActivity v = start(VerificationActivity.class, next(l));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuth");
        // The code is the last six characters of the newest FirebaseAuth log message.
        String sms = logs.get(logs.size() - 1).msg, code = sms.substring(sms.length() - 6);
        submit(v, R.id.et_code, "");
        assertEquals("Please enter code", error(v, R.id.input_layout_code));
        submit(v, R.id.et_code, "12345");
        assertEquals("Please enter 6-digit code", error(v, R.id.input_layout_code));
        // Picks a six-digit code that can't equal the real one, so the check is sure to fail.
        submit(v, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        assertEquals("Verification failed due to invalid code. Please try again", ShadowToast.getTextOfLatestToast());
        assertNull(next(v));
        submit(v, R.id.et_code, code);
        Intent i = next(v);
        assertEquals(InitialProfileActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("+12015550142", i.getStringExtra("phone"));
        assertNotNull(i.getStringExtra("uid"));
        // After the right code the user is signed in, and the uid passed on is the signed-in
        // user's.
        assertEquals(FirebaseAuth.getInstance().getUid(), i.getStringExtra("uid"));
    }

    @Test
    public void businessAccountGetsDialogAndNoSave() {
        Profile biz = user("Biz");
        // A profile already stored for this phone with an organization code set makes the number a
        // business account.
        biz.setOrganizationCode("acme");
        db.collection("users").document(biz.getUid()).set(biz);
        // A random uid keeps this run from clashing with documents left by other tests.
        String uid = "u" + UUID.randomUUID();
        InitialProfileActivity a = profileScreen(uid, biz.getPhoneNumber());
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Business Account", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
        submit(a, R.id.et_name, "Bob");
        // On a business account the submit writes nothing under the new uid, leaves the existing
        // profile unchanged and opens no screen.
        assertNull(saved(uid));
        assertEquals("Biz", saved(biz.getUid()).getName());
        assertNull(next(a));
    }

    @Test
    public void newUserAcceptsTermsAndSavesFreeProfile() {
        // The number lands between 2012000000 and 2019999998, so each run is likely to use a phone
        // with no stored profile.
        String uid = "u" + UUID.randomUUID(), phone = "+1" + (2012000000L + (long) (Math.random() * 7999999));
        InitialProfileActivity a = profileScreen(uid, phone);
        Dialog terms = ShadowDialog.getLatestDialog();
        terms.findViewById(R.id.btn_agree).performClick();
        // Agreeing without ticking the terms box leaves the dialog open.
        assertTrue(terms.isShowing());
        ((CheckBox) terms.findViewById(R.id.cb_terms)).setChecked(true);
        terms.findViewById(R.id.btn_agree).performClick();
        assertFalse(terms.isShowing());
        submit(a, R.id.et_name, " ");
        assertEquals("Please enter name", error(a, R.id.input_layout_name));
        submit(a, R.id.et_name, "Ann");
        Profile p = saved(uid);
        assertEquals("Ann", p.getName());
        assertEquals(phone, p.getPhoneNumber());
        // substring(2) drops the +1, leaving the ten digits.
        assertEquals(phone.substring(2), p.getLastTenDigit());
        // A new user gets the free organization code.
        assertEquals("free", p.getOrganizationCode());
        Profile cached = new Gson().fromJson(PrefManager.getString(app, PrefKeys.SocialProfile.toString()), Profile.class);
        assertEquals(uid, cached.getUid());
        // The cached profile and the login flag must both be set by the time MainActivity opens.
        assertTrue(PrefManager.getBoolean(app, PrefKeys.islogin.toString()));
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void earlierProfileIsFoundAndPickedPictureUploaded() throws Exception {
        Profile old = user("Cy");
        // The screen is opened with a new uid and an existing profile's phone; it fills in the
        // earlier name, and the save goes to the old uid, as saved(old.getUid()) shows.
        InitialProfileActivity a = profileScreen("u" + UUID.randomUUID(), old.getPhoneNumber());
        assertEquals("Cy", ((EditText) a.findViewById(R.id.et_name)).getText().toString());
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // The decoded bytes go into a cache file whose Uri is given back as the picker's result.
        File f = new File(app.getCacheDir(), "pic.png");
        Files.write(f.toPath(), png);
        a.findViewById(R.id.dp_image).performClick();
        // The picker is started for a result, and answering it with the file's Uri sets the
        // picture to upload.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(f)));
        // The upload's download address can't be fetched: the dialog closes with a message, and a retry saves.
        a.findViewById(R.id.submit_btn).performClick();
        dropUploads();
        idle();
        assertEquals("Problem occured while uploading profile pic", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A retry with a new name uploads again and this time saves the profile.
        submit(a, R.id.et_name, "Cy Two");
        Profile p = saved(old.getUid());
        assertEquals("Cy Two", p.getName());
        // The stored image address points to a different file with the same bytes, so the picture
        // was uploaded instead of the local Uri being saved.
        assertArrayEquals(png, Files.readAllBytes(new File(Uri.parse(p.getImage()).getPath()).toPath()));
        assertNotEquals(Uri.fromFile(f).toString(), p.getImage());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
    }
}
