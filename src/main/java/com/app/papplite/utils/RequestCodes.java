package com.app.papplite.utils;

import com.app.papplite.util.AppConstants;

public class RequestCodes {

    /**
     * ThreadAdapter opens a chat with AppConstants.secondCode, so the chat's result comes back
     * under this code.
     */
    public static final int OPEN_THREAD = AppConstants.secondCode;

    public static final int EDIT_PROFILE = 121;
}
