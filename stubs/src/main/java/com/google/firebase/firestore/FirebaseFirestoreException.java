// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    /**
     * Only a message is kept here; the SDK's exception also carries a Code such as NOT_FOUND.
     */
    FirebaseFirestoreException(String message) {
        super(message);
    }
}
