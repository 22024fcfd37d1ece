// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
