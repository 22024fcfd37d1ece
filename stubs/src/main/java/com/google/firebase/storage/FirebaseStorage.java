// Stand-in for Firebase Storage (the SDK is not served here); see README. Objects are kept under the app's files dir.
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference("");
    }
}
