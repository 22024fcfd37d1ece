/*
 * Signs a user in and checks that the INSTANCE_ID_EVENT action resolves to FirebaseIDService. It
 * then starts that service and requires the current instance-ID token in two places: the
 * fcmDeviceToken field of users/{uid} in Firestore, and the profile cached as Gson JSON in
 * preferences.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.app.papplite.Model.Profile;
import com.app.papplite.Services.FirebaseIDService;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A token refresh reaches users/{uid} and the cached profile. */
public class TokenRefreshTest extends AppTest {

    @Test
    public void refreshedTokenIsSavedToUserAndCachedProfile() {
        Profile p = signIn(user("Tia"));
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        assertEquals(FirebaseIDService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(FirebaseIDService.class, intent).create().startCommand(0, 1);
        idle();
        // The expected token is read only after the service has run, so the test never fixes its
        // value.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The document read is issued only after the first idle(), so it sees whatever the service
        // wrote.
        Task<DocumentSnapshot> t = db.collection("users").document(p.getUid()).get();
        idle();
        // getResult throws while the task is not complete, hence the idle() between get() and this
        // check.
        assertEquals(token, t.getResult().get("fcmDeviceToken"));
        assertEquals(token, new Gson().fromJson(PrefManager.getString(app, PrefKeys.SocialProfile.toString()),
                Profile.class).getFcmDeviceToken());
    }
}
