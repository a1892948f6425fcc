// Stand-in for the Play Billing library's (1.x API) BillingClientStateListener, which no
// registry serves. Only the callbacks the app implements.
package com.android.billingclient.api;

/**
 * The BillingClient here only ever calls onBillingSetupFinished, with OK.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
