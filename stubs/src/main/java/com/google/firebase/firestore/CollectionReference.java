// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Random;

public class CollectionReference extends Query {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final Random RANDOM = new Random();

    CollectionReference(FirebaseFirestore db, String path) {
        super(db, path);
    }

    public DocumentReference document(String id) {
        return new DocumentReference(db, path + "/" + id);
    }

    public DocumentReference document() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return document(id.toString());
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        ref.set(data);
        return FirebaseFirestore.task(ref, null);
    }
}
