// Stand-in for the Play Billing library's (1.x API) Purchase, which no registry serves.
// A purchase is its original JSON and its signature; the SKU is the JSON's "productId".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    /**
     * @throws IllegalArgumentException when originalJson is not a JSON object
     */
    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
        try {
            this.json = new JSONObject(originalJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("purchase data is not a JSON object", e);
        }
    }

    /** The "productId" of the JSON, or "" when it has none. */
    public String getSku() {
        return json.optString("productId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        /** A list of the caller's own: it may be changed. */
        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
