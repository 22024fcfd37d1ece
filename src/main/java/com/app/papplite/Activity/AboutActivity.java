/*
 * Opens a page bundled in the app's assets by writing the address and title into the launch intent
 * before the parent screen starts.
 */
package com.app.papplite.Activity;

import android.os.Bundle;

/**
 * The about page shipped in assets, shown by WebViewActivity through its "URL" and "title" extras.
 */
public class AboutActivity extends WebViewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are written into the intent this activity was started with, ahead of
        // super.onCreate, so the parent already finds them when it builds its page.
        getIntent().putExtra("URL", "file:///android_asset/about.html").putExtra("title", "About");
        super.onCreate(savedInstanceState);
    }
}
