/*
 * Provides the base set-up for every app test. Before each test it starts a local HTTP server that
 * answers every request with the same success body, and it points the static ApiClient.httpClient
 * at that server. It also takes the Robolectric application and Firestore instances and grants the
 * app's runtime permissions. Helpers then create users, sign one in, start activities and flush
 * the main looper. After each test it stops the Sinch client, runs pending work and shuts the
 * server down.
 */
package com.app.papplite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.app.papplite.Model.Profile;
import com.app.papplite.network.ApiClient;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.SinchManager;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Shared set-up: the app's permissions granted, users made in the Firestore stand-in (which lives
 * for the whole run, so every test makes its own), the signed-in user stored as the app does, and
 * ApiClient's own OkHttp client sent to a local FCM server instead of the outside host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected FirebaseFirestore db;
    /**
     * JUnit makes a new test object for each test method, so each test gets a fresh server; a
     * server that has been shut down can't be started again.
     */
    protected MockWebServer fcm = new MockWebServer();

    @Before
    public void setUpApp() throws IOException {
        // Every request gets the same body whatever its path or payload, so any push send the app
        // makes reports success.
        fcm.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("{\"success\":\"1\",\"failure\":\"0\"}");
            }
        });
        fcm.start();
        // Keeps each request's path and query but rewrites its scheme, host and port to the local
        // server. The app's request code then runs unchanged. Because the field is static, every
        // later use of ApiClient.httpClient in the run goes to this server.
        ApiClient.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(fcm.getHostName()).port(fcm.getPort()).build())
                .build())).build();
        app = RuntimeEnvironment.getApplication();
        db = FirebaseFirestore.getInstance();
        // The permissions are granted before any activity starts, so the app's permission checks
        // pass without asking.
        shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.READ_PHONE_STATE",
                "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    @After
    public void tearDownApp() throws IOException {
        // Stops the app's Sinch client through its static manager so no client carries into the
        // next test. Idling runs any main-looper work still pending before the server closes.
        SinchManager.stopSinchClient();
        idle();
        fcm.shutdown();
    }

    /**
     * Runs every main-looper task that is due. Firestore callbacks and UI updates land there, so
     * the helpers call this after each write or start.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A registered user with a unique uid and ten-digit number, stored in users/{uid}. */
    protected Profile user(String name) {
        // Gives a number from 1000000000 up to 9999999998, always ten digits. For example,
        // Math.random() of 0.5 gives 4499999999 after the cast, plus 1000000000 is 5499999999.
        String digits = String.valueOf(1000000000L + (long) (Math.random() * 8999999999L));
        // The phone number is "+1" followed by the same ten digits that are also passed on their
        // own, and the random uid keeps users from different tests apart.
        Profile p = new Profile(name, "+1" + digits, "", "u" + UUID.randomUUID(), "token-" + name, false, true, false,
                "1", digits, CommonUtils.getCurrentUtcTimestamp());
        p.setOrganizationCode("free");
        // The write returns without waiting, so idle lets it land before anything reads
        // users/{uid}.
        db.collection("users").document(p.getUid()).set(p);
        idle();
        return p;
    }

    /** Signs the user in on this device the way InitialProfileActivity leaves it. */
    protected Profile signIn(Profile p) {
        // The whole profile is stored as Gson JSON next to the login flag and a current open time,
        // so the app's reads of these keys see a signed-in user.
        PrefManager.putString(new Gson().toJson(p), PrefKeys.SocialProfile.toString(), app);
        PrefManager.putBoolean(true, PrefKeys.islogin.toString(), app);
        PrefManager.putString(CommonUtils.getCurrentUtcTimestamp(), PrefKeys.lastOpenAppDateTime.toString(), app);
        return p;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // already on screen. Idle then finishes the loads it began.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return a;
    }

    /** Loses every stored upload, as a dropped connection loses the object behind a finished upload. */
    protected void dropUploads() {
        // listFiles returns null when the directory doesn't exist, meaning nothing was uploaded;
        // the loop then runs over an empty array.
        File[] files = new File(app.getFilesDir(), "firebase-storage/images").listFiles();
        for (File f : files == null ? new File[0] : files) f.delete();
    }

    protected static Intent next(Activity a) {
        // Removes and returns the next intent the activity started; it gives null once none are
        // left.
        return shadowOf(a).getNextStartedActivity();
    }
}
