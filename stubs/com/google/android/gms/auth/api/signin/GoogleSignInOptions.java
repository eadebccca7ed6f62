// Stand-in for Google sign-in's GoogleSignInOptions (play-services-auth). The stand-in's accounts
// always carry an email and an ID token, so nothing here changes them.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        public Builder(GoogleSignInOptions options) {
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... scopes) {
            return this;
        }

        /**
         * Settings are dropped here; the real builder passes them on to sign-in.
         */
        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
