/*
 * Stand-in for Google Play services' ConnectionResult (Google sign-in can't be had here): why a
 * client could not connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    private final String mErrorMessage;

    public ConnectionResult(String errorMessage) { mErrorMessage = errorMessage; }

    public String getErrorMessage() { return mErrorMessage; }
}
