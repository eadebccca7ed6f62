// Stand-in for Google sign-in (play-services-auth's GoogleSignIn): no account until the player
// picks one. Tests and the start command play the account picker with pickAccountResult.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    private static final String EXTRA_ID = "account_id";
    private static final String EXTRA_EMAIL = "account_email";
    private static final String EXTRA_NAME = "account_name";
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
    private static final int SIGN_IN_CANCELLED = 12501;

    /**
     * Kept in memory only, so it is gone after a restart; the real sign-in remembers the account.
     */
    private static GoogleSignInAccount sAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // Options are ignored here; the real client signs in as they ask.
        return new GoogleSignInClient();
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sAccount;
    }

    /** Reads the picker's result; a missing account (the picker was closed) fails with ApiException. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID),
                data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME));
        setAccount(account);
        return Tasks.forResult(account);
    }

    /** Test hook: the result Intent the account picker returns when this account is chosen. */
    public static Intent pickAccountResult(String id, String email, String displayName) {
        return new Intent(ACTION_SIGN_IN).putExtra(EXTRA_ID, id).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, displayName);
    }

    /** Test hook: no account is signed in any more. */
    public static void resetForTests() {
        setAccount(null);
    }

    static synchronized void setAccount(GoogleSignInAccount account) {
        sAccount = account;
    }
}
