package com.app.papplite.util;

public class AppConstants {

    public static int firstCode = 121;
    public static int secondCode = 133;
    public static int thirdCode = 8934;
    public static int fourthCode =4423;
    public static int fifthCode = 9023;

    //sinch
    public static String sinchAppKey = "YOUR_SINCH_APP_KEY";
    /**
     * SinchManager repeats the key, secret and host inline, so changing these alone has no effect
     * there.
     */
    public static String sinchAppSecret = "YOUR_SINCH_APP_SECRET";
    public static String sinchHost = "clientapi.sinch.com";
}
