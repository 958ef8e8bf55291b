// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database, not served on Maven Central).
// The database is an in-memory tree in this process: Maps keyed by child name, leaves String, Boolean,
// Long or Double. Beans are stored through Gson, null deletes and empty nodes vanish. Listener callbacks
// and completion callbacks are posted to the main looper, never run during the call.
package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();
    /**
     * Every reference's toString starts with this fixed host, while Firebase uses the project's
     * own database URL.
     */
    private static final String HOST = "https://db.stand-in.example/";
    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final DatabaseReference ref;
        final Object listener;
        boolean active = true;

        Registration(DatabaseReference ref, Object listener) {
            this.ref = ref;
            this.listener = listener;
        }
    }

    /**
     * Needs no FirebaseApp, whereas the real getInstance throws IllegalStateException when the
     * default FirebaseApp was never initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Firebase throws a DatabaseException for paths holding '.', '#', '$', '[' or ']', but this
     * stub accepts any segment and only drops empty ones.
     */
    static List<String> segments(String path) {
        List<String> list = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) list.add(s);
        }
        return list;
    }

    static String join(String base, String path) {
        List<String> all = segments(base);
        all.addAll(segments(path));
        return String.join("/", all);
    }

    static String url(String path) {
        StringBuilder sb = new StringBuilder(HOST);
        for (String s : segments(path)) {
            if (sb.length() > HOST.length()) sb.append('/');
            sb.append(Uri.encode(s));
        }
        return sb.toString();
    }

    private static void post(Registration registration, Runnable callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration == null || registration.active) callback.run();
        });
    }

    /** Plain stored form: Maps become sorted maps without null children, whole numbers Long, beans their Gson fields. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            return n.doubleValue() == n.longValue() ? (Object) n.longValue() : (Object) n.doubleValue();
        }
        if (v instanceof Map) {
            // Keys sort here as plain strings, so "10" comes before "2". Firebase puts keys that
            // parse as 32-bit integers first, in numeric order, so getChildren order and
            // previousChildName can differ from it.
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (v instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>();
            List<Object> list = (List<Object>) v;
            for (int i = 0; i < list.size(); i++) map.put(Integer.toString(i), list.get(i));
            return normalize(map);
        }
        return normalize(GSON.fromJson(GSON.toJson(v), Object.class));
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object v) {
        if (!(v instanceof Map)) return v;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }

    private Object get(String path) {
        Object node = root;
        for (String s : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        List<String> seg = segments(path);
        if (seg.isEmpty()) {
            root = value;
            return;
        }
        if (!(root instanceof Map)) {
            if (value == null) return;
            root = new TreeMap<String, Object>();
        }
        // chain.get(i) is the map that holds seg.get(i)
        List<Map<String, Object>> chain = new ArrayList<>();
        chain.add((Map<String, Object>) root);
        for (int i = 0; i < seg.size() - 1; i++) {
            Object child = chain.get(i).get(seg.get(i));
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new TreeMap<String, Object>();
                chain.get(i).put(seg.get(i), child);
            }
            chain.add((Map<String, Object>) child);
        }
        String last = seg.get(seg.size() - 1);
        if (value == null) chain.get(chain.size() - 1).remove(last);
        else chain.get(chain.size() - 1).put(last, value);
        for (int i = chain.size() - 1; i > 0 && chain.get(i).isEmpty(); i--) {
            chain.get(i - 1).remove(seg.get(i - 1));
        }
        if (chain.get(0).isEmpty()) root = null;
    }

    private static boolean related(String a, String b) {
        String pa = a + "/", pb = b + "/";
        return a.isEmpty() || b.isEmpty() || pa.startsWith(pb) || pb.startsWith(pa);
    }

    synchronized void write(Map<String, Object> update, DatabaseReference.CompletionListener listener, DatabaseReference ref) {
        List<Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) {
            for (String path : update.keySet()) {
                if (related(r.ref.path, path)) {
                    affected.add(r);
                    before.add(copy(get(r.ref.path)));
                    break;
                }
            }
        }
        for (Map.Entry<String, Object> e : update.entrySet()) {
            put(e.getKey(), normalize(e.getValue()));
        }
        for (int i = 0; i < affected.size(); i++) {
            Registration r = affected.get(i);
            deliver(r, before.get(i), copy(get(r.ref.path)), false);
        }
        if (listener != null) post(null, () -> listener.onComplete(null, ref));
    }

    /** Value listeners get the new value when it changed; child listeners get one event per changed child. */
    @SuppressWarnings("unchecked")
    private static void deliver(Registration r, Object before, Object now, boolean initial) {
        if (r.listener instanceof ValueEventListener) {
            if (initial || !Objects.equals(before, now)) {
                DataSnapshot snapshot = new DataSnapshot(r.ref, now);
                post(r, () -> ((ValueEventListener) r.listener).onDataChange(snapshot));
            }
            return;
        }
        ChildEventListener l = (ChildEventListener) r.listener;
        TreeMap<String, Object> old = before instanceof Map ? (TreeMap<String, Object>) before : new TreeMap<>();
        TreeMap<String, Object> cur = now instanceof Map ? (TreeMap<String, Object>) now : new TreeMap<>();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (!cur.containsKey(e.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(r.ref.child(e.getKey()), e.getValue());
                post(r, () -> l.onChildRemoved(snapshot));
            }
        }
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(r.ref.child(e.getKey()), e.getValue());
            String previous = cur.lowerKey(e.getKey());
            if (!old.containsKey(e.getKey())) {
                post(r, () -> l.onChildAdded(snapshot, previous));
            } else if (!Objects.equals(old.get(e.getKey()), e.getValue())) {
                post(r, () -> l.onChildChanged(snapshot, previous));
            }
        }
    }

    synchronized void addListener(DatabaseReference ref, Object listener) {
        Registration r = new Registration(ref, listener);
        registrations.add(r);
        deliver(r, null, copy(get(ref.path)), true);
    }

    synchronized void readOnce(DatabaseReference ref, ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(ref, copy(get(ref.path)));
        post(null, () -> listener.onDataChange(snapshot));
    }

    synchronized void removeListener(DatabaseReference ref, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.ref.path.equals(ref.path)) {
                r.active = false;
                it.remove();
            }
        }
    }
}
