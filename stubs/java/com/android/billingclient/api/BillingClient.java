// Stand-in for the Play Billing library's (1.x API) BillingClient, which no registry serves.
// It never talks to a store and always answers "not paid": setup succeeds, purchase queries
// return an empty list and every purchase flow ends as cancelled by the user. Only a test's own
// call to reportPurchaseForTest can make a purchase show up.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no service connection, so onBillingServiceDisconnected is never called, and
 * endConnection only stops a pending setup from reporting.
 */
public class BillingClient {

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    /** In-app purchases reported by tests; shared by all clients of the process. */
    private static final List<Purchase> reportedPurchases = new ArrayList<>();

    /** For tests only: the SKU of the last purchase flow launched, or null. */
    public static String launchedSkuForTest;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;
    private boolean closed;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests only: later queryPurchases(SkuType.INAPP) results contain this purchase (the
     * subscription list stays empty). Passing null forgets all purchases reported so far, so a
     * test can leave the process unpaid again.
     */
    public static void reportPurchaseForTest(Purchase purchase) {
        synchronized (reportedPurchases) {
            if (purchase == null) {
                reportedPurchases.clear();
            } else {
                reportedPurchases.add(purchase);
            }
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A missing listener is accepted here, while the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Setup always succeeds: OK is posted to the listener on the main looper. */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
        closed = true;
    }

    /** Every feature is reported as supported; the answers stay unpaid anyway. */
    public int isFeatureSupported(String feature) {
        return BillingResponse.OK;
    }

    /**
     * Reports USER_CANCELED (with no purchases) to the purchases listener on the main looper, and
     * returns it.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen is shown and the activity is unused, unlike the library, which opens
        // Google Play's purchase flow.
        launchedSkuForTest = params.getSku();
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            });
        }
        return BillingResponse.USER_CANCELED;
    }

    /** OK with a new list: empty unless a test reported in-app purchases. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (reportedPurchases) {
                list.addAll(reportedPurchases);
            }
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, list);
    }
}
