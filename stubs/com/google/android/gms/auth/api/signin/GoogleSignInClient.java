// Stand-in for Google sign-in's GoogleSignInClient (play-services-auth).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /** GoogleSignInStatusCodes.SIGN_IN_REQUIRED */
    private static final int SIGN_IN_REQUIRED = 4;

    GoogleSignInClient() {
    }

    /** The account picker's intent. A test answers it with GoogleSignIn.pickAccountResult. */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(null);
        return account != null ? Tasks.forResult(account)
                : Tasks.forException(new ApiException(new Status(SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.setAccount(null);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        // Same as signOut here; the real call also revokes the app's granted access.
        GoogleSignIn.setAccount(null);
        return Tasks.forResult(null);
    }
}
