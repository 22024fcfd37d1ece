// Stand-in for the Firebase SDK's base exception (the SDK is not served here); see README.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
