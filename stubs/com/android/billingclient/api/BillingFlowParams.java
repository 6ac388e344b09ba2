/*
 * Part of a stand-in for the Google Play Billing client 3.x, written for this project because
 * that version is not served here and billing is a Play service that is not rebuilt here.
 * It answers unpaid: nothing is ever bought through it.
 */
package com.android.billingclient.api;

public final class BillingFlowParams {

    public static final class Builder {
        private Builder() {
        }

        /**
         * Not kept: the stand-in completes no purchase, whatever is asked for.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
