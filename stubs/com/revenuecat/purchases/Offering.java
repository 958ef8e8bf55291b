// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import java.util.ArrayList;
import java.util.List;

public class Offering {
    private final List<Package> availablePackages;

    public Offering(List<Package> availablePackages) {
        this.availablePackages = new ArrayList<Package>(availablePackages);
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
