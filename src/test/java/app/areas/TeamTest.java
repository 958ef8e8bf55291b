/*
 * Drives the team features on a running map screen. team() writes a team, its info and one other
 * member with a position into the realtime database tree, and open() follows a join link. The
 * tests then check what the app writes back under teams/ and what it keeps in MapDatabase as
 * trackers, teams and list rows. The map starts in @Before, and billing is reset to unpaid in
 * @After, because joining is refused until givePro(). The helpers confirm dialogs, lay out
 * RecyclerViews so their rows exist, and find a team row by the id it shows.
 */
package app.areas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.areas.TrackerConnectTest.db;
import static app.areas.TrackerConnectTest.givePro;
import static app.areas.TrackerConnectTest.read;
import static com.evbelor.locationSharing.SharingTest.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Teams over the database stand-in: join by link, members on the map, own position, the team screens. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {

    /**
     * Seconds since the epoch, the unit used for createTime and for the t= part of the position
     * strings written below.
     */
    final long now = System.currentTimeMillis() / 1000;
    ActivityController<MapViewActivity> controller;
    MapViewActivity activity;

    /**
     * Called right after a delete button is clicked: the latest dialog is taken to be that click's
     * confirmation. Idling happens both before and after the OK click.
     */
    static void confirm() {
        Host.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    static RecyclerView rows(androidx.fragment.app.Fragment f) {
        RecyclerView rv = f.getView().findViewById(R.id.rv_items);
        // Measuring and laying out at a fixed 720x1000 makes the RecyclerView bind child rows.
        // Without this, getChildCount() is 0 and rowOf finds nothing.
        rv.measure(0, 0);
        rv.layout(0, 0, 720, 1000);
        return rv;
    }

    /** The row of a team in the team list, found by the id it shows; the app's database lives as long as the process. */
    static android.view.View rowOf(RecyclerView teams, String id) {
        // Matches by suffix, so a caller can pass the id without its "t-" start, as the tests do
        // with "1A1B2C3D".
        for (int i = 0; i < teams.getChildCount(); i++)
            if (((TextView) teams.getChildAt(i).findViewById(R.id.TIMESTAMP)).getText().toString().endsWith(id))
                return teams.getChildAt(i);
        // A null result is what the last check of the team-list test expects once the team has
        // been left.
        return null;
    }

    /** A team on the server: its info, one other member (Bob) and Bob's position. */
    void team(String id) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", id);
        info.put("name", "Hunters");
        info.put("creator", "other-user");
        info.put("createTime", now);
        // The team info sits under teams/team/<id>/info, and the member entry is a sibling keyed
        // B0B0B0B0. Positions live on a separate branch, teams/l/<id>/<member>/c.
        db("teams/team/" + id + "/info").setValue(info);
        Map<String, Object> bob = new HashMap<>();
        bob.put("name", "Bob");
        bob.put("creator", "bob-user");
        bob.put("createTime", now);
        db("teams/team/" + id + "/B0B0B0B0").setValue(bob);
        // The format is geo:lat,lon;t=seconds. Dating this position a minute back lets a later
        // write with t=now count as a newer point on the trail.
        db("teams/l/" + id + "/B0B0B0B0/c").setValue("geo:62.1,25.1;t=" + (now - 60));
    }

    @Before
    public void startMap() {
        controller = Host.startMap();
        activity = controller.get();
    }

    @After
    public void unpaid() {
        // Reuses the other class's cleanup, so later tests in the same process start unpaid.
        new TrackerConnectTest().unpaid();
    }

    void fix(double lat, double lon) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        // what the LOCATION_SERVICE_PARCEL receiver does with a fix; it is registered once per process,
        // on the broadcast bus of the first test that started the map (Host starts a new bus per test)
        SharingManager.getInstance().pushLocation(l);
        Host.idle();
    }

    @Test
    public void joinedByLinkMembersShowWithPositionsAndOwnPositionIsPushedPerSetting() {
        // The first open comes before givePro(), so the join is refused and no team is stored.
        team("t-0A1B2C3D");
        open("https://teamlink.example/t-0A1B2C3D");
        assertNull(MapDatabase.peekInstance().getTeam("t-0A1B2C3D"));

        givePro();
        assertEquals("Joined to team", open("https://teamlink.example/t-0A1B2C3D"));
        // Member entries are keyed by a hash of the session's unique id, while the creator field
        // holds the raw id.
        String me = SharingManager.getInstance().hashId(MapApp.getInstance().getSession().getUniqueId());
        assertEquals(MapApp.getInstance().getSession().getUniqueId(), read("teams/team/t-0A1B2C3D/" + me + "/creator"));
        // Each member becomes a tracker whose app id is "<team id>.<member key>". Bob's position
        // from team() is his last location.
        TrackerItem bob = MapDatabase.peekInstance().findTrackerByAppId("t-0A1B2C3D.B0B0B0B0");
        assertEquals(62.1, bob.getLastLocation().getLatitude(), 1e-6);
        db("teams/l/t-0A1B2C3D/B0B0B0B0/c").setValue("geo:62.2,25.2;t=" + now);
        Host.idle();
        // The initial point plus this newer one make 2.
        assertEquals(2, bob.getTrail().getLocations().size());
        // back on the map screen the member keeps its trail
        controller.pause().stop().restart().start().resume();
        Host.idle();
        // Looked up again by app id rather than through bob, so the tracker the app holds after
        // the restart is the one checked.
        assertEquals(2, MapDatabase.peekInstance().findTrackerByAppId("t-0A1B2C3D.B0B0B0B0").getTrail().getLocations().size());
        // as the app reads its trackers at start
        TrackerItem stored = null;
        // The trackers come back as raw Objects and are matched by device code. If none matches,
        // stored stays null and the next line throws.
        for (Object t : MapDatabase.peekInstance().getTrackers(1))
            if (((TrackerItem) t).getDeviceCode().equals(bob.getDeviceCode()))
                stored = (TrackerItem) t;
        assertEquals(TrackerModel.JAHTIKARTTA_TEAM, stored.getTrackerType());

        fix(61.0, 24.0);
        // With the sharing preference unset, a fix writes nothing under the team's location
        // branch.
        assertNull(read("teams/l/t-0A1B2C3D/" + me));
        // commit() rather than apply(), so the value is stored before the next fix is pushed.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("team_location_sharing_preference", "1").commit();
        fix(61.5, 24.5);
        // Only the prefix is compared; the rest of the string is not checked.
        assertTrue(String.valueOf(read("teams/l/t-0A1B2C3D/" + me + "/c")).startsWith("geo:61.5,24.5"));
    }

    @Test
    public void everyStoredTeamIsListedAfterOneWasReadAtTheNextStart() throws Exception {
        // the process's database was opened in another test's app directory: this test opens its own, twice
        Field instance = MapDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        MapDatabase running = MapDatabase.peekInstance();
        try {
            instance.set(null, null);
            MapDatabase db = MapDatabase.getInstance(activity);
            for (String id : new String[]{"t-2A1B2C3D", "t-3A1B2C3D"}) {
                TeamData stored = new TeamData();
                stored.setId(id);
                db.putTeam(id, stored, true);
            }
            // Closing before the second getInstance means the teams are read back from storage and
            // not from the instance that wrote them.
            db.closeDatabase();
            // the next start: a new process opens the database afresh
            instance.set(null, null);
            db = MapDatabase.getInstance(activity);
            // Reading one team first is the case under test: getTeams() must still return both, in
            // this order, and not just the one already read.
            db.getTeam("t-2A1B2C3D");
            List<String> ids = new ArrayList<>();
            for (TeamData t : db.getTeams())
                ids.add(t.getId());
            assertEquals("[t-2A1B2C3D, t-3A1B2C3D]", ids.toString());
            db.closeDatabase();
        } finally {
            instance.set(null, running);
        }
    }

    @Test
    public void teamListOpensTeamToRenameInviteRemoveMemberAndLeave() {
        team("t-1A1B2C3D");
        givePro();

        // This link's host differs from the first test's; both end in the team id.
        open("https://files.example/t-1A1B2C3D");
        activity.getAccessoryTabs().pushFragment(TeamListFragment.newInstance());
        Host.idle();
        RecyclerView teams = rows(activity.getAccessoryTabs().getCurrentFrag());
        android.view.View row = rowOf(teams, "1A1B2C3D");
        assertEquals("Hunters", ((TextView) row.findViewById(R.id.DESCRIPTION)).getText().toString());
        // Clicking the row's layout opens TeamFragment, which becomes the current accessory
        // fragment.
        row.findViewById(R.id.layout_row).performClick();
        Host.idle();

        TeamFragment team = (TeamFragment) activity.getAccessoryTabs().getCurrentFrag();
        RecyclerView members = rows(team);
        assertEquals("Bob", ((TextView) members.getChildAt(0).findViewById(R.id.DESCRIPTION)).getText().toString());
        EditText name = team.getView().findViewById(R.id.team_name);
        // The new name is saved when the field loses focus, hence focus, set the text, clear
        // focus, then idle before reading the server.
        name.requestFocus();
        name.setText("Stalkers");
        name.clearFocus();
        Host.idle();
        assertEquals("Stalkers", read("teams/team/t-1A1B2C3D/info/name"));
        ((CustomActionBar) team.getView().findViewById(R.id.navigable_action_bar)).getButtonRight().performClick();
        // The action bar's right button starts a share; its EXTRA_TEXT must carry the new name and
        // end with the team id.
        String invite = shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(invite, invite.contains("Stalkers") && invite.endsWith("/t-1A1B2C3D"));

        members.getChildAt(0).findViewById(R.id.bt_delete).performClick();
        confirm();
        assertNull(read("teams/team/t-1A1B2C3D/B0B0B0B0"));
        // Removing a member clears both the member entry on the server and the local tracker.
        assertNull(MapDatabase.peekInstance().findTrackerByAppId("t-1A1B2C3D.B0B0B0B0"));

        activity.getAccessoryTabs().popFragment();
        Host.idle();
        // The rows are laid out again on the fragment that is current after popping back.
        teams = rows(activity.getAccessoryTabs().getCurrentFrag());
        // Deleting the own team's row means leaving: our member entry, the stored team and its row
        // all go.
        rowOf(teams, "1A1B2C3D").findViewById(R.id.bt_delete).performClick();
        confirm();
        String me = SharingManager.getInstance().hashId(MapApp.getInstance().getSession().getUniqueId());
        assertNull(read("teams/team/t-1A1B2C3D/" + me));
        assertNull(MapDatabase.peekInstance().getTeam("t-1A1B2C3D"));
        assertNull(rowOf(rows(activity.getAccessoryTabs().getCurrentFrag()), "1A1B2C3D"));
    }
}
