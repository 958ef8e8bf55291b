// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    /**
     * formatted: the price as shown to the user, e.g. "4,99 €".
     */
    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
