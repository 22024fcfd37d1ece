package com.app.papplite.api;

public interface SelectionListener {

    /**
     * Called with the position of the item that was selected.
     */
    void onItemSelected(int selectedItemPosition);
}
