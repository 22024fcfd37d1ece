// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    private final DocumentReference ref;
    final Map<String, Object> data;

    DocumentSnapshot(DocumentReference ref, Map<String, Object> data) {
        this.ref = ref;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public <T> T toObject(Class<T> type) {
        // Gson maps the fields, so Firestore's @PropertyName and @Exclude annotations are ignored
        // here, unlike the real mapper.
        return data == null ? null : FirebaseFirestore.GSON.fromJson(FirebaseFirestore.GSON.toJsonTree(data), type);
    }

    public Object get(String field) {
        return data == null ? null : FirebaseFirestore.field(data, field);
    }

    public String getId() {
        return ref.getId();
    }

    public DocumentReference getReference() {
        return ref;
    }
}
