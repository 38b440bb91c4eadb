/*
 * Stand-in for Google Play services' OptionalPendingResult (Google sign-in can't be had here): the
 * answer of a call, or none when the call never answers (a client whose connection failed).
 */
package com.google.android.gms.common.api;

public class OptionalPendingResult<R> {
    private final R mResult;

    public OptionalPendingResult(R result) { mResult = result; }

    public boolean isDone() { return mResult != null; }
    public R get() { return mResult; }

    public void setResultCallback(ResultCallback<R> callback) {
        if (mResult != null) callback.onResult(mResult);
    }
}
