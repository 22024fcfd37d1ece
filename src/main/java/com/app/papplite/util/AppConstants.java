/*
 * Holds mutable static integer codes, plus the Sinch key, secret and host that SinchManager reads
 * when it builds its client.
 */
package com.app.papplite.util;

public class AppConstants {

    public static int editProfileCode = 121;
    public static int openThreadCode = 133;
    public static int updateGroupCode = 8934;
    public static int addMembersCode =4423;
    public static int groupSettingsCode = 9023;

    //sinch
    public static String sinchAppKey = "YOUR_SINCH_APP_KEY";
    public static String sinchAppSecret = "YOUR_SINCH_APP_SECRET";
    public static String sinchHost = "clientapi.sinch.com";
}
