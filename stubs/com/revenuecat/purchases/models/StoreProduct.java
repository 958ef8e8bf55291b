// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final String description;
    private final Price price;

    public StoreProduct(String description, Price price) {
        this.description = description;
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public Price getPrice() {
        return price;
    }
}
