package com.evbelor.jahtikartta;

import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.PurchasesError;

import java.util.List;

import listeners.SkuDetailsListener;

/**
 * Adds the received skus to the already loaded ones and passes the merged list on.
 */
class MergedSkuCallback implements SkuDetailsListener {

final SkuLoadCallback parent;
final List skus;

MergedSkuCallback(SkuLoadCallback parent, List skus) {
        this.parent = parent;
        this.skus = skus;
        }

@Override
public void onError(PurchasesError error) {
        // An error in the second step goes to the same callback as an error in the first.
        parent.callback.onError(error);
        }

@Override
public void onReceived(List<SkuDetails> skuDetailsList) {
        // Appends to the first batch's own list and passes that list on, so the second batch's
        // items come after the first batch's.
        skus.addAll(skuDetailsList);
        parent.callback.onReceived(skus);
        }
        }
