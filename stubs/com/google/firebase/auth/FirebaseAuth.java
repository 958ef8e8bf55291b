// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served on Maven Central).
// Anonymous sign-in always succeeds in this process; afterwards there is a current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser();
        }
        // A completed task: its listeners run later on the main looper.
        return Tasks.forResult(new AuthResult() { });
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
