// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): signing in with a Google
// account's credential gives a user whose uid, name and email come from that account.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /**
     * Held in memory only; the real client keeps the user across restarts.
     */
    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The stand-in's Google ID token is Base64 of "id\nemail\nname" (see GoogleSignInAccount).
     * The uid is derived from the account id, so one account always gets the same uid.
     */
    public synchronized Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        String[] fields = credential.mIdToken == null ? new String[0]
                : new String(Base64.decode(credential.mIdToken, Base64.NO_WRAP), StandardCharsets.UTF_8).split("\n", -1);
        if (fields.length != 3) {
            return Tasks.forException(new IllegalArgumentException("Invalid Google ID token"));
        }
        // 32 hex digits from a name-based UUID; real uids come from Firebase.
        String uid = UUID.nameUUIDFromBytes(("google:" + fields[0]).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        mCurrentUser = new FirebaseUser(uid, fields[2], fields[1]);
        return Tasks.forResult(mCurrentUser);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }
}
