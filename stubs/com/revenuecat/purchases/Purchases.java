// Stand-in for RevenueCat (com.revenuecat:purchases, a billing service that is not served here).
// It is a stand-in written from its callers: it answers unpaid; only a test may give it state.
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import java.util.Collections;

/**
 * The shared purchases client. It has no store behind it: by default there is no current
 * offering and no active entitlement; purchases fail with PurchaseNotAllowedError and restores
 * hand back the same customer info. Callbacks are posted to the main looper, as the real client
 * delivers them there.
 */
public class Purchases {
    private static final String TAG = "Purchases";
    private static Purchases sharedInstance;
    private static LogLevel logLevel;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Offerings offerings = new Offerings(null);
    private CustomerInfo customerInfo = new CustomerInfo(Collections.<String, EntitlementInfo>emptyMap());

    private Purchases() { }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }

    /**
     * A new configuration starts unpaid. The API key is kept by the configuration only; no key
     * changes what this client answers.
     */
    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        log("configured");
        return sharedInstance;
    }

    /**
     * Throws until configure has been called, like the real client.
     */
    public static Purchases getSharedInstance() {
        if (sharedInstance == null)
            throw new IllegalStateException("Purchases has not been configured");
        return sharedInstance;
    }

    public void getOfferings(final ReceiveOfferingsCallback callback) {
        final Offerings result = offerings;
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onReceived(result);
            }
        });
    }

    public void getCustomerInfo(final ReceiveCustomerInfoCallback callback) {
        final CustomerInfo result = customerInfo;
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onReceived(result);
            }
        });
    }

    /**
     * There is no store here, so a restore finds nothing new: the current customer info comes back.
     */
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        log("restorePurchases");
        getCustomerInfo(callback);
    }

    /**
     * Never grants anything: the purchase fails as not allowed (not a user cancel).
     */
    public void purchase(PurchaseParams params, final PurchaseCallback callback) {
        log("purchase refused");
        mainHandler.post(new Runnable() {
            public void run() {
                callback.onError(new PurchasesError(PurchasesErrorCode.PurchaseNotAllowedError,
                        "Purchases are not available in this build"), false);
            }
        });
    }

    /**
     * Test only: the offerings that getOfferings hands out from now on. Its current offering must
     * be null or hold at least one package.
     */
    public static void setOfferingsForTesting(Offerings offerings) {
        getSharedInstance().offerings = offerings;
    }

    /**
     * Test only: the customer info (with its entitlements) that getCustomerInfo and
     * restorePurchases hand out from now on.
     */
    public static void setCustomerInfoForTesting(CustomerInfo customerInfo) {
        getSharedInstance().customerInfo = customerInfo;
    }

    private static void log(String message) {
        if (logLevel == LogLevel.DEBUG)
            Log.d(TAG, message);
    }
}
