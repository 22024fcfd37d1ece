// Stand-in for Firebase Auth's bad-credential exception (the SDK is not served here); see README.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

/**
 * Here this extends FirebaseException directly and has no error code; in the SDK it extends
 * FirebaseAuthException and carries one.
 */
public class FirebaseAuthInvalidCredentialsException extends FirebaseException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
