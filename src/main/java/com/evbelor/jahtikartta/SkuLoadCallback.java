/*
 * Acts as the second stage of loadProducts. It holds the ids still to load and the final listener.
 * When the first batch arrives, it passes those ids to Purchases.X().Q with a MergedSkuCallback
 * that holds the first batch; that callback appends the second batch and hands the combined list
 * on. A first-stage error goes straight to the listener, and no second request is made.
 */
package com.evbelor.jahtikartta;

import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;

import java.util.List;

import listeners.SkuDetailsListener;

/**
 * After the first skus are received, loads the remaining skus and merges both lists.
 */
class SkuLoadCallback implements SkuDetailsListener {
    final SkuDetailsListener callback;
    final List skus;
    SkuLoadCallback(PurchasesHelper parent, List skus, SkuDetailsListener callback) {
        this.skus = skus;
        this.callback = callback;
    }

    @Override
    public void onError(PurchasesError error) {
        callback.onError(error);
    }

    @Override
    public void onReceived(List<SkuDetails> skuDetailsList) {
        SkuDetailsListener listener = new MergedSkuCallback(this, skuDetailsList);
        Purchases.X().Q(skus, listener);
    }
}
