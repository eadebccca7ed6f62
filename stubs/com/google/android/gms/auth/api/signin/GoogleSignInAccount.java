// Stand-in for Google sign-in's GoogleSignInAccount (play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class GoogleSignInAccount {

    private final String mId;
    private final String mEmail;
    private final String mIdToken;

    /** The ID token carries id, email and name, as a real one does; FirebaseAuth reads it. */
    GoogleSignInAccount(String id, String email, String displayName) {
        mId = id;
        mEmail = email;
        // Plain Base64 text here, not the signed JWT a real ID token is.
        mIdToken = Base64.encodeToString((id + "\n" + email + "\n" + displayName).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
