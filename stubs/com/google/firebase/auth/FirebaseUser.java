// Stand-in for Firebase Auth's FirebaseUser (com.google.firebase:firebase-auth, not served on Maven Central).
// The signed-in anonymous user of this process.
package com.google.firebase.auth;

public class FirebaseUser {
}
