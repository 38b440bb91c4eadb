/*
 * Stand-in for Google Play services' GoogleSignInOptions (Google sign-in can't be had here): the
 * server client ID that ID tokens are issued for, and whether they carry the email.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, false);

    private final String mServerClientId;
    final boolean mEmail;

    private GoogleSignInOptions(String serverClientId, boolean email) {
        mServerClientId = serverClientId;
        mEmail = email;
    }

    public String getServerClientId() { return mServerClientId; }

    public static final class Builder {
        private String mServerClientId;
        private boolean mEmail;

        public Builder(GoogleSignInOptions options) {
            mServerClientId = options.mServerClientId;
            mEmail = options.mEmail;
        }

        public Builder requestIdToken(String serverClientId) {
            mServerClientId = serverClientId;
            return this;
        }

        /** The profile scopes that the stand-in grants with every sign-in. */
        public Builder requestScopes(Scope scope) { return this; }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public GoogleSignInOptions build() { return new GoogleSignInOptions(mServerClientId, mEmail); }
    }
}
