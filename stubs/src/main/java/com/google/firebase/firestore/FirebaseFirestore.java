// Stand-in for the Firebase Firestore Android SDK (the real SDK is not served here); see README.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    static final Gson GSON = new Gson();
    /**
     * Every document lives only in this in-memory map, keyed by full path, and is lost with the
     * process; the SDK keeps a local cache and syncs with its server.
     */
    final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Runnable> watchers = new ArrayList<>();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        // No FirebaseApp needs to be set up here; the SDK's getInstance fails while the default
        // app is not initialized.
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    ListenerRegistration watch(Runnable w) {
        watchers.add(w);
        post(w);
        return () -> watchers.remove(w);
    }

    void changed() {
        for (Runnable w : new ArrayList<>(watchers)) post(w);
    }

    private void post(Runnable w) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (watchers.contains(w)) w.run();
        });
    }

    static <T> Task<T> task(T result, Exception e) {
        TaskCompletionSource<T> s = new TaskCompletionSource<>();
        if (e != null) s.setException(e);
        else s.setResult(result);
        return s.getTask();
    }

    static Object plain(Object o) {
        return plain(GSON.toJsonTree(o));
    }

    private static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet()) m.put(f.getKey(), plain(f.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement i : e.getAsJsonArray()) l.add(plain(i));
            return l;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        String s = p.getAsString();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException x) {
            return Double.parseDouble(s);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> toMap(Object o) {
        Object p = plain(o);
        if (!(p instanceof Map)) throw new IllegalArgumentException("Not a document: " + o);
        return (Map<String, Object>) p;
    }

    static Object field(Map<String, Object> m, String path) {
        Object v = m;
        for (String k : path.split("\\.")) {
            if (!(v instanceof Map)) return null;
            v = ((Map<?, ?>) v).get(k);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable<Object>) a).compareTo(b);
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
