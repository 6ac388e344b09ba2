/*
 * Part of a stand-in for the Google Play Billing client 3.x, written for this project because
 * that version is not served here and billing is a Play service that is not rebuilt here.
 * It answers unpaid: nothing is ever bought through it.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
