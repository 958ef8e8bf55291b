// Stand-in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database, not served).
// A location in the in-memory database of this process (see FirebaseDatabase).
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference {

    final FirebaseDatabase db;
    final String path;

    DatabaseReference(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    /** A child path of one or more segments; "/" is this location. */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db, FirebaseDatabase.join(path, pathString));
    }

    /** Beans are stored as their Gson fields; null deletes. */
    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(path, value);
        db.write(update, listener, this);
    }

    /** Each key is a path relative to this location; all are written at once. */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<String, Object> paths = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.put(FirebaseDatabase.join(path, e.getKey()), e.getValue());
        }
        db.write(paths, listener, this);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addListener(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addListener(this, listener);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.readOnce(this, listener);
    }

    /** Removes the listener only where it was added: at this location. */
    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener);
    }

    /** https://host/segment0/segment1/... */
    @Override
    public String toString() {
        return FirebaseDatabase.url(path);
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
