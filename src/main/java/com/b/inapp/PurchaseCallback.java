/*
 * Receives a finished purchase or the owned purchases list; both may be null.
 */
package com.b.inapp;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseCallback {

    public void onPurchaseFinished(Purchase result);
    public void onPurchasesQueried(List<Purchase> result);
}
