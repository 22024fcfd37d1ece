/*
 * Wraps one private SharedPreferences file named "MyPref" with static put, get and clear helpers.
 * Every write uses commit, so it finishes synchronously before the method returns.
 */
package com.app.papplite.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    public static void putString(String s, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString(key, s);
        // commit writes on the calling thread and returns a success flag, which is ignored here.
        editor.commit();
    }

    public static void putBoolean(boolean bool, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, bool);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false.
        return context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static String getString(Context context, String key) {
        // A missing key returns the string "a", not null, so callers that parse the value get that
        // string.
        return context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).getString(key, "a");
    }

    /**
     * The same file the putters use; every key in it is removed, not only login ones.
     */
    public static void clear(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
    }


}
