// Stand-in for Firebase Auth's AuthResult (com.google.firebase:firebase-auth, not served on Maven Central).
package com.google.firebase.auth;

public interface AuthResult {
}
