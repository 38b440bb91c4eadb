/*
 * Stand-in for Google Play services' GoogleSignInAccount (Google sign-in can't be had here): the
 * signed-in account's ID token.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String mIdToken;

    GoogleSignInAccount(String idToken) { mIdToken = idToken; }

    public String getIdToken() { return mIdToken; }
}
