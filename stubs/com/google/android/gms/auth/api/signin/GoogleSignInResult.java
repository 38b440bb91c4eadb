/*
 * Stand-in for Google Play services' GoogleSignInResult (Google sign-in can't be had here): the
 * status of a sign-in and, on success, the account.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public final class GoogleSignInResult {
    private final Status mStatus;
    private final GoogleSignInAccount mSignInAccount;

    GoogleSignInResult(Status status, GoogleSignInAccount account) {
        mStatus = status;
        mSignInAccount = account;
    }

    public boolean isSuccess() { return mStatus.isSuccess(); }
    public Status getStatus() { return mStatus; }
    public GoogleSignInAccount getSignInAccount() { return mSignInAccount; }
}
