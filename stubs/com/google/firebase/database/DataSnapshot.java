// Stand-in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database, not served).
// An immutable copy of the value at a location; beans are read through Gson.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /** Null, a String, Boolean, Long, Double or a Map of these. */
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }

    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        List<String> segments = FirebaseDatabase.segments(ref.path);
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    public boolean hasChild(String path) {
        return child(path).value != null;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String s : FirebaseDatabase.segments(path)) {
            v = v instanceof Map ? ((Map<?, ?>) v).get(s) : null;
        }
        return new DataSnapshot(ref.child(path), v);
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
