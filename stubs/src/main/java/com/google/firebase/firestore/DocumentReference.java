// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;
import java.util.Objects;

/**
 * This stub's listener never receives an error, unlike Firestore, which reports failures such as
 * denied permission through the second argument.
 */
public class DocumentReference {

    private final FirebaseFirestore db;
    final String path;

    DocumentReference(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(db, path + "/" + name);
    }

    public Task<Void> set(Object data) {
        return db.batch().set(this, data).commit();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return db.batch().set(this, data, options).commit();
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return db.batch().update(this, field, value, moreFieldsAndValues).commit();
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.task(new DocumentSnapshot(this, db.docs.get(path)), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Object[] last = {this};
        return db.watch(() -> {
            Map<String, Object> data = db.docs.get(path);
            if (last[0] != this && Objects.equals(last[0], data)) return;
            last[0] = data;
            listener.onEvent(new DocumentSnapshot(this, data), null);
        });
    }
}
