/*
 * Connects a billing client for an activity, loads in-app and subscription purchases, keeps those
 * whose signature verifies against a configured public key, and hands them to a BillingListener.
 * Each client call goes through runWhenConnected, which runs it at once when the connected flag is
 * set or otherwise starts a connection and runs it after a successful setup. The constructor
 * connects, then calls onConnected and queryPurchases. Purchases from queries and from launched
 * purchase flows both pass through onPurchasesUpdated.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class BillingManager implements PurchasesUpdatedListener {
    private final Activity activity;
    BillingClient billingClient;
    private boolean connected;
    private final BillingListener listener;
    private final List<Purchase> purchases = new ArrayList<>();
    /**
     * Result code of the latest setup callback, -1 until the first one arrives.
     */
    public int responseCode = -1;

    public interface BillingListener {
        void onConnected();

        void onPurchasesVerified(List<Purchase> list);
    }

    private void connect(final Runnable runnable) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public final void onBillingSetupFinished(int responseCode) {
                // Only code 0 marks the client connected and runs the pending action; on any other
                // code the action is dropped.
                if (responseCode == 0) {
                    BillingManager.this.connected = true;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                BillingManager.this.responseCode = responseCode;
            }

            @Override
            public final void onBillingServiceDisconnected() {
                // Clearing the flag makes the next runWhenConnected start a new connection.
                BillingManager.this.connected = false;
            }
        });
    }

    private static boolean isValidPurchase(String purchaseData, String signature) {
        try {
            String base64Key = DsUtils.getConfigValue();
            // An empty purchase, key or signature counts as invalid, as does an IOException while
            // decoding the key.
            if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature)) {
                return false;
            }
            return SignatureVerifier.verify(SignatureVerifier.decodePublicKey(base64Key), purchaseData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    private void runWhenConnected(Runnable runnable) {
        if (this.connected) {
            runnable.run();
        } else {
            // If setup fails, the action never runs.
            connect(runnable);
        }
    }

    public BillingManager(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.billingClient = BillingClient.newBuilder(this.activity).setListener(this).build();
        connect(new Runnable() {
            @Override
            public final void run() {
                BillingManager.this.listener.onConnected();
                // The connected flag is already set here, so this query runs at once.
                BillingManager.this.queryPurchases();
            }
        });
    }

    public final void dispose() {
        if (this.billingClient != null && this.billingClient.isReady()) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    public final void launchPurchaseFlow(final String sku, final String type) {
        runWhenConnected(new Runnable() {
            @Override
            public final void run() {
                BillingManager.this.billingClient.launchBillingFlow(BillingManager.this.activity, BillingFlowParams.newBuilder().setSku(sku).setType(type).setOldSkus(null).build());
            }
        });
    }

    public final void queryPurchases() {
        runWhenConnected(new Runnable() {
            @Override
            public final void run() {
                System.currentTimeMillis();
                Purchase.PurchasesResult purchasesResult = BillingManager.this.billingClient.queryPurchases("inapp");
                // Subscriptions are merged into the in-app list only when the feature check and
                // the subscription query both return 0.
                if (BillingManager.this.billingClient.isFeatureSupported("subscriptions") == 0) {
                    Purchase.PurchasesResult subscriptionResult = BillingManager.this.billingClient.queryPurchases("subs");
                    if (subscriptionResult.getResponseCode() == 0) {
                        purchasesResult.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                    }
                } else {
                    purchasesResult.getResponseCode();
                }
                // Delivery depends on the in-app result alone; for example, in-app code 6 with
                // subscriptions OK delivers nothing.
                if (BillingManager.this.billingClient != null && purchasesResult.getResponseCode() == 0) {
                    // Clearing first means a query reports only what it returned, not earlier
                    // results.
                    BillingManager.this.purchases.clear();
                    onPurchasesUpdated(0, purchasesResult.getPurchasesList());
                }
            }
        });
    }

    @Override
    public final void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Non-zero codes (cancelled or failed flows) reach the listener not at all.
        if (responseCode == 0) {
            for (Purchase purchase : purchases) {
                if (isValidPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    this.purchases.add(purchase);
                }
            }
            // The listener receives the manager's own list, holding every verified purchase added
            // since the last query.
            this.listener.onPurchasesVerified(this.purchases);
        }
    }
}
