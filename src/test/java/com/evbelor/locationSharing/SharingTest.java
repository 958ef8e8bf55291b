/*
 * Opens shared-location links as the system would and checks what ImportShareActivity does with
 * them. share writes a share descriptor through TrackerConnectTest's db helper, and tests write
 * positions under locations and loc_24h; open sends a browsable view intent for the link, checks
 * that it resolves to ImportShareActivity, starts that activity and returns the message of the
 * last alert dialog. One test follows an accepted share onto the map screen; the other covers
 * links to the own share, to missing or malformed shares and to a device share refused for a
 * purchase problem.
 */
package com.evbelor.locationSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.areas.TrackerConnectTest.db;

import android.content.Intent;
import android.net.Uri;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.ImportShareActivity;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.google.android.gms.maps.model.LatLng;
import com.jorma.jahtikartta.R;

import app.areas.TrackerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

/** Shared-location links opened in the app (ImportShareActivity) against the database stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Seconds since the epoch, the unit of the descriptor's startTime and of t in the geo strings.
     */
    final long now = System.currentTimeMillis() / 1000;

    void share(String id, String appid, String name) {
        Map<String, Object> descriptor = new HashMap<>();
        descriptor.put("id", id);
        descriptor.put("desc", "hunt");
        descriptor.put("appid", appid);
        descriptor.put("name", name);
        descriptor.put("startTime", now);
        // 86400 s, so the share runs for a day from now.
        descriptor.put("duration", 86400);
        db("shares/" + id).setValue(descriptor);
    }

    /** Opens a link as the system does: to the activity whose filter takes it; returns the dialog it shows. */
    public static String open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity proves the manifest's intent filter takes this link before the activity
        // is started directly.
        assertEquals(ImportShareActivity.class.getName(),
                view.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()).getClassName());
        Robolectric.buildActivity(ImportShareActivity.class, view).setup();
        Host.idle();
        Host.idle();
        // String.valueOf turns a missing message into the text null instead of throwing, so the
        // failed comparison shows it.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static LatLng markerOf(MapViewActivity activity, String title) {
        for (com.google.android.gms.maps.model.Marker m : Host.map(activity).getMarkers())
            if (title.equals(m.getTitle())) return m.getPosition();
        // Null when no marker carries the title.
        return null;
    }

    @Test
    public void linkShowsTrackerWithLastPositionAndTrailAndLaterPositionsMoveIt() {
        MapViewActivity activity = Host.startMap().get();
        share("0A1B2C3D", "other-phone", "Ann");
        // The latest position is 60 s old and equals the newest trail point.
        db("locations/0A1B2C3D/c").setValue("geo:62.1,25.1;t=" + (now - 60));
        // Three trail entries, 600, 300 and 60 s old.
        db("loc_24h/0A1B2C3D/e1/c").setValue("geo:62.0,25.0;t=" + (now - 600));
        db("loc_24h/0A1B2C3D/e2/c").setValue("geo:62.05,25.05;t=" + (now - 300));
        db("loc_24h/0A1B2C3D/e3/c").setValue("geo:62.1,25.1;t=" + (now - 60));

        assertEquals("Ann " + activity.getString(R.string.shared_location_with_you), open("https://maps.example/0A1B2C3D"));
        TrackerItem ann = MapDatabase.peekInstance().findTrackerByAppId("0A1B2C3D");
        // the 24-hour trail is sorted on a worker thread and comes back as a broadcast
        for (long end = System.currentTimeMillis() + 5000; ann.getTrail().getLocations().size() < 3 && System.currentTimeMillis() < end; )
            Host.idle();
        // Polls for up to 5 s; all three trail points must have arrived.
        assertEquals(3, ann.getTrail().getLocations().size());
        // The marker sits at the newest position.
        assertEquals(new LatLng(62.1, 25.1), markerOf(activity, "Ann"));

        // A trail entry written after the link was opened reaches the tracker: after one idle the
        // trail has four points and the marker is at the new position.
        db("loc_24h/0A1B2C3D/e4/c").setValue("geo:62.2,25.2;t=" + now);
        Host.idle();
        assertEquals(4, ann.getTrail().getLocations().size());
        assertEquals(new LatLng(62.2, 25.2), markerOf(activity, "Ann"));
    }

    @Test
    public void ownInvalidAndUnpaidDeviceLinksAreRefused() {
        MapViewActivity activity = Host.startMap().get();
        // A share whose appid is this install's own unique id.
        share("1A1B2C3D", MapApp.getInstance().getSession().getUniqueId(), "Me");
        assertEquals(activity.getString(R.string.error_trying_to_open_own_location), open("https://maps.example/1A1B2C3D"));
        String badContent = activity.getString(R.string.error_in_shared_location_content);
        // No share exists for this id, which gets the content error, as does an id of a different
        // form.
        assertEquals(badContent, open("https://maps.example/2A1B2C3D"));
        assertEquals(badContent, open("https://maps.example/not-a-share"));

        String device = "dev-0a1b2c3d-0000-4000-8000-000000000001";
        // A dev- id whose appid starts with o: is refused with the purchase problem message.
        share(device, "o:other-phone", "Collar");
        assertTrue(open("https://maps.example/" + device).startsWith(activity.getString(R.string.alert_problem_in_purchase)));
        // Neither the refused share nor a tracker for it is kept in the database.
        assertNull(MapDatabase.peekInstance().getShare(device));
        assertNull(MapDatabase.peekInstance().findTrackerByAppId(device));
    }
}
