/*
 * Robolectric tests for the subscription tab (tab 3) of the map screen. open() starts the screen
 * and keeps the fragment and its expandable list. row() reads the list's rows by their fixed
 * layout, and restore() makes the store report a given set of active entitlements before tapping
 * Restore. The tests check that an unpaid user sees the inactive status and a store error, and
 * that a purchase from the status line is refused. They also check that restoring brings back a
 * single entitlement or "pro", and that pro stops unlocking once its expiry lies in the past.
 */
package app.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Tab 3: subscription status, buying and restoring through the (unpaid) RevenueCat stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * One day in milliseconds (86,400,000), used as an expiry offset; -DAY gives an expiry already
     * past.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private final MapApp app = MapApp.getInstance();
    private ActivityController<MapViewActivity> controller;
    private PurchaseFragment fragment;
    private ExpandableListView list;

    @After
    public void close() {
        // Every test here calls open() first, so controller is set by the time this runs.
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Host.startMap();
        controller.get().selectTab(3);
        Host.idle();
        // Tab 3 is the purchase tab; the cast fails if another fragment is current.
        fragment = (PurchaseFragment) controller.get().getAccessoryTabs().getCurrentFrag();
        list = fragment.getView().findViewById(R.id.purchase_list);
    }

    /** Row texts: 0 the header, 1 "Subscription", 2 the status line, 3 "Purchases", then the entitlements. */
    private String row(int i) {
        // Rows 2 and 4 onward hold their text in R.id.description, the headers in
        // android.R.id.text1; row(4) is the first entitlement row.
        return ((TextView) list.getChildAt(i).findViewById(i == 2 || i > 3 ? R.id.description : android.R.id.text1)).getText().toString();
    }

    /** The store answers with what the test set; the user taps Restore. */
    private void restore(Map<String, EntitlementInfo> active) {
        // The customer info is set before the tap, so the restore reads this map.
        Purchases.setCustomerInfoForTesting(new CustomerInfo(active));
        ((CustomActionBar) fragment.getView().findViewById(R.id.navigable_action_bar)).getButtonRight().performClick();
        Host.idle();
    }

    private static EntitlementInfo entitlement(String product, long expiresIn) {
        // The purchase date is now and the expiry is now plus expiresIn; a negative value yields
        // an entitlement that has already expired.
        return new EntitlementInfo(product, new Date(), new Date(System.currentTimeMillis() + expiresIn));
    }

    @Test
    public void unpaidShowsInactiveAndTheStoreError() {
        open();
        assertEquals(app.getString(R.string.subscription_inactive), row(2));
        // Unpaid, the list has only the four fixed rows and no entitlement rows.
        assertEquals(4, list.getChildCount());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.alert_error), shadowOf(error).getTitle());
        // The message starts with alert_problem_in_purchase; only the prefix is checked, because
        // the store's own text follows it.
        assertTrue(shadowOf(error).getMessage().toString().startsWith(app.getString(R.string.alert_problem_in_purchase)));
    }

    @Test
    public void buyingFromTheStatusLineIsRefusedByTheStore() {
        // One offering with one package; the picker shows the product title and the price joined
        // by a space.
        Purchases.setOfferingsForTesting(new Offerings(new Offering(Collections.singletonList(
                new Package(new StoreProduct("Pro for a year", new Price("9,99 €")))))));
        open();
        // Tapping the status line (position 2) opens the package picker.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Host.idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Pro for a year 9,99 €", picker.getListView().getAdapter().getItem(0));
        // The positive button starts the purchase; the test expects purchases_not_allowed, with
        // pro still inactive and the status line unchanged.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.purchases_not_allowed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(PurchaseManager.getInstance().hasActivePro());
        assertEquals(app.getString(R.string.subscription_inactive), row(2));
    }

    @Test
    public void restoreBringsBackTheEntitlementsAndWhatTheyUnlock() {
        open();
        // location_db alone shows as purchased in row 4 but unlocks neither pro nor
        // tile_downloader.
        restore(Collections.singletonMap("location_db", entitlement("location_db", DAY)));
        PurchaseManager purchases = PurchaseManager.getInstance();
        assertTrue(row(4).startsWith(app.getString(R.string.sku_location_db_description) + ". " + app.getString(R.string.purchased)));
        assertEquals(app.getString(R.string.subscription_inactive), row(2));
        assertTrue(purchases.hasEntitlement("location_db"));
        assertFalse(purchases.hasEntitlement("tile_downloader"));
        assertFalse(purchases.hasActivePro());

        // Pro unlocks everything, until it expires.
        Map<String, EntitlementInfo> active = new HashMap<>();
        // Stored under the key "pro" with product all_in_1ys; while it is active, it also grants
        // tile_downloader.
        active.put("pro", entitlement("all_in_1ys", DAY));
        restore(active);
        assertTrue(row(2).startsWith(app.getString(R.string.subscription_active_expires)));
        assertTrue(purchases.hasActivePro() && purchases.hasEntitlement("tile_downloader"));
        // The same key is replaced with one that expired a day ago: both checks turn false, so
        // expiry is checked and not just the key's presence.
        active.put("pro", entitlement("all_in_1ys", -DAY));
        restore(active);
        assertFalse(purchases.hasActivePro() || purchases.hasEntitlement("tile_downloader"));
    }
}
