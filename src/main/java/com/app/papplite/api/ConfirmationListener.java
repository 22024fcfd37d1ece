package com.app.papplite.api;

/**
 * Two-way answer callback: onPositive to accept, onNegative to decline.
 */
public interface ConfirmationListener {

    void onPositive();

    void onNegative();
}
