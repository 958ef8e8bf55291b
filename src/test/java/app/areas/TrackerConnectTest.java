/*
 * Tests the new-tracker page on the map screen. @Before opens a page for a new GPS tracker,
 * fillForm sets the fields a user would enter, and the right action-bar button checks the form
 * and, with pro, registers the device. Results are read from the realtime database with read() and
 * from the latest dialog's message with clickForDialog(). givePro() and unpaid() switch the
 * billing entitlement and rerun PurchaseManager.create(). They are public static, so TeamTest
 * shares them. The second test loads a command list into SharingManager, enters a command value
 * and answers it from the server side.
 */
package app.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.util.CustomActionBar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jorma.jahtikartta.R;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.Purchases;

import app.account.PurchaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Connecting a GPS tracker from the new-tracker page, and sending it a remote command. */
@RunWith(RobolectricTestRunner.class)
public class TrackerConnectTest {

    // 15 digits, Luhn-valid; one device per test, since the database stand-in lives as long as the process
    static final String IMEI = "490154203237518", IMEI2 = "356938035643809";
    MapViewActivity activity;
    TrackerItem tracker;
    CustomActionBar bar;

    /**
     * A slash-separated path is passed to child() in one piece, relative to the database root.
     */
    public static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    public static Object read(String path) {
        // The one-slot array lets the anonymous listener store the value. It stays null if the
        // callback has not come by the time Host.idle() returns.
        Object[] value = new Object[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { value[0] = s.getValue(); }
            // Errors are ignored, so a cancelled read also returns null.
            public void onCancelled(DatabaseError e) { }
        });
        Host.idle();
        return value[0];
    }

    static String clickForDialog(View button) {
        button.performClick();
        Host.idle();
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The map, then Add on the trackers list: the page of a new tracker, filled in as its form writes it back. */
    @Before
    public void openNewTrackerPage() {
        activity = Host.startMap().get();
        Bundle args = new Bundle();
        args.putInt("type", MapDatabase.ObjectType.GpsTracker.ordinal());
        activity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));
        Host.idle();
        NavigablePageFragment page = (NavigablePageFragment) activity.getAccessoryTabs().getCurrentFrag();
        tracker = (TrackerItem) page.item;
        bar = page.getView().findViewById(R.id.navigable_action_bar);
    }

    void fillForm(String password) {
        fillForm(password, IMEI);
    }

    void fillForm(String password, String imei) {
        // The fields are set through the item in the order the form writes them: name, phone by
        // onTextChanged, model, IMEI, APN, and last the SMS password, which the first test varies.
        tracker.applyKeyValue(activity, R.string.key_name, "Dog");
        tracker.onTextChanged("0401234567");
        tracker.setTrackerModel(TrackerModel.MEITRACK_MT90);
        tracker.applyKeyValue(activity, R.string.key_imei, imei);
        tracker.applyKeyValue(activity, R.string.key_apn, "internet");
        tracker.applyKeyValue(activity, R.string.key_SMS_password, password);
    }

    /** Pro, given only through the billing stand-in's test-only setter; the app then reads it as it does on create. */
    public static void givePro() {
        // The "pro" entitlement ends 86400000 ms, one day, after now, so it is active for the
        // whole test.
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.singletonMap("pro",
                new EntitlementInfo("all_in_1ys", new Date(), new Date(System.currentTimeMillis() + 86400000L)))));
        PurchaseManager.getInstance().create();
        Host.idle();
    }

    /** The billing state outlives the test's application: leave it unpaid for the tests after this one. */
    @After
    public void unpaid() {
        // An empty entitlement map means no pro.
        Purchases.setCustomerInfoForTesting(new CustomerInfo(Collections.emptyMap()));
        PurchaseManager.getInstance().create();
        Host.idle();
    }

    @Test
    public void validTrackerIsSharedAndItsSetUpTextsOffered() {
        // The submits follow the form's rules in turn. An empty form gives "phone not set";
        // password "12" gives "must be four digits"; a valid form without pro gives "not
        // purchased".
        assertEquals(activity.getString(R.string.phone_number_is_not_set), clickForDialog(bar.getButtonRight()));
        fillForm("12");
        assertEquals(activity.getString(R.string.password_must_be_four_digits_long), clickForDialog(bar.getButtonRight()));
        fillForm("0000");
        assertEquals(activity.getString(R.string.alert_feature_not_purchased), clickForDialog(bar.getButtonRight()));
        // Nothing was shared for this device before pro.
        assertEquals(null, read("shares/dev-" + tracker.getDeviceCode()));

        givePro();
        String sms = clickForDialog(bar.getButtonRight());
        // With pro, the dialog shows the set-up SMS, which starts with the password and carries
        // the APN.
        assertTrue(sms, sms.contains("0000,A21,2,tracking.example,5020,internet,,"));
        String shareId = "dev-" + tracker.getDeviceCode();
        // Registration writes a device_share entry keyed by IMEI pointing to the share id, a
        // command slot holding one space, and the share's name.
        assertEquals(shareId, ((Map) read("device_share/" + IMEI)).get("id"));
        assertEquals(" ", read("control/" + IMEI + "/cmd/c"));
        assertEquals("Dog", read("shares/" + shareId + "/name"));
        // Identity, not equality: the stored tracker is the very object the page edited.
        assertTrue(MapDatabase.peekInstance().findTrackerByImei(IMEI) == tracker);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // After the negative button, the clipboard holds the same SMS text.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith("0000,A21,2,tracking.example"));
    }

    String enterCommand(ListView rows, String value) {
        // The command row comes right after the label rows, so its position equals the number of
        // labels.
        int commandRow = tracker.getLabelIds().length;
        rows.performItemClick(rows.getAdapter().getView(commandRow, null, rows), commandRow, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // When the value is rejected, this latest dialog is the error dialog.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void commandValueIsCheckedWrittenForTheDeviceAndItsAnswerShown() {
        fillForm("0000", IMEI2);
        givePro();
        // Registers the device under IMEI2, as in the first test.
        clickForDialog(bar.getButtonRight());
        // The server's command list (tracker_cmd), which the app reads once per process.
        TrackerCommand interval = new TrackerCommand();
        interval.setCode("interval");
        interval.setEn("Interval:Seconds between positions");
        // Readable as numeric from 10 to 3600, so "5" is rejected below and "120" accepted.
        interval.setValidate("numeric,min=10,max=3600,default=60");
        interval.updateContent();
        // Clearing replaces whatever list the process already holds with just this command.
        SharingManager.getInstance().getTrackerCommands().clear();
        SharingManager.getInstance().getTrackerCommands().add(interval);

        Bundle args = new Bundle();
        args.putInt("type", MapDatabase.ObjectType.GpsTracker.ordinal());
        // Passing the tracker's index opens the stored tracker's page rather than a new one.
        args.putInt("id", tracker.getIndex());
        activity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));
        Host.idle();
        ListView rows = activity.getAccessoryTabs().getCurrentFrag().getView().findViewById(R.id.detaillistview);
        // The error is the invalid-value string, a colon, and the label part of setEn before its
        // colon.
        assertEquals(activity.getString(R.string.invalid_value_for_field) + ":Interval", enterCommand(rows, "5"));
        enterCommand(rows, "120");
        // The command for the device sits under control/<IMEI>/cmd: c holds the code, v the value,
        // and t a time the answer below copies into t and ct.
        Map cmd = (Map) read("control/" + IMEI2 + "/cmd");
        assertEquals("interval", cmd.get("c"));
        assertEquals("120", cmd.get("v"));

        Map<String, Object> answer = new HashMap<>();
        answer.put("cc", "interval");
        answer.put("r", "OK");
        answer.put("t", cmd.get("t"));
        answer.put("ct", cmd.get("t"));
        // The device's answer under res names the command in cc and the result in r; the app shows
        // it as the toast "Response OK".
        db("control/" + IMEI2 + "/res").setValue(answer);
        Host.idle();
        assertEquals("Response OK", ShadowToast.getTextOfLatestToast());
    }
}
