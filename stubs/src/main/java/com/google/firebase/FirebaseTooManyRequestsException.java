// Stand-in for the Firebase SDK's quota exception (the SDK is not served here); see README.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
