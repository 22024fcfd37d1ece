/*
 * Picks the first real screen at launch. A logged-in user whose last recorded open was under a day
 * ago goes to MainActivity. A logged-in user past that limit is signed out and sent to login, and
 * anyone else goes straight to login. Every branch finishes the splash, so back does not return to
 * it.
 */
package com.app.papplite.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.app.papplite.R;
import com.app.papplite.keys.PrefKeys;
import com.app.papplite.preferences.PrefManager;
import com.app.papplite.util.CommonUtils;
import com.app.papplite.util.DialogUtils;

public class Splash extends AppCompatActivity {

    private void openNextScreen() {

        try {
            boolean isLoggedIn = PrefManager.getBoolean(getApplicationContext(), PrefKeys.islogin.toString());
            String oldDateTime = PrefManager.getString(getApplicationContext(), PrefKeys.lastOpenAppDateTime.toString());

            // A stored value of "a", compared ignoring case, is treated as no recorded open time.
            // Any exception while reading or parsing the timestamp lands in the catch below, which
            // also opens login.
            if (isLoggedIn && !oldDateTime.equalsIgnoreCase("a")) {

                if (CommonUtils.isLessThanOneDay(CommonUtils.parseUtcDate(oldDateTime), CommonUtils.getCurrentUtcDate())) {
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();

                } else {

                    DialogUtils.signOut(this);
                    startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                    finish();
                }

            } else {
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                finish();

            }

        } catch (Exception ex) {
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        openNextScreen();
    }

}
