/*
 * Pairs the two callbacks for changes to a contact selection; neither says which contact changed.
 */
package com.app.papplite.api;

/**
 * Told when a contact joins the selection and when one is taken out of it.
 */
public interface ContactSelectionListener {

    void onContactSelected();

    void onContactRemoved();
}
