// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import java.util.Map;

public class CustomerInfo {
    private final EntitlementInfos entitlements;

    /**
     * active: the active entitlements by entitlement key, e.g. "pro".
     */
    public CustomerInfo(Map<String, EntitlementInfo> active) {
        this.entitlements = new EntitlementInfos(active);
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
