// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntitlementInfos {
    private final Map<String, EntitlementInfo> active;

    EntitlementInfos(Map<String, EntitlementInfo> active) {
        this.active = Collections.unmodifiableMap(new LinkedHashMap<String, EntitlementInfo>(active));
    }

    public Map<String, EntitlementInfo> getActive() {
        return active;
    }
}
