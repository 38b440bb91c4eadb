/*
 * Stand-in for the Play billing helper's IabResult (Play can't be had here): a response code with
 * Play's values (0 OK, 1 user canceled, 4 item unavailable, 6 error, 7 already owned, 8 not owned)
 * and a message.
 */
package com.android.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
}
