// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import android.app.Activity;

import com.revenuecat.purchases.models.StoreProduct;

public class PurchaseParams {
    final Activity activity;
    final StoreProduct product;

    PurchaseParams(Activity activity, StoreProduct product) {
        this.activity = activity;
        this.product = product;
    }

    public static class Builder {
        private final Activity activity;
        private final StoreProduct product;

        public Builder(Activity activity, StoreProduct product) {
            this.activity = activity;
            this.product = product;
        }

        public PurchaseParams build() {
            return new PurchaseParams(activity, product);
        }
    }
}
