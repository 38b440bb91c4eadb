/*
 * Stand-in for Google Play services' Scope (Google sign-in can't be had here): an OAuth scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
    final String mScopeUri;

    public Scope(String scopeUri) { mScopeUri = scopeUri; }
}
