// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    private final List<QueryDocumentSnapshot> docs;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> docs, List<DocumentChange> changes) {
        this.docs = docs;
        this.changes = changes;
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(docs);
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return docs.iterator();
    }
}
