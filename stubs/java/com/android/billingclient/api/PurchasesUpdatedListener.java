// Stand-in for the Play Billing library's (1.x API) PurchasesUpdatedListener, which no registry
// serves.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
