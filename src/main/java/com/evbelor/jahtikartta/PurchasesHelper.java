/*
 * Wraps the RevenueCat SDK in one lazily created instance that also observes a lifecycle. On
 * ON_CREATE, create() calls Purchases.D with the application context and then asks
 * Purchases.X().p0 for purchaser info. When that info arrives it is stored in the purchases field,
 * and the product list is loaded in two batches through SkuLoadCallback and MergedSkuCallback,
 * cached, and handed to any listener set with setOfferingListener. hasPurchase and hasProAccess
 * read the stored purchaser info. The buying path runs promptPurchase, loadOfferingAndShow,
 * fetchOffering, showSkuChoiceDialog, then purchaseSku, which replaces the stored info on success;
 * failures are shown by showPurchaseError.
 */
package com.evbelor.jahtikartta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

import listeners.OfferingsListener;
import listeners.PurchaseResultListener;
import listeners.PurchaserInfoListener;
import listeners.PurchaserInfoUpdateListener;
import listeners.SkuDetailsListener;
import util.DialogUtils;

/**
 * Handles communication with Revenue Cat. Instantiates Purchases and handles its
 * lifecycle.
 */
public class PurchasesHelper implements LifecycleObserver {
    /**
     * Log tag used by fetchOffering and showPurchaseError.
     */
    static final String TAG = "PurchasesHelper";
    /**
     * Declared volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile PurchasesHelper INSTANCE;

    /**
     * Merged product list from loadProducts; it stays null until a non-null list arrives.
     */
    private List<SkuDetails> skuDetailsList;
    /**
     * Receives the product list loaded in create; when null, nobody is told.
     */
    private OfferingCallback offeringListener;

    /**
     * Index chosen in the choice dialog, shared by the item listener that writes it and the OK
     * button that reads it.
     */
    int selectedIndex;

    /**
     * Result interface of fetchOffering: onSuccess gets the current offering's products, and
     * onError gets any failure, including a missing current offering.
     */
    public interface OfferingCallback {
        void onSuccess(List<SkuDetails> skuDetailsList);
        void onError(PurchasesError error);
    }

    /**
     * The unlocked first check skips the lock once the instance exists; the second check inside
     * the lock stops two threads that both saw null from each creating an instance.
     */
    public static PurchasesHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (PurchasesHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PurchasesHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Purchaser info, set in create and again after each successful purchaseSku; null until the
     * first arrives.
     */
    private PurchaserInfo purchases;

    /**
     * Steps run in order: Purchases.D first, then the purchaser-info request, and only inside its
     * result are the offering and product requests made, so both start after the purchases field
     * is set.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() throws PackageManager.NameNotFoundException, IOException, ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, JSONException {
        Context context = MapApp.getAppContext();
        Purchases.D(context, "YOUR_REVENUECAT_API_KEY");
        Purchases.X().p0(new PurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchases) {
                PurchasesHelper.this.purchases = purchases;
                fetchOffering(new OfferingCallback() {
                    @Override
                    public void onSuccess(List<SkuDetails> skuDetailsList) {

                    }

                    @Override
                    public void onError(PurchasesError error) {

                    }
                });
                // The product list is cached only when non-null, but the offering listener is
                // notified either way.
                loadProducts(new SkuDetailsListener() {
                    @Override
                    public void onReceived(List<SkuDetails> skuDetailsList) {
                        if (skuDetailsList != null) {
                            PurchasesHelper.this.skuDetailsList = skuDetailsList;
                        }
                        // The listener can be given a null list here, so it must accept null.
                        if (offeringListener != null) {
                            offeringListener.onSuccess(skuDetailsList);
                        }
                    }

                    @Override
                    public void onError(PurchasesError error) {
                    }
                });
            }
        });
    }

    /**
     * Loads products in two chained batches: skuList2 (all_in_1ys, all_in_1ms) goes to b0 with a
     * SkuLoadCallback holding skuList; SkuLoadCallback then passes skuList to Q, and
     * MergedSkuCallback appends that result to the first batch. callback therefore gets the
     * subscription entries first, followed by the other three. An error at either step goes
     * straight to callback.onError.
     */
    private void loadProducts(SkuDetailsListener callback) {
        final List<String> skuList = new ArrayList<>();
        skuList.add("location_db");
        skuList.add("jahtikartta_pro_permanent");
        skuList.add("tile_downloader");
        final List<String> skuList2 = new ArrayList<>();
        skuList2.add("all_in_1ys");
        skuList2.add("all_in_1ms");
        Purchases.X().b0(skuList2, new SkuLoadCallback(this, skuList, callback));
    }

    /**
     * Chooses the name by comparing item.d() with the five known ids and falls back to item.b()
     * for any other value; for example "all_in_1ms" picks the sku_pro_subscription_for_1m string.
     */
    public String getPeriodDescription(Context context, EntitlementInfo item) {
        String relativeName;
        if (item.d().equals("location_db")) {
            relativeName= context.getString(R.string.sku_location_db_description);
        } else if (item.d().equals("tile_downloader")) {
            relativeName= context.getString(R.string.sku_tile_downloader_description);
        } else if (item.d().equals("jahtikartta_pro_permanent")) {
            relativeName= context.getString(R.string.sku_pro_2018_description);
        } else if (item.d().equals("all_in_1ms")) {
            relativeName= context.getString(R.string.sku_pro_subscription_for_1m);
        } else if (item.d().equals("all_in_1ys")) {
            relativeName= context.getString(R.string.sku_pro_subscription_for_1y);
        } else {
            relativeName = item.b();
        }
        // Result has the form "name. purchased-text dd.MM.yy.", where the date is item.c() with a
        // two-digit day, month and year.
        return String.format("%s. %s %s.", relativeName,
                context.getString(R.string.purchased),
                new SimpleDateFormat("dd.MM.yy").format(item.c()));
    }

    /**
     * With a callback, a null Purchases.X() is reported as a StoreProblemError and no request is
     * made. A null callback is allowed; results are then dropped and errors are only logged.
     */
    public void fetchOffering(final OfferingCallback callback) {
        if (Purchases.X() == null && callback != null) {
            callback.onError(new PurchasesError(PurchasesErrorCode.StoreProblemError,
                    "Error loading current offering"));
            return;
        }
        Purchases.X().R(new OfferingsListener() {
            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, error.b());
                if (callback != null) {
                    callback.onError(error);
                }
            }

            @Override
            public void onReceived(Offerings offerings) {
                // When offerings.b() is null, the StoreProblemError branch below runs; otherwise
                // each package's item.b() is added in package order, and the dialog later keeps
                // that order.
                Offering offering = offerings.b();
                List<SkuDetails> skuDetailsList = new ArrayList<>();
                if (offering != null) {
                    List<Package> items = offering.c();
                    for (Package item : items) {
                        skuDetailsList.add(item.b());
                    }
                    if (callback != null) {
                        callback.onSuccess(skuDetailsList);
                    }
                } else {
                    Log.e(TAG, "Error loading current offering");
                    PurchasesError error = new PurchasesError(PurchasesErrorCode.StoreProblemError,
                            "Error loading current offering");
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            }
        });
    }

    public PurchaserInfo getPurchases() {
        return purchases;
    }

    /**
     * Null until create's product load delivers a non-null list.
     */
    public List<SkuDetails> getSkuDetails() {
        return skuDetailsList;
    }

    /**
     * Reads the "pro" key of purchases.f().a() and returns null when it is absent; purchaser info
     * must already be stored.
     */
    public Date getProExpirationDate() {
        EntitlementInfo purchase = purchases.f().a().get("pro");
        if (purchase != null) {
            return purchase.a();
        }
        return null;
    }

    /**
     * Returns true if the given sku has been purchased or pro access is active.
     */
    public boolean hasPurchase(String sku) {
        // Answers false before purchaser info arrives, so features stay locked until then.
        if (purchases == null) {
            return false;
        }
        // Any "pro" entry unlocks every sku.
        if (hasProAccess()) {
            return true;
        }
        // Otherwise the result is true only when some entry's d() equals sku exactly.
        for (EntitlementInfo purchase : purchases.f().a().values()) {
            if (purchase.d().equals(sku)) {
                return true;
            }
            if (purchase.d().equals(sku) && sku.equals("jahtikartta_pro_permanent")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the presence of a "pro" key is checked; the entry's contents are not examined.
     */
    public boolean hasProAccess() {
        if (purchases == null) {
            return false;
        }
        EntitlementInfo proEntitlement = purchases.f().a().get("pro");
        return proEntitlement != null;
    }

    /**
     * A successful purchase shows a long toast. Every error goes to showPurchaseError, including a
     * user cancel, because userCancelled is not examined.
     */
    public void promptPurchase(Activity activity) {
        String title = MapApp.getAppContext().getString(R.string.alert_feature_not_purchased);
        loadOfferingAndShow(activity, title, new PurchaseResultListener() {
            @Override
            public void onCompleted(Purchase purchase, PurchaserInfo purchases) {
                Toast.makeText(
                        activity,
                        activity.getString(R.string.purchase_successfull),
                        Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                showPurchaseError(activity, error);
            }
         });

    }

    /**
     * Switches on error.a() over PurchasesErrorCode values. Four codes get their own localized
     * text; any other code gets the generic problem text followed by error.toString().
     */
    public void showPurchaseError(Context context, PurchasesError error) {
        Log.e(TAG, error.b());
        String errorString = null;
        switch (error.a()) {
            case PurchaseNotAllowedError: //device does not allow purchases
                errorString = context.getString(R.string.purchases_not_allowed);
                break;
            case PurchaseInvalidError:
                errorString = context.getString(R.string.purchase_invalid);
                break;
            case NetworkError:
                errorString = context.getString(R.string.network_error);
                break;
            case ProductAlreadyPurchasedError:
                errorString = context.getString(R.string.product_already_purchased);
                break;
            default:
                errorString = String.format("%s %s",
                        context.getString(R.string.alert_problem_in_purchase),
                        error.toString());
        }
        if (context != null) {
            DialogUtils.showAlert(context,
                    context.getString(R.string.alert_error),
                    errorString,
                    context.getString(android.R.string.ok),
                    null,
                    null);
        }
    }

    /**
     * Private, so getInstance is the only way to obtain the helper.
     */
    private PurchasesHelper() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
    }

    /**
     * Lists each sku as "a() k()" in list order, so dialog row i is skuDetailsList element i,
     * which the OK handler relies on.
     */
    public void showSkuChoiceDialog(Activity activity, List<SkuDetails> skuDetailsList, String descriptionTitle, PurchaseResultListener callback) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(activity);
        // Reset on every build to match the preselected item 0 below, so OK without a tap buys the
        // first entry and not a choice left from an earlier dialog.
        selectedIndex = 0;
        List<String> priceDetails = new ArrayList<>();
        for (SkuDetails skuDetails : skuDetailsList) {
            priceDetails.add(skuDetails.a() + " " + skuDetails.k());
        }
        TextView tv = new TextView(activity);
        tv.setText(Html.fromHtml(String.format(
                "<div style=\"text-align: center\"><b>%s</b></div>%s %s",
                descriptionTitle,
                activity.getString(R.string.pro_version_description),
                activity.getString(R.string.subcription_note))));
        // Padding is in pixels.
        tv.setPadding(7, 7, 7, 7);
        builder.setCustomTitle(tv);
        builder.setSingleChoiceItems(
                priceDetails.toArray(new String[priceDetails.size()]),
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only records the choice; nothing is bought until OK.
                        selectedIndex = which;
                    }
                });
        builder.setPositiveButton(
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Buys the recorded row; with no tap that is row 0.
                        SkuDetails skuToPurchase = skuDetailsList.get(selectedIndex);
                        purchaseSku(activity, skuToPurchase, callback);
                    }
                });
        builder.setNegativeButton(
                activity.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, so the purchase callback is never invoked.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();
        // getWindow is used after create(), once the dialog exists.
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        alertDialog.show();
    }

    /**
     * Offering load errors go to showPurchaseError directly and never reach callback; callback
     * only sees the outcome of a purchase started from the dialog.
     */
    public void loadOfferingAndShow(Activity activity, String title, PurchaseResultListener callback) {

        fetchOffering(new OfferingCallback() {
            @Override
            public void onSuccess(List<SkuDetails> skuDetailsList) {
                showSkuChoiceDialog(activity, skuDetailsList, title, callback);
            }

            @Override
            public void onError(PurchasesError error) {
                showPurchaseError(activity, error);
            }
        });
    }

    /**
     * Stores the new purchaser info before forwarding, so hasPurchase and hasProAccess already
     * reflect the purchase when callback runs. callback must be non-null.
     */
    public void purchaseSku(Activity activity, SkuDetails sku, PurchaseResultListener callback) {
        Purchases.X().j0(activity, sku, new PurchaseResultListener() {
            @Override
            public void onCompleted(Purchase purchase, PurchaserInfo purchases) {
                PurchasesHelper.this.purchases = purchases;
                callback.onCompleted(purchase, purchases);
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                callback.onError(error, userCancelled);
            }
        });
    }

    /**
     * Passes the listener unchanged to Purchases.X().l0 and keeps no reference to it here.
     */
    public void setUpdateListener(PurchaserInfoUpdateListener purchasesListener) {
        Purchases.X().l0(purchasesListener);
    }

    /**
     * Must be set before create's product list arrives, because that list is delivered only once;
     * a new call replaces the previous listener.
     */
    public void setOfferingListener(OfferingCallback listener) {
        this.offeringListener = listener;
    }
}
