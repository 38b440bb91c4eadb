/*
 * Stand-in for Google Play services' Api (Google sign-in can't be had here): names an API that a
 * client adds, with options of type O.
 */
package com.google.android.gms.common.api;

public final class Api<O> {
}
