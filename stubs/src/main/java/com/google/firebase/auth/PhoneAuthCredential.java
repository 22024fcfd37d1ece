// Stand-in for Firebase Auth's phone credential (the SDK is not served here); see README.
package com.google.firebase.auth;

public class PhoneAuthCredential {

    final String verificationId;
    final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
