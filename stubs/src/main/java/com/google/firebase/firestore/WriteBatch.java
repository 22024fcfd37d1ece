// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WriteBatch {

    private interface Op {
        void apply(Map<String, Map<String, Object>> docs) throws FirebaseFirestoreException;
    }

    private final FirebaseFirestore db;
    private final List<Op> ops = new ArrayList<>();

    WriteBatch(FirebaseFirestore db) {
        this.db = db;
    }

    public WriteBatch set(DocumentReference ref, Object data) {
        Map<String, Object> m = FirebaseFirestore.toMap(data);
        ops.add(d -> d.put(ref.path, m));
        return this;
    }

    public WriteBatch set(DocumentReference ref, Object data, SetOptions options) {
        Map<String, Object> m = FirebaseFirestore.toMap(data);
        ops.add(d -> d.put(ref.path, merge(d.get(ref.path), m)));
        return this;
    }

    public WriteBatch update(DocumentReference ref, String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put(field, FirebaseFirestore.plain(value));
        // A trailing field name without a value is dropped silently here, whereas the SDK throws
        // IllegalArgumentException for an odd count.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2)
            fields.put((String) moreFieldsAndValues[i], FirebaseFirestore.plain(moreFieldsAndValues[i + 1]));
        ops.add(d -> {
            Map<String, Object> doc = d.get(ref.path);
            if (doc == null) throw new FirebaseFirestoreException("No document to update: " + ref.path);
            for (Map.Entry<String, Object> f : fields.entrySet()) doc = put(doc, f.getKey(), f.getValue());
            d.put(ref.path, doc);
        });
        return this;
    }

    public WriteBatch delete(DocumentReference ref) {
        ops.add(d -> d.remove(ref.path));
        return this;
    }

    /**
     * A batch can be committed again here and re-applies its writes; the SDK throws
     * IllegalStateException once commit() has been called.
     */
    public Task<Void> commit() {
        TreeMap<String, Map<String, Object>> docs = new TreeMap<>(db.docs);
        try {
            for (Op op : ops) op.apply(docs);
        } catch (FirebaseFirestoreException e) {
            return FirebaseFirestore.task(null, e);
        }
        db.docs.clear();
        db.docs.putAll(docs);
        db.changed();
        return FirebaseFirestore.task(null, null);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> into, Map<String, Object> from) {
        Map<String, Object> r = into == null ? new LinkedHashMap<>() : new LinkedHashMap<>(into);
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = r.get(e.getKey());
            r.put(e.getKey(), old instanceof Map && e.getValue() instanceof Map
                    ? merge((Map<String, Object>) old, (Map<String, Object>) e.getValue()) : e.getValue());
        }
        return r;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> put(Map<String, Object> m, String path, Object value) {
        Map<String, Object> r = new LinkedHashMap<>(m);
        int dot = path.indexOf('.');
        if (dot < 0) {
            r.put(path, value);
        } else {
            Object sub = r.get(path.substring(0, dot));
            r.put(path.substring(0, dot), put(sub instanceof Map ? (Map<String, Object>) sub : new LinkedHashMap<>(), path.substring(dot + 1), value));
        }
        return r;
    }
}
