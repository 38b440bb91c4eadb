/*
 * Stand-in for Google Play services' GoogleSignInStatusCodes (Google sign-in can't be had here).
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInStatusCodes {
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int SIGN_IN_CANCELLED = 12501;
}
