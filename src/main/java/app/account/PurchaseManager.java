/*
 * Wraps the shared RevenueCat Purchases client as a lazily created singleton that caches the
 * customer's entitlements and turns them into feature checks and purchase dialogs. When an
 * observed lifecycle reaches ON_CREATE, create() requests offerings and customer info, and the
 * customer-info reply is cached, forwarded to the listener and signalled to the ready listener.
 * hasEntitlement and hasActivePro read only the cached CustomerInfo, which purchases and restores
 * overwrite. The buying path runs showPurchaseDialog, then fetchProducts, then showProductPicker,
 * then purchaseProduct, each step started from the previous step's asynchronous callback.
 */
package app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PurchaseManager implements LifecycleObserver {
    static final String TAG = "p";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile PurchaseManager instance;

    private String[] toolSkus = {"location_db", "tile_downloader"};
    private String[] subscriptionSkus = {"all_in_1ys", "all_in_1ms"};

    /**
     * Receiver for asynchronous store results; onProductsLoaded gets a raw List whose elements are
     * the StoreProduct objects of the current offering.
     */
    public interface PurchaseListener {
        void onCustomerInfo(CustomerInfo customerInfo);
        void onProductsLoaded(List products);
        void onError(PurchasesError error);
    }

    /**
     * Notified when customer info first arrives in create(), and again after a purchase that
     * leaves Pro active.
     */
    public interface ReadyListener {
        void onReady();
    }

    /**
     * A single slot: setListener replaces any earlier listener, and callbacks use whichever one is
     * set when the reply arrives.
     */
    private PurchaseListener listener;
    private ReadyListener readyListener;

    /**
     * Null until create() receives customer info; purchases and restores later replace it, and
     * every entitlement check reads this copy.
     */
    private CustomerInfo customerInfo;
    /**
     * Set by create() when offerings arrive; fetchProducts requests fresh offerings rather than
     * reading this field.
     */
    private Offerings offerings;

    /**
     * Lets setReadyListener fire at once for listeners registered after the first customer info
     * has arrived.
     */
    private boolean customerInfoReceived = false;

    private PurchaseManager() { }

    /**
     * The unlocked first test skips locking once the instance exists, and the second test inside
     * the lock stops two threads that both saw null from each creating one.
     */
    public static PurchaseManager getInstance() {
        if (instance == null) {
            synchronized (PurchaseManager.class) {
               if (instance == null)
                   instance = new PurchaseManager();
            }
        }
        return instance;
    }

    /**
     * Both requests are asynchronous and independent, so their replies can arrive in either order.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        // Any exception while getting the shared instance only logs and skips both requests.
        try {
            Purchases.getSharedInstance();
        } catch (Exception e) {
            Log.e(TAG, "Failed getting Purchases instance " + e.getMessage());
            return;
        }

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                PurchaseManager.this.offerings = offerings;
            }

            @Override
            public void onError(PurchasesError error) {
                if (listener != null)
                    listener.onError(error);
            }
        });

        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                PurchaseManager.this.customerInfo = customerInfo;

                if (listener != null)
                    listener.onCustomerInfo(PurchaseManager.this.customerInfo);
                if (readyListener != null)
                    readyListener.onReady();

                // Set after the listeners are notified, so a ready listener registered later is
                // fired directly by setReadyListener.
                customerInfoReceived = true;
            }

            @Override
            public void onError(PurchasesError error) {
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
    }

    /**
     * May return null before create() has received customer info.
     */
    public CustomerInfo getCustomerInfo2() {
        return customerInfo;
    }

    /**
     * Known product identifiers become localized names and unknown ones stay as they are; the
     * purchased label and the latest purchase date as dd.MM.yy follow. A null date leaves the date
     * part empty, giving "<name>. <purchased> .".
     */
    public String describeEntitlement(Context context, EntitlementInfo info) {
        String name = info.getProductIdentifier();
        if (name.equals("location_db"))
            name = context.getString(R.string.sku_location_db_description);
        else if (name.equals("tile_downloader"))
            name = context.getString(R.string.sku_tile_downloader_description);
        else if (name.equals("jahtikartta_pro_permanent"))
            name = context.getString(R.string.sku_pro_2018_description);
        else if (name.equals("all_in_1ms"))
            name = context.getString(R.string.sku_pro_subscription_for_1m);
        else if (name.equals("all_in_1ys"))
            name = context.getString(R.string.sku_pro_subscription_for_1y);

        Date date = info.getLatestPurchaseDate();
        String strDate = "";
        if (date != null) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
            strDate = dateFormat.format(date);
        }
        return String.format("%s. %s %s.",
                name, context.getString(R.string.purchased), strDate);
    }

    /**
     * Requests offerings afresh and reports the current offering's products, in package order, to
     * the given listener, or an error when the request fails or there is no current offering.
     */
    public void fetchProducts(final PurchaseListener listener) {
        if (Purchases.getSharedInstance() == null && listener != null) {
            listener.onError(new PurchasesError(PurchasesErrorCode.StoreProblemError, "Error loading current offering"));
            return;
        }

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings offerings) {
                Offering currentOffering = offerings.getCurrent();
                List skuDetails = new ArrayList();

                if (currentOffering == null) {
                    Log.e(TAG, "Error loading current offering");
                    PurchasesError error = new PurchasesError(PurchasesErrorCode.StoreProblemError, "Error loading current offering");
                    if (listener != null)
                        listener.onError(error);
                    return;
                }

                // Package is written fully qualified because java.lang.Package is imported
                // implicitly and the short name would refer to it.
                for (com.revenuecat.purchases.Package pkg : currentOffering.getAvailablePackages()) {
                    skuDetails.add(pkg.getProduct());
                }
                if (listener != null)
                    listener.onProductsLoaded(skuDetails);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, error.getMessage());
                if (listener != null)
                    listener.onError(error);
            }
        });
    }

    /**
     * Callers must make sure customerInfo is set, as hasActivePro does before calling this; the
     * result is whatever the active "pro" entitlement reports, or null when none is active.
     */
    public Date getProExpirationDate() {
        EntitlementInfo pro = customerInfo.getEntitlements().getActive().get("pro");
        if (pro != null)
            return pro.getExpirationDate();
        return null;
    }

    /**
     * An active Pro grants every feature. Otherwise the argument must equal the product identifier
     * behind an active entitlement, so hasEntitlement("location_db") is true only when an active
     * entitlement came from that product.
     */
    public boolean hasEntitlement(String entitlement) {
        if (customerInfo == null)
            return false;

        if (hasActivePro())
            return true;

        for (EntitlementInfo entitlementInfo : customerInfo.getEntitlements().getActive().values()) {
            if (entitlementInfo.getProductIdentifier().equals(entitlement))
                return true;

            // Pro bought as a permanent sku
            if (entitlementInfo.getProductIdentifier().equals(entitlement) && entitlement.equals("jahtikartta_pro_permanent"))
                return true;
        }
        return  false;
    }

    public boolean hasActivePro() {
        if (customerInfo == null)
            return false;

        // Pro counts only when the entitlement is active and its expiration is now or later; a
        // null expiration makes the result false.
        EntitlementInfo pro = customerInfo.getEntitlements().getActive().get("pro");
        if (pro != null) {
            Date date = getProExpirationDate();
            Date now = new Date();
            if (date != null && !date.before(now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the picker with the not-purchased message as its title, then shows a toast or an error
     * dialog depending on whether Pro is active after the purchase.
     */
    public void purchaseProFeature(Activity activity) {
        MapApp mapApp = MapApp.getInstance();
        final String message = mapApp.getString(R.string.alert_feature_not_purchased);
        showPurchaseDialog(activity, message, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                // Stored before the check because hasActivePro reads the field, not the callback
                // argument.
                PurchaseManager.this.customerInfo = customerInfo;

                if (hasActivePro())
                    Toast.makeText(activity, activity.getString(R.string.purchase_successfull), Toast.LENGTH_LONG).show();
                else {
                    String msg = String.format("%s", activity.getString(R.string.alert_problem_in_purchase));
                    AppUtils.showDialog(activity, activity.getString(R.string.alert_error), msg, activity.getString(android.R.string.ok), null, null);
                }
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                showError(activity, error);
            }
        });
    }

    /**
     * Shared with the picker's click handlers and reset to 0 each time a picker opens, matching
     * the preselected first row.
     */
    int selectedIndex;
    /**
     * Rows are "description price" strings in the same order as products, so the chosen row index
     * maps straight back to its StoreProduct.
     */
    public void showProductPicker(final Activity activity, final List products, String title, final PurchaseCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        selectedIndex = 0;

        List names = new ArrayList();
        for(StoreProduct item : (List<StoreProduct>) products)
            names.add(item.getDescription() + " " + item.getPrice().getFormatted());

        TextView titleView = new TextView(activity);
        // Title, product description and subscription note are joined into one HTML string that
        // Html.fromHtml renders.
        titleView.setText(Html.fromHtml(String.format("<div style=\"text-align: center\"><b>%s</b></div>%s %s",
                title, activity.getString(R.string.pro_version_description), activity.getString(R.string.subcription_note))));
        titleView.setPadding(7, 7, 7, 7);

        builder.setCustomTitle(titleView);
        builder.setSingleChoiceItems((CharSequence[])names.toArray(new String[names.size()]), 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
            }
        }).setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // selectedIndex changes only when a row is tapped, so pressing OK without a tap
                // buys the first product.
                StoreProduct sku = (StoreProduct)products.get(selectedIndex);
                purchaseProduct(activity, sku, callback);
            }
        }).setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
            }
        });
        final Dialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
    }

    /**
     * The picker opens only after the current offering has loaded; fetch errors go to showError
     * instead.
     */
    public void showPurchaseDialog(final Activity activity, final String title, final PurchaseCallback callback) {
        fetchProducts(new PurchaseListener() {
            @Override
            public void onCustomerInfo(CustomerInfo customerInfo) {
            }

            @Override
            public void onProductsLoaded(List products) {
                showProductPicker(activity, products, title, callback);
            }

            @Override
            public void onError(PurchasesError error) {
                showError(activity, error);
            }
        });
    }

    /**
     * callback.onCompleted runs only when the returned customer info has Pro active; otherwise an
     * error dialog is shown here. A user cancellation reaches neither callback method.
     */
    public void purchaseProduct(final Activity activity, StoreProduct sku, final PurchaseCallback callback) {
        PurchaseParams purchaseParam = new PurchaseParams.Builder(activity, sku).build();
        Purchases.getSharedInstance().purchase(purchaseParam, new PurchaseCallback() {
            @Override
            public void onCompleted(StoreTransaction purchase, CustomerInfo customerInfo) {
                PurchaseManager.this.customerInfo = customerInfo;

                if (hasActivePro()) {
                    callback.onCompleted(purchase, PurchaseManager.this.customerInfo);
                    // The ready listener is fired again so that screens waiting on entitlement
                    // state can refresh after the purchase.
                    if (readyListener != null)
                        readyListener.onReady();
                }
                else {
                    String msg = String.format("%s", activity.getString(R.string.alert_problem_in_purchase));
                    AppUtils.showDialog(activity, activity.getString(R.string.alert_error), msg, activity.getString(android.R.string.ok), null, null);
                }
            }

            @Override
            public void onError(PurchasesError error, boolean userCancelled) {
                if (userCancelled)
                    return;

                callback.onError(error, userCancelled);
            }
        });
    }

    /**
     * The listener must be non-null because both outcomes call it.
     */
    public void restorePurchases3(final ReceiveCustomerInfoCallback listener) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                // Stored so the gates and the status line see the restored purchases.
                PurchaseManager.this.customerInfo = customerInfo;
                listener.onReceived(customerInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                listener.onError(error);
            }
        });
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * If customer info has already arrived, the new listener gets one onReady at once; registering
     * early means waiting for create()'s reply.
     */
    public void setReadyListener(ReadyListener readyListener) {
        this.readyListener = readyListener;
        if (customerInfoReceived)
            readyListener.onReady();
    }

    /**
     * Logs the error and maps four codes to specific localized messages; any other code gets the
     * generic problem text followed by error.toString().
     */
    public void showError(Context context, PurchasesError error) {
        Log.e(TAG, error.getMessage());

        String message;
        switch (error.getCode()) {
            case PurchaseNotAllowedError:
                message = context.getString(R.string.purchases_not_allowed);
                break;
            case PurchaseInvalidError:
                message = context.getString(R.string.purchase_invalid);
                break;
            case NetworkError:
                message = context.getString(R.string.network_error);
                break;

            case ProductAlreadyPurchasedError:
                message = context.getString(R.string.product_already_purchased);
                break;

            default:
                message = String.format("%s %s", context.getString(R.string.alert_problem_in_purchase), error.toString());
        }
        if (context != null)
            AppUtils.showDialog(context, context.getString(R.string.alert_error), message, context.getString(android.R.string.ok), null,null);
    }
}
