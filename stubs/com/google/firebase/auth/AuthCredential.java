// Stand-in for Firebase Auth's AuthCredential: holds the Google ID token.
package com.google.firebase.auth;

public class AuthCredential {

    final String mIdToken;

    AuthCredential(String idToken) {
        mIdToken = idToken;
    }
}
