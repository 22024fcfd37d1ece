/*
 * Keeps the request codes for screens started for a result under readable names. Each one equals
 * an AppConstants value, so a result matches whichever of the two names the caller used.
 */
package com.app.papplite.utils;

import com.app.papplite.util.AppConstants;

public class RequestCodes {

    /**
     * ThreadAdapter opens a chat with AppConstants.openThreadCode, so the chat's result comes
     * back under this code.
     */
    public static final int OPEN_THREAD = AppConstants.openThreadCode;

    public static final int EDIT_PROFILE = AppConstants.editProfileCode;
}
