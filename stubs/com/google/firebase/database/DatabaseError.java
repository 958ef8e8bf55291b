// Stand-in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database, not served).
// The in-memory database of this process reports no errors, so none is made here.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
