// Stand-in for Firebase Auth's user (the SDK is not served here); see README.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
