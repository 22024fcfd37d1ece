// Stand-in for Firebase Auth's sign-in result (the SDK is not served here); see README.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
