// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    public enum Direction {ASCENDING, DESCENDING}

    final FirebaseFirestore db;
    final String path;
    private final List<Object[]> where = new ArrayList<>();
    private final List<Object[]> order = new ArrayList<>();
    private Object[] after;
    private long limit = Long.MAX_VALUE;

    Query(FirebaseFirestore db, String path) {
        this.db = db;
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(db, path);
        q.where.addAll(where);
        q.order.addAll(order);
        q.after = after;
        q.limit = limit;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.where.add(new Object[]{field, FirebaseFirestore.plain(value)});
        return q;
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.order.add(new Object[]{field, direction});
        return q;
    }

    /**
     * Only plain values are compared here, in orderBy order; the SDK also accepts a
     * DocumentSnapshot and uses its orderBy field values, while a snapshot passed here is compared
     * as one plain value.
     */
    public Query startAfter(Object... values) {
        Query q = copy();
        q.after = values;
        return q;
    }

    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = run();
        List<DocumentChange> changes = new ArrayList<>();
        for (QueryDocumentSnapshot d : docs) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
        return FirebaseFirestore.task(new QuerySnapshot(docs, changes), null);
    }

    /**
     * The listener here never receives an error and only reacts to commits made in this process;
     * the SDK's listener also reports server changes and can pass a FirebaseFirestoreException.
     */
    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Map<String, QueryDocumentSnapshot> last = new LinkedHashMap<>();
        boolean[] first = {true};
        return db.watch(() -> {
            List<QueryDocumentSnapshot> docs = run();
            List<DocumentChange> changes = new ArrayList<>();
            Map<String, QueryDocumentSnapshot> now = new LinkedHashMap<>();
            for (QueryDocumentSnapshot d : docs) {
                now.put(d.getId(), d);
                QueryDocumentSnapshot old = last.get(d.getId());
                if (old == null) changes.add(new DocumentChange(DocumentChange.Type.ADDED, d));
                else if (!old.data.equals(d.data)) changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, d));
            }
            for (QueryDocumentSnapshot old : last.values())
                if (!now.containsKey(old.getId())) changes.add(new DocumentChange(DocumentChange.Type.REMOVED, old));
            if (changes.isEmpty() && !first[0]) return;
            first[0] = false;
            last.clear();
            last.putAll(now);
            listener.onEvent(new QuerySnapshot(docs, changes), null);
        });
    }

    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        String prefix = path + "/";
        for (Map.Entry<String, Map<String, Object>> e : db.docs.tailMap(prefix).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) break;
            if (key.indexOf('/', prefix.length()) < 0 && matches(e.getValue()))
                out.add(new QueryDocumentSnapshot(new DocumentReference(db, key), e.getValue()));
        }
        out.sort((a, b) -> position(a.data, b.data, order.size()));
        if (after != null) out.removeIf(d -> position(d.data, null, after.length) <= 0);
        return out.size() > limit ? new ArrayList<>(out.subList(0, (int) limit)) : out;
    }

    private boolean matches(Map<String, Object> doc) {
        for (Object[] w : where) {
            Object v = FirebaseFirestore.field(doc, (String) w[0]);
            if (v instanceof Number && w[1] instanceof Number ? FirebaseFirestore.compare(v, w[1]) != 0 : !Objects.equals(v, w[1]))
                return false;
        }
        for (Object[] o : order) if (FirebaseFirestore.field(doc, (String) o[0]) == null) return false;
        return true;
    }

    /** Compares doc with other (or, when other is null, with the startAfter values) on the first n orderBy fields. */
    private int position(Map<String, Object> doc, Map<String, Object> other, int n) {
        for (int i = 0; i < n && i < order.size(); i++) {
            String f = (String) order.get(i)[0];
            int c = FirebaseFirestore.compare(FirebaseFirestore.field(doc, f), other == null ? after[i] : FirebaseFirestore.field(other, f));
            if (c != 0) return order.get(i)[1] == Direction.DESCENDING ? -c : c;
        }
        return 0;
    }
}
