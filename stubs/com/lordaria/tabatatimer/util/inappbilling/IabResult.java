/*
 * Stand-in for the app's in-app billing client (util.inappbilling, an IabHelper-style client of
 * Google Play's billing service), whose source is not part of the project and which no registry
 * serves. IabResult: the outcome of a billing operation, a response code and a message.
 */
package com.lordaria.tabatatimer.util.inappbilling;

public class IabResult {
    /** Billing response codes (Play billing API v3) and the helper's own negative codes. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
