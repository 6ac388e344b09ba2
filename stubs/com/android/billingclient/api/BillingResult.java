/*
 * Part of a stand-in for the Google Play Billing client 3.x, written for this project because
 * that version is not served here and billing is a Play service that is not rebuilt here.
 * It answers unpaid: nothing is ever bought through it.
 */
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
