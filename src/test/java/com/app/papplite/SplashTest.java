/*
 * Resolves the app's launch intent, starts Splash with it and reads the class name of the
 * component it starts next. The three tests run that route from three stored states: no sign-in, a
 * fresh sign-in, and a sign-in whose last-open time is long past. Because routeFromLauncher first
 * asserts that the launch intent targets Splash, every test also fails if the launcher entry
 * points elsewhere.
 */
package com.app.papplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.app.papplite.Activity.LoginActivity;
import com.app.papplite.Activity.MainActivity;
import com.app.papplite.Activity.Splash;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;

import org.junit.Test;

/** The launcher screen routes by login state and the age of the last open. */
public class SplashTest extends AppTest {

    private String routeFromLauncher() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        // The class name of the next component that Splash starts is the value each test compares.
        return next(start(Splash.class, launch)).getComponent().getClassName();
    }

    @Test
    public void notLoggedInGoesToLogin() {
        assertEquals(LoginActivity.class.getName(), routeFromLauncher());
    }

    @Test
    public void freshSessionGoesToMain() {
        signIn(user("Ann"));
        assertEquals(MainActivity.class.getName(), routeFromLauncher());
    }

    @Test
    public void dayOldSessionSignsOutAndGoesToLogin() {
        signIn(user("Ann"));
        // A last-open time far in the past is written after sign-in, so the stored session is
        // stale by the time Splash checks it.
        PrefManager.putString("2020-01-01 10:00:00", PrefKeys.lastOpenAppDateTime.toString(), app);
        assertEquals(LoginActivity.class.getName(), routeFromLauncher());
        // Routing to login is not enough: the stored login flag must also be cleared.
        assertFalse(PrefManager.getBoolean(app, PrefKeys.islogin.toString()));
    }
}
