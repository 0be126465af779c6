/*
 * Pairs a response code with a message. The message always ends with the code: new
 * IabResult(-1005, "User canceled.") reads "User canceled. (response: -1005)".
 */
package com.brarotra.payments.checkout3v;

/**
 * Outcome of an in-app billing operation: a response code (0 is success; the Play Store's codes
 * are positive, the helper's own are negative) and a message that names it.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message + " (response: " + response + ")";
    }

    /**
     * Only code 0 counts as success; every other code, positive or negative, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }
}
