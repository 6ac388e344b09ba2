/*
 * Part of a stand-in for the Google Play Billing client 3.x, written for this project because
 * that version is not served here and billing is a Play service that is not rebuilt here.
 * It answers unpaid: nothing is ever bought through it.
 */
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    public static final class Builder {
        private Builder() {
        }

        /**
         * Not kept: the stand-in acknowledges every purchase it reports.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }

    private AcknowledgePurchaseParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
