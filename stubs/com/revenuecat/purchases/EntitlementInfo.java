// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final String productIdentifier;
    private final Date latestPurchaseDate;
    private final Date expirationDate;

    /**
     * Dates may be null (no purchase date known; no expiration).
     */
    public EntitlementInfo(String productIdentifier, Date latestPurchaseDate, Date expirationDate) {
        this.productIdentifier = productIdentifier;
        this.latestPurchaseDate = latestPurchaseDate;
        this.expirationDate = expirationDate;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public Date getLatestPurchaseDate() {
        return latestPurchaseDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
