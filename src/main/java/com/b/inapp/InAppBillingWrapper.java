/*
 * Wraps the Play Billing client for the single in-app product ID given at construction. startSetup
 * must run first: it builds the client with a purchase-result listener and connects. On a
 * successful connection it fetches that product's details into skuDetailsMap and passes owned
 * purchases to the PurchaseCallback. launchPurchaseFlow reads those cached details, so it does
 * nothing until the details response has arrived. Failures are logged and shown as a dialog over
 * the stored Activity, and dispose ends the connection.
 */
package com.b.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingWrapper {

    /**
     * Created only in startSetup; every method except dispose uses it directly, so startSetup must
     * be called before them.
     */
    private BillingClient billingClient;
    private final String TAG = "InAppWrapper";
    /**
     * The only product ID whose details are requested and the only one whose purchase update is
     * passed to the listener.
     */
    private final String sku;
    private PurchaseCallback listener;
    /**
     * Keyed by product ID and filled by querySkuDetails; launchPurchaseFlow looks up here, so an
     * ID absent from this map makes the purchase launch do nothing.
     */
    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Serves as the client's context, the host of the purchase screen and the owner of alert
     * dialogs.
     */
    private Activity activity;

    public InAppBillingWrapper(Activity activityContext, PurchaseCallback listener, String sku) {

        this.activity = activityContext;
        this.sku = sku;
        this.listener = listener;
    }

    /**
     * Builds a one-button dialog on the stored activity whose OK button only closes it.
     */
    private void showAlert(String message) {

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        alert.create().show();
    }

    public void startSetup() {

        Log.d(TAG, "Starting setup.");

        // Receives the outcome of every purchase flow started on this client.
        PurchasesUpdatedListener purchaseUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(
                    BillingResult billingResult,
                    List<Purchase> list) {


                if (billingResult == null) {

                    Log.wtf(TAG,
                            "onPurchasesUpdated: null BillingResult"); return;
                }


                final int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();

                Log.d(TAG, "onPurchasesUpdated: " + responseCode + " " + debugMessage);
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // With a list, only the first purchase whose ID equals sku is reported,
                        // e.g. for [other, sku] the second one; if none matches, the listener is
                        // not called at all. A null list is reported as onPurchaseFinished(null).
                        if (list != null) {

                            // only the purchase of the configured SKU is reported
                            for (Purchase purchase : list) {

                                if (sku.equals(purchase.getSku())) { listener.onPurchaseFinished(purchase); return; }
                            }
                        } else {

                            Log.d(TAG, "onPurchasesUpdated: null purchase list");
                            listener.onPurchaseFinished(null);
                        }
                        return;

                    // Owned-item and cancel responses reach the user only as an alert; the
                    // listener is not told. Codes not listed here end after the log line above.
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {

                        reportError("Already owns this item!");
                    } return;

                    case BillingClient.BillingResponseCode.USER_CANCELED: {

                        reportError("purchase canceled!");
                    } return;
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR: {



                        // A developer error is only logged; nothing is shown to the user or sent
                        // to the listener.
                        Log.e(TAG, "onPurchasesUpdated: " +
                                "Developer error means that Google Play does not recognize the configuration." +
                                " If you are just getting started, make sure you have configured the application correctly in the Google Play Console." +
                                " The SKU product ID must match and the APK you are using must be signed with release keys.");

                    } return;
                }
            }
        };

        // Pending purchases are enabled, so reported purchases may not yet be completed;
        // acknowledgePurchase checks the state for that reason.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchaseUpdatedListener)
                .enablePendingPurchases()
                .build();

        // A freshly built client is not yet connected, so this branch normally runs.
        if (!billingClient.isReady()){

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Logged before the response code is checked, so it appears even when setup
                    // failed.
                    Log.d(
                            TAG, "Setup successful. Querying inventory.");


                    final int responseCode = billingResult.getResponseCode();
                    Log.d(TAG,
                            "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
                    //now we can query SkUs
                    if (responseCode ==  BillingClient.BillingResponseCode.OK) {

                        // The details query is asynchronous while queryPurchases answers at once,
                        // so owned purchases can reach the listener before launchPurchaseFlow is
                        // able to find the product details.
                        querySkuDetails();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // A later loss of connection is reported the same way as a failed setup, and
                    // no reconnect is attempted here.
                    reportError("Problem setting up in-app billing");
                }
            });
        }
    }

    public void launchPurchaseFlow(String sku) {

        // Before the details response arrives, or for any ID other than the configured one, this
        // is null and the method returns without any message.
        SkuDetails skuDetails = skuDetailsMap.get(sku);

        if (skuDetails != null) {

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // The outcome arrives later in the purchase listener built in startSetup, not as a
            // return value here.
            billingClient.launchBillingFlow(activity, flowParams);
        }
    }

    public void acknowledgePurchase(Purchase purchase) {

        // Only completed purchases not yet acknowledged are sent; pending or already acknowledged
        // ones are skipped.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            //Acknowledge the purchase
            final AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();


            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    final int responseCode = billingResult.getResponseCode();
                    final String debugMessage = billingResult.getDebugMessage();
                }
            });
        }

    }

    /**
     * Every user-visible failure in this class goes through here: logged at error level, then
     * shown in a dialog.
     */
    public void reportError(String message) {

        Log.e(TAG, "****Error: " + message);
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to the dialog.
        showAlert("" + message);
    }

    public void queryPurchases() {

        // The query answers immediately, so the listener is called before this method returns.
        if (billingClient.isReady()) {

            // The "inapp" type matches the one used in querySkuDetails; subscriptions are not
            // included.
            final Purchase.PurchasesResult res = billingClient.queryPurchases("inapp");

            if (res == null) {

                Log.i(TAG, "queryPurchases: null purchase result");
            }
            else {

                if (res.getPurchasesList() != null) {

                    listener.onPurchasesQueried(res.getPurchasesList());
                    return;
                }
                else Log.i(TAG, "queryPurchases: null purchase list");
            }

            // A null result and a null list both reach the listener as null, so callers must treat
            // null apart from an empty list.
            listener.onPurchasesQueried(null);
        }
        else reportError("Problem setting up in-app billing");
    }

    /**
     * Requests details only for the configured sku; the response arrives on the listener below and
     * replaces the cache.
     */
    public void querySkuDetails() {

        Log.d(TAG, "querySkuDetails");
        List<String> skuNames = new ArrayList<>();
        skuNames.add(sku);

        final SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType("inapp")
                .setSkusList(skuNames)
                .build();

        Log.i(TAG, "querySkuDetailsAsync");

        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                if (billingResult == null) {

                    Log.wtf(TAG,
                            "onSkuDetailsResponse: null BillingResult");
                    return;
                }

                final int responseCode = billingResult.getResponseCode();
                final String debugMessage = billingResult.getDebugMessage();

                switch (responseCode) {

                    case BillingClient.BillingResponseCode.OK:
                    {

                        Log.i(TAG,
                                "onSkuDetailsResponse: " + responseCode  + " " + debugMessage);

                        if (skuDetailsList == null) {

                            Log.w(TAG,
                                    "onSkuDetailsResponse: null SkuDetails list");
                        }
                        else {

                            // Cleared only on an OK response with a list, so a failed response
                            // keeps previously cached details.
                            skuDetailsMap.clear();

                            for (SkuDetails skuDetails : skuDetailsList) {

                                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                Log.d("SkU detail", skuDetails.toString());
                            }
                        }
                    } break;

                    // These failures are only logged; the cache stays as it was and the user sees
                    // nothing.
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    case BillingClient.BillingResponseCode.ERROR:
                        Log.e(TAG,
                                "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;

                    case BillingClient.BillingResponseCode.USER_CANCELED:
                        Log.i(TAG,
                                "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                        break;
                    // Any code not listed above, e.g. FEATURE_NOT_SUPPORTED, is logged at the
                    // highest severity.
                    default:
                        Log.wtf(TAG,
                                "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                }
            }
        });
    }

    public void dispose() {

        // Ends the connection only when ready, so a never-set-up or already disconnected client is
        // left alone and repeated calls do nothing.
        if (billingClient != null) if (billingClient.isReady()) billingClient.endConnection();
    }

}
