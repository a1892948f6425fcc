// Stand-in for the Play Billing library's (1.x API) BillingFlowParams, which no registry serves.
// It only carries what the app sets; the stand-in BillingClient never starts a real flow.
package com.android.billingclient.api;

import java.util.ArrayList;

public final class BillingFlowParams {
    private final String sku;
    private final String type;
    private final ArrayList<String> oldSkus;

    private BillingFlowParams(String sku, String type, ArrayList<String> oldSkus) {
        this.sku = sku;
        this.type = type;
        this.oldSkus = oldSkus;
    }

    public String getSku() {
        return sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String sku;
        private String type;
        private ArrayList<String> oldSkus;

        private Builder() {
        }

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setOldSkus(ArrayList<String> oldSkus) {
            this.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku, type, oldSkus);
        }
    }
}
