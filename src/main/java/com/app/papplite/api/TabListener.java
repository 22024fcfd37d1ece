package com.app.papplite.api;

public interface TabListener {

    void onTabSelected(int position);

    /**
     * Called when an already selected tab is picked again, apart from onTabSelected.
     */
    void onTabReselected(int position);
}
