package com.app.papplite.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {

    public static void putString(String s, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putString(key, s);
        // commit writes synchronously and blocks the calling thread until saved.
        editor.commit();
    }

    public static void putBoolean(boolean bool, String key, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MyPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, bool);
        editor.commit();
    }

    public static boolean getBoolean2(Context context, String Key) {
        // A key that is absent reads as false.
        return context.getSharedPreferences("MyPref", 0).getBoolean(Key, false);
    }

    public static String getString2(Context context, String Key) {
        // An absent key returns "a", not null, so callers never see null here.
        return context.getSharedPreferences("MyPref", 0).getString(Key, "a");
    }

    /**
     * Mode 0 is MODE_PRIVATE, the same file the putters use; every key in it is removed, not only
     * login ones.
     */
    public static void clear2(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("MyPref", 0);
        sharedPref.edit().clear().commit();
    }


}
