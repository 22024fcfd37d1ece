/*
 * Keys for stored preferences; callers pass a constant's toString(), such as SocialProfile, as the
 * key.
 */
package com.app.papplite.keys;

public enum PrefKeys {
     islogin,LoginPrimaryKey ,lastOpenAppDateTime, SocialProfile, isDeviceTokenSaveInDb, isFBPIDRetrieve,NotificationCount, FirstTimeLaunch, isSinchPushTokenRegister;
}
