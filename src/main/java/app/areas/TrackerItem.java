/*
 * Represents one GPS tracker or shared device on the map. It holds the device settings and saves
 * most of them through MapDatabase.updateObjectValue. Incoming fixes enter through
 * onTrackerLocation or onLocationUpdate and are added to the trail Route. The trail's last point
 * is then passed to dispatchLocation, which sets the item location and has drawPosition create or
 * move the position marker, the heading arrow and the accuracy circle. Connecting runs
 * startConnect, then connectDevice (which checks getConnectionError), then SharingManager, then
 * showSmsDialog with the strings from buildSmsCommands. Commands from sendCommand wait in
 * pendingCommands until onTrackerResponse matches them.
 */
package app.areas;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evbelor.db.MapDatabase;
import com.evbelor.db.MapDatabase.ObjectType;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.JahtiLocation;
import com.evbelor.jahtikarttalibrary.MessageListener;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerCommand.ValueType;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.Bearings;
import com.jorma.jahtikartta.R;
import app.account.MapActivity;
import app.account.PurchaseManager;
import org.osmdroid.util.GeoPoint;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrackerItem extends MapItem {

    /**
     * The trail colour is taken before sharing is assigned, so if getColor has no colour for the
     * icon, the fallback here sees sharing as false. setIcon and prepareNavigation recolour the
     * trail later. TrackerModel.valueOf throws IllegalArgumentException when trackerModel is not
     * exactly the name of a constant.
     */
    public TrackerItem(String name, String phoneNumber, boolean sharing, String trackerModel, String smsPassword) {
        trail = new Route(name);
        trail.setThickLine(true);
        trail.setColor(getMarkerColor());
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.sharing = sharing;
        this.smsPassword = smsPassword;
        setVisible(true);
        setAllowInaccurate(false);
        this.trackerType = TrackerModel.valueOf(trackerModel);
    }

    /**
     * Four drawable ids, in the same slot order as the tracker, idle and direction tables below.
     */
    static Integer[] MARKER_ICONS = {
            R.drawable.ic_marker_phone,
            R.drawable.red_arrow,
            R.drawable.ic_direction_arrow,
            R.drawable.ic_marker_tracker
    };

    /**
     * Indexed by the inherited icon field in drawPosition and getMarkerColor, and returned by
     * getOptions. Each name goes to loadIconBitmap and getColor. An icon value outside 0 to 14
     * makes those lookups throw ArrayIndexOutOfBoundsException.
     */
    static String[] ICON_NAMES = {
            "square.orange",
            "square.magenta",
            "square.purple",
            "square.blue",
            "ring.orange",
            "ring.magenta",
            "ring.purple",
            "ring.blue",
            "ic_marker_walking.orange",
            "ic_marker_walking.magenta",
            "ic_marker_walking.purple",
            "ic_marker_walking.blue",
            "ic_marker_tracker",
            "ic_marker_phone",
            "ic_direction_arrow"
    };

    private final static String LOG_TAG = "b";

    private String apn;
    
    /**
     * A zero entry is not a valid resource id and marks a slot with no drawable.
     */
    static final int[] TRACKER_ICONS = {
            R.drawable.ic_marker_phone,
            0,
            R.drawable.ic_direction_arrow,
            R.drawable.ic_marker_tracker
    };
    
    static final int[] IDLE_ICONS = {
            R.drawable.ic_marker_phone_idle,            
            0,
            0,
            R.drawable.ic_marker_tracker_idle
    };
    
    static final int[] DIRECTION_ICONS = {
            R.drawable.red_arrow,            
            R.drawable.red_arrow,
            0,
            R.drawable.red_arrow
    };
    
    /**
     * Label set returned by getLabelIds for a sharing item that is neither index 0 nor a team
     * tracker. getFieldText resolves each key to its text.
     */
    private static int[] ALL_KEYS = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_start_time,
            R.string.key_last_fix,
            R.string.key_distance,
            R.string.key_duration,
            R.string.key_speed,
            R.string.key_bearing,
            R.string.key_heading,
            R.string.key_route_length,
            R.string.key_latitude,
            R.string.key_longitude,
            R.string.key_charge_level,
            R.string.key_num_satellites,
            R.string.key_geoname,
            R.string.key_address,
            R.string.key_tracker_type,
            R.string.key_phone_number,
            R.string.key_imei,
            R.string.key_apn,
            R.string.key_SMS_password,
            R.string.key_tail_length
    };
    
    /**
     * Label set for the sharing item at index 0, limited to identity and SMS setup fields.
     */
    private static int[] SMS_KEYS = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_phone_number,
            R.string.key_tracker_type,
            R.string.key_imei,
            R.string.key_apn,
            R.string.key_SMS_password
    };    
    
    /**
     * Label set for every item that is not sharing.
     */
    private static int[] DETAIL_KEYS = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_start_time,
            R.string.key_last_fix,
            R.string.key_duration,
            R.string.key_speed,
            R.string.key_heading,
            R.string.key_tail_length,
            R.string.key_route_length,
            R.string.key_latitude,
            R.string.key_longitude,
            R.string.key_last_location_sharing_time,
            R.string.key_geoname,
            R.string.key_address};
    
    /**
     * Label set for team trackers, that is items whose getLevel() is 1.
     */
    private static int[] MOVING_KEYS = {
            R.string.key_name,
            R.string.key_icon,
            R.string.key_last_fix,
            R.string.key_distance,
            R.string.key_speed,
            R.string.key_bearing,
            R.string.key_heading,
            R.string.key_tail_length,
            R.string.key_latitude,
            R.string.key_longitude,
            R.string.key_num_satellites,
            R.string.key_geoname,
            R.string.key_address
    };
    
  /**
   * Controls several things: whether every fix is recorded, the marker z-index, whether an
   * accuracy circle is drawn, which label set is used, which menu functions appear and whether
   * commands are offered.
   */
  private boolean sharing;  

  private String originalName;
  
  private TrackerModel trackerType;

  private String phoneNumber;
  
  private String smsPassword;

  /**
   * Validated by getConnectionError. Most models need a 15-digit value that passes isValidImei.
   * Two models need a plain length of 12 or 10 instead.
   */
  String imei;

  /**
   * Set by setDeviceCode or saveOriginalAppId. Any text before the first dot names a team. It is
   * sent and linked with a "dev-" prefix.
   */
  private String deviceCode;

  /**
   * Stays at -1 until setTailSeconds runs. setTailLength always assigns a value of zero or more.
   */
  private long tailSeconds = -1;
  
  private long lastUpdate = 0;

  /**
   * A negative charge, signal or satellite value means unknown. getFieldText shows an empty string
   * for it.
   */
  int chargeLevel = -1;

  int signalLevel = -1;

  private String owner;

  int satelliteCount = -1;

  /**
   * Set false by the constructor and only changed through setAllowInaccurate.
   */
  private boolean allowInaccurate;

  /**
   * Holds one of the values from the location_poll_interval_values array. setPollInterval forces
   * it to 0 when there is no active Pro purchase.
   */
  private long pollInterval = 0L;
  
  /**
   * Raw list of TrackerCommand. sendCommand adds to it, and onTrackerResponse removes an entry
   * once a reply with the same sent time and code arrives.
   */
  private List pendingCommands = new ArrayList();
  
  /**
   * Maps a command code to the last numeric value sent. It is created lazily by getCommandValues
   * and saved as JSON in the "Extra" column.
   */
  private Map commandValues;  
  
  private TailDuration tailLength = TailDuration.TAIL_NO_TAIL;
    
  /**
   * Assigned only in the constructor, so getTrail never returns a different Route. Its last
   * location is the item's current fix.
   */
  private Route trail;
  
  /**
   * The position marker, heading marker and accuracy circle are created together in drawPosition.
   * A null positionMarker means nothing is drawn yet.
   */
  private Marker positionMarker;

  private Marker headingMarker;
  
  private Circle accuracyCircle;
  
  /**
   * Decoded from resources on the first marker creation and reused for every later heading marker.
   */
  private Bitmap redArrowBitmap;
  
  /**
   * Stops startConnect from starting a second connection while one is running. Both connectDevice
   * callbacks clear it.
   */
  boolean connecting = false;  
  
  private void drawPosition(Location loc) {
      // Without a map or while hidden, no marker is created or moved. The location is still
      // recorded by dispatchLocation.
      if (getMap() == null) {
          return;
      }
    if (!isVisible()) {
      return;
    }
    LatLng newLoc = new LatLng(loc.getLatitude(), loc.getLongitude());
      String iconName = ICON_NAMES[icon];
      // The icon bitmap is rebuilt on every call, so a changed icon field appears at the next fix.
      Bitmap markerBitmap = createMarkerBitmap(loadIconBitmap(getAppContext(), iconName));
    // A non-null positionMarker chooses the update path. The else branch creates the position and
    // heading markers together, so a heading marker is present here as well.
    if (positionMarker != null) {
      positionMarker.setPosition(newLoc);
      positionMarker.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
      headingMarker.setPosition(newLoc);
      headingMarker.setRotation(loc.getBearing());
      // The circle exists only for items created while not sharing. Location.getAccuracy is in
      // metres, which matches the circle radius unit.
      if (this.accuracyCircle != null) {
          this.accuracyCircle.setCenter(newLoc);
          this.accuracyCircle.setRadius(loc.getAccuracy());
      }
    } else {
      if (redArrowBitmap == null) {
        redArrowBitmap = BitmapFactory.decodeResource(getAppContext().getResources(), R.drawable.red_arrow);
      }
        MarkerOptions options = new MarkerOptions().position(newLoc)
                .title(getName()).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
        // With "center" the anchor sits at the horizontal middle, a quarter of the way down from
        // the top. Otherwise the icon is centred on the point.
        if (getAnchor().equals("center")) {
            options.anchor(0.5f, 0.25f);
        } else {
            options.anchor(0.5f, 0.5f);
        }
        // Non-sharing items use z-index 6 and sharing items use 5, so non-sharing markers draw
        // above shared ones.
        options.zIndex(sharing ? 5 : 6);
        positionMarker = getMap().addMarker(options);
            MarkerOptions headingOptions = new MarkerOptions().position(newLoc)
                    .icon(BitmapDescriptorFactory.fromBitmap(redArrowBitmap)).rotation(loc.getBearing());
        // Stores this item as the marker tag, which Marker.getTag returns.
        positionMarker.setTag(this);
        headingOptions.zIndex(sharing ? 5 : 6);
        headingOptions.anchor(0.5f, 0.5f);
        headingMarker = getMap().addMarker(headingOptions);
        if (!isSharing()) {
            // Only non-sharing items get the circle. Both its fill and its stroke use alpha 30 out
            // of 255.
            this.accuracyCircle = getMap().addCircle(new CircleOptions().center(newLoc)
                          .zIndex(5f)
                    .radius(loc.getAccuracy())
                          .fillColor(Color.argb(30, 100, 0, 0))
                          .strokeColor(Color.argb(30, 100, 100, 255))
            );
        }
    }
  }
  
  // Luhn checksum over a 15-digit IMEI
  private boolean isValidImei() {
    // A null value or a length other than 15 fails before any digit is read. Non-digit characters
    // do not throw; they simply give values outside 0 to 9 and almost always fail the comparison.
    if (imei == null)
      return false;
    int len = imei.length();
    if (len != 15)
      return false;
    int check_digit = (int) imei.charAt(imei.length() - 1) - '0';
    int sum = 0;
    int mul = 2;
    // Walks from the second-to-last digit leftward, doubling every other digit starting with the
    // first one visited. A doubled 7 gives 14, which adds 1 + 4 = 5.
    for (int i = len - 2; i >= 0; i--) {
      int digit = ((int) imei.charAt(i) - '0') * mul;
      if (digit >= 10) {
        sum += (digit / 10 + digit %  10);
      } else {
        sum += digit;
      }
      mul = (mul == 2) ? 1 : 2;
    }
    int rem = sum % 10;
    // A sum remainder of 3 needs check digit 7. A remainder of 0 needs check digit 0.
    int check = (rem == 0) ? rem : 10 - rem;
    return check == check_digit;
  }

  private void saveCommandValues() {
    // When no database instance exists, nothing is written and the values stay only in memory.
    MapDatabase db = MapDatabase.peekInstance();
    if (db != null) {
      Gson gson = new Gson();
      // The whole map is saved as one JSON string, overwriting the previous "Extra" value of this
      // tracker row.
      String extraField = gson.toJson(commandValues);
      db.updateObjectValue(getIndex(), ObjectType.GpsTracker, extraField, "Extra");
    }
  }
  
  public void onTrackerLocation(Location loc) {
      // A null fix or a fix older than the stale limit leaves the trail, the telemetry and the
      // marker unchanged.
      if (isStale(loc)) {
          return;
      }
      // Sharing items record every fix. Other items record a fix only when allowInaccurate is
      // false and the fix reports an accuracy under 100 metres. A fix that fails this still
      // reaches the checks below, compared against the older last point; with none, it stops.
      boolean needPath = sharing || !sharing && !allowInaccurate &&
              loc.hasAccuracy() && loc.getAccuracy() < 100;
      if (needPath) {
          getTrail().addLocation(loc);
      }
      // This may be the fix just added or an older point if the new fix was not recorded.
      Location filteredLoc = getLastLocation();
      if (filteredLoc == null) {
          return;
      }
      // Telemetry is copied only when the last trail point has the same time as this fix, which in
      // practice means this fix was the one recorded. getFlags supplies the signal level and
      // getVersion the charge level.
      if (loc instanceof JahtiLocation && loc.getTime() == filteredLoc.getTime()) {
      JahtiLocation jahtiLoc = (JahtiLocation)loc;
      setSatelliteCount(jahtiLoc.getSatellites());
      setSignalLevel(jahtiLoc.getFlags());
      int level = jahtiLoc.getVersion();
      // MT90 reports a raw value; scale it to a percentage
      if (trackerType == TrackerModel.MEITRACK_MT90) {
          // Worked example: raw 2360 minus 2114 is 246, and 246 / 492 * 100 gives 50. A raw value
          // below 2114 gives a negative result, which getFieldText shows as empty.
          level -= 2114;
          level = (int) (level / 492.0 * 100.0);
      }
      setChargeLevel(level);
    }
      // Runs even when the new fix was not recorded, so the marker is redrawn at the existing last
      // point.
      dispatchLocation(filteredLoc);
} 

  @Override
  public final String[] getOptions() {
      return ICON_NAMES;
  }

  /**
   * Unlike onTrackerLocation, only null is rejected here; there is no staleness check. The fix
   * goes through Route.insertLocation rather than addLocation.
   */
  public void onLocationUpdate(Location loc) {
      if (loc == null) {
          return;
      }
      boolean needPath = sharing || !sharing && !allowInaccurate &&
              loc.hasAccuracy() && loc.getAccuracy() < 100;
      if (needPath) {
          getTrail().insertLocation(loc);
      }
      Location filteredLoc = getLastLocation();
      if (filteredLoc == null) {
          return;
      }
      // The marker and telemetry change only when the inserted fix has become the newest trail
      // point. An older point added to history leaves them as they are.
      if (loc.getTime() != filteredLoc.getTime()) {
          return;
      }
      TrackerLog.info(LOG_TAG, "TrackerLocation " + (loc instanceof JahtiLocation) +
              " time equals " + (loc.getTime() == filteredLoc.getTime()));
      if (loc instanceof JahtiLocation && loc.getTime() == filteredLoc.getTime()) {
          JahtiLocation jahtiLoc = (JahtiLocation) loc;
          setSatelliteCount(jahtiLoc.getSatellites());
          setSignalLevel(jahtiLoc.getFlags());
          int level = jahtiLoc.getVersion();
          // Scaling applies only above 2114, so raw values at or below it are kept unchanged. For
          // example, 2606 minus 2114 is 492, which scales to 100.
          if (trackerType == TrackerModel.MEITRACK_MT90 && level > 2114) {
              level -= 2114;
              level = (int) (level / 492.0 * 100.0);
          }
          setChargeLevel(level);
      }
      dispatchLocation(filteredLoc);
  }

  public String getConnectionError() {
      // The checks run in a fixed order and the first one that fails supplies the returned
      // message. The result is null only when every check passes, including the Pro purchase check
      // at the end.
      String error = null;
      if (getTrackerType() == TrackerModel.MTPT) {
          error = MapApp.getInstance().getResources().getString(R.string.online_positioning_not_supported);
          return error;
      }
      if (getPhoneNumber() == null || getPhoneNumber().isEmpty()) {
          error = MapApp.getInstance().getResources().getString(R.string.phone_number_is_not_set);
          return error;
      }
      // Every model except the two with fixed-length identifiers needs a 15-digit value that
      // passes the check-digit test.
      if (trackerType != TrackerModel.WATCH_SE && trackerType != TrackerModel.ICAR_IK122 && !isValidImei()) {
          error = MapApp.getInstance().getResources().getString(R.string.invalid_imei_value);
          return error;
      }
      if (trackerType == TrackerModel.ICAR_IK122) {
          // For these two models only the length is checked; the characters are not checked to be
          // digits.
          if (imei == null || imei.length() != 12) {
              error = MapApp.getInstance().getResources().getString(R.string.device_identifier_must_be_12_digits_long);
              return error;
          }
      }
      if (trackerType == TrackerModel.WATCH_SE) {
          if (imei == null || imei.length() != 10) {
              error = MapApp.getInstance().getResources().getString(R.string.device_identifier_must_be_10_digits_long);
              return error;
          }
      }
      // Every model except Jahtikartta needs an APN.
      if (getTrackerType() != TrackerModel.Jahtikartta &&
              (getApn() == null || getApn().isEmpty())) {
          error = MapApp.getInstance().getResources().getString(R.string.apn_is_not_set);
          return error;
      }
      // One model needs a password of exactly four characters and another needs at least four.
      // Only length is tested.
      if (trackerType == TrackerModel.MEITRACK_MT90 &&
              (getSmsPassword() == null || getSmsPassword().length() != 4)) {
          error = MapApp.getInstance().getResources().getString(R.string.password_must_be_four_digits_long);
          return error;
      }
      if (trackerType == TrackerModel.WATCH_SE &&
              (getSmsPassword() == null || getSmsPassword().length() < 4)) {
          error = MapApp.getInstance().getResources().getString(R.string.password_must_be_at_least_four_digits_long);
          return error;
      }
      if (!PurchaseManager.getInstance().hasActivePro()) {
          error = MapApp.getInstance().getResources().getString(R.string.alert_feature_not_purchased);
          return error;
      }
      return error;
  }

public void fetchLocationsFromServer() {
      // Only sharing items fetch from the server. A missing device code gives the name "dev-" with
      // nothing after it.
      if (!isSharing()) {
          return;
      }
    String deviceName;
    try {
      deviceName = "dev-" + getDeviceCode();
      SharingManager.getInstance().fetchRoutes(deviceName);
    } catch (Exception e) {
      // Any exception from the fetch is logged and dropped, so the caller sees no failure.
      TrackerLog.debug(LOG_TAG, "Error fetching locations " + e);
    }
  }
  
    public String getApn() {
        return apn;
    }
    
  public String getDeviceCode() {
    // Never returns null, so callers that build names or split on a dot can use the result
    // directly.
    return (deviceCode == null) ? "" : deviceCode;
  }
  
  @Override
  public String getDisplayName() {
      // Sharing items show the name, a space and the speed, for example "name 18.0 km/h". With no
      // fix the speed text is empty, which leaves a trailing space.
      return isSharing() ? name + " " + getFieldText(R.string.key_speed) :
              name;
  }
  
  public String getImei() {
    return imei;
  }
  
  public List buildSmsCommands() {
    // Each supported model gets its configuration SMS strings in the order they are sent. Any
    // other model, Jahtikartta and MTPT among them, gets an empty list. A null APN or password is
    // written as "null" by String.format.
    List smsList = new ArrayList();
        if (trackerType == TrackerModel.MINIFINDER) {
            smsList.add("IP1,tracking.example,5062");
            smsList.add(String.format("S1,%s", getApn()));
            smsList.add(String.format("TI60S"));
        } else if (trackerType == TrackerModel.MEITRACK_MT90) {
            smsList.add(String.format("%s,A21,2,tracking.example,5020,%s,,", getSmsPassword(), getApn()));
            smsList.add(String.format("%s,A12,6", getSmsPassword()));
        } else if (trackerType == TrackerModel.MEGASTEK) {
            smsList.add(String.format("FACID,%s,GPRS,ADDR=tracking.example,PORT=5024,NAME=,PASS=,APN=%s,MODE=0;",
                    getSmsPassword(), getApn()));
            smsList.add(String.format("FACID,%s,LOC,I=60,T=999;", getSmsPassword()));
        } else if (trackerType == TrackerModel.WATCH_SE) {
            smsList.add(String.format("pw,%s,APN,%s,,,#", getSmsPassword(), getApn()));
            smsList.add(String.format("pw,%s,ip,tracking.example,5093#", getSmsPassword()));
        } else if (trackerType == TrackerModel.TELTONIKA) {
            smsList.add(String.format("%s setparam 2001:%s;2002:;2003:;2004:tracking.example;2005:5027;2006:0;",
                    getSmsPassword(), getApn()));
        } else if (trackerType == TrackerModel.ICAR_IK122) {            
            smsList.add(String.format("SL APN%s", getApn()));
            smsList.add(String.format("SL DPtracking.example#5015#"));
        }
        return smsList;
    }

    /**
     * Returns null when the trail is empty. Otherwise it returns the trail's last entry, which
     * every fix-dependent field reads.
     */
    public Location getLastLocation() {
        List<Location> history = trail.getLocations();
        return history.size() == 0 ? null :
                history.get(history.size() - 1);
    }
    
  @Override
  public int[] getLabelIds() {
    // Checked in order: a sharing item at index 0 gets the SMS setup set, a sharing team tracker
    // gets MOVING_KEYS, other sharing items get ALL_KEYS, and non-sharing items get DETAIL_KEYS.
    if (isSharing() && getIndex() == 0) {
      return SMS_KEYS;
    }
    else if (isSharing()) {
      if (isTeamTracker())
        return MOVING_KEYS;
      return ALL_KEYS;
    } else 
      return DETAIL_KEYS;
  }
  
  public List getLocationHistory() {
    return getTrail().getLocations();
  }
  
  public Map getCommandValues() {
    // Creates an empty map on first use, so this never returns null and sendCommand can write to
    // it directly.
    if (commandValues == null) { 
      commandValues = new HashMap<String, String>();
    }
    return commandValues;
  }

    @Override
    public String getFieldText(int key) {
        // Label keys with no case here, key_icon among them, fall through to the empty string at
        // the end.
        switch (key) {
            case R.string.key_name:
            case R.string.team_name:
                // Team trackers whose team exists in the database show as "[team] name". Otherwise
                // only the name is shown.
                if (isTeamTracker()) {
                    TeamData team = getTeamForDevice();
                    if (team != null)
                        return String.format("[%s] %s", team.getName(), getName());
                }

                return getName();

            case R.string.key_charge_level:
                return getChargeLevel() < 0 ? "" : Integer.toString(getChargeLevel());

            case R.string.key_heading:
                return getLastLocation() != null ? Bearings.formatBearing(getLastLocation().getBearing())
                        : "";

            case R.string.key_apn:
                return apn == null ? "" : apn;

            case R.string.key_start_time:
                if (getLocationHistory() == null || getLocationHistory().size() == 0)
                    return "";
                // The first trail point sets the start time. A time of 0 counts as unknown.
                // SimpleDateFormat formats in the device's default time zone.
                long start_time = ((Location) getLocationHistory().get(0)).getTime();
                if (start_time == 0)
                    return "";
                return new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(start_time));

            case R.string.key_last_fix:
                if (getLastLocation() == null)
                    return "";
                if (getLastLocation().getTime() == 0)
                    return "";
                return new SimpleDateFormat("dd.MM.yy HH:mm:ss").format(new Date(getLastLocation().getTime()));

            case R.string.key_duration: {
                if (getLocationHistory().size() == 0) {
                    return "";
                }
                Location last_loc = getLastLocation();
                if (last_loc == null)
                    return "";
                // The span runs from the first trail point to the last, in whole seconds. For
                // example, 3725 s formats as 1:02:05.
                long duration = (last_loc.getTime() - ((Location) getLocationHistory().get(0)).getTime()) / 1000;
                return String.format("%d:%02d:%02d", duration / 3600, (duration % 3600) / 60, (duration % 60));
            }

            case R.string.key_speed: {
                Location last_loc = getLastLocation();
                if (last_loc == null)
                    return "";
                else {
                    // Location speed is in metres per second, so dividing by 1000 and multiplying
                    // by 3600 gives km/h. For example, 5 m/s shows as "18.0 km/h".
                    return String.format("%.01f km/h", (last_loc.getSpeed() / 1000.0) * 3600.0);
                }
            }

            case R.string.key_bearing: {
                // The bearing is measured from the session's default tracker to this item. It is
                // empty when either side has no fix.
                Location myLoc = MapApp.getInstance().getSession().getDefaultTracker().getLastLocation();

                return (myLoc == null || getLastLocation() == null) ? "" :
                        getLastLocation().getLatitude() == -180 ?
                                "" : Bearings.formatBearing(myLoc.bearingTo(getLastLocation()));
            }

            case R.string.key_distance: {
                Location myLoc = MapApp.getInstance().getSession().getDefaultTracker().getLastLocation();
                // Compares the GeoPoint set by dispatchLocation with the default tracker's last
                // fix. Metres are divided by 1000 and shown with three decimals and no space, so
                // 2500 m becomes "2.500km".
                return (myLoc == null || getLocation() == null) ? "" :
                        getLocation().getLatitude() == -180 ?
                                "" : String.format("%.03f", getLocation().distanceTo(new GeoPoint(myLoc)) / 1000.0) + "km";
            }

            case R.string.key_phone_number:
                return getPhoneNumber() == null ? "" : getPhoneNumber();

            case R.string.key_tracker_type:
                // The display name is looked up by enum ordinal, the same number setTrackerModel
                // saves.
                return TrackerModel.getModelName(trackerType.ordinal());

            case R.string.key_imei:
                return imei == null ? "" : imei;
            case R.string.key_SMS_password:
                return smsPassword == null ? "" : smsPassword;

            case R.string.key_tail_length:
                return TailDuration.labelOf(tailLength.ordinal());

            case R.string.key_latitude:
                if (getLocation() == null)
                    return "";
                if (getLocation().getLatitude() == 180)
                    return "";
                // The preference is parsed as an int with "0" as the default. A non-numeric stored
                // value makes Integer.parseInt throw NumberFormatException.
                return formatLatitude(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance()).getString("coordinate_system_preference", "0")));

            case R.string.key_longitude:
                if (getLocation() == null)
                    return "";
                if (getLocation().getLatitude() == 180)
                    return "";
                return formatLongitude(Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance()).getString("coordinate_system_preference", "0")));

            case R.string.key_geoname:
                // The geoname row shows the item's description and the address row shows
                // getColorName, each empty when null.
                return getDescription() == null ? "" : getDescription();

            case R.string.key_address:
                return getColorName() == null ? "" : getColorName();

            case R.string.key_last_location_sharing_time:
                return SharingManager.getInstance().getLastUpdate();

            case R.string.key_route_length:
                // A length needs at least two trail points. The value from computeLength is
                // divided by 1000 and shown with three decimals.
                if (getLastLocation() == null || getLocationHistory().size() <= 1)
                    return "";
                else
                    return String.format("%.3f km", (getTrail().computeLength() / 1000.0));

            case R.string.key_signal_level:
                return getSignalLevel() < 0 ? "" : Integer.toString(getSignalLevel());

            case R.string.key_num_satellites:
                return getSatelliteCount() < 0 ? "" : Integer.toString(getSatelliteCount());

            case R.string.key_location_poll_interval:
                String[] pollTimes = MapApp.getInstance().getResources().getStringArray(R.array.location_poll_interval);
                String[] pollTimeValues = MapApp.getInstance().getResources().getStringArray(R.array.location_poll_interval_values);
                int pollTimeSelected = 0;
                // The two arrays are used in parallel: the value index chooses the label. When no
                // value equals pollInterval, the first label is returned.
                for (int i = 0; i < pollTimeValues.length; i++) {
                    if (Integer.parseInt(pollTimeValues[i]) == pollInterval) {
                        pollTimeSelected = i;
                        break;
                    }
                }
                return pollTimes[pollTimeSelected];

            case R.string.key_owner:
                return getOwner() == null ? "" : getOwner();
        }
        return "";
    }

  public int getSatelliteCount() {
    return satelliteCount;
  }

  public String getOriginalName() {
    return originalName;
  }
  
  public String getOwner() {
    return owner;
  }
  
  @Override
  public void initView(Context context) {
      MapApp app = (MapApp) context.getApplicationContext();
      // Compared by reference identity against the session's selected item.
      Boolean isNavigatingHere = app.getSession().getSettings().selectedItem == this;
      // The list is cleared first, so an item at index 0 ends up with no menu functions at all.
      functionList.clear();
      if (getIndex() == 0)
          return;
      // Each function is tested against the branches in order and only the first matching branch
      // adds it. Functions that match no branch stay disabled and are left out.
      for (MenuFunction func : functions) {
          func.enabled = false;
          if (func.labelRes == R.string.func_start_navigation &&
                  !isNavigatingHere && sharing) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_fetch_route && sharing) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_stop_navigation && !sharing &&
                  app.getSession().getSettings().selectedItem != null) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_stop_navigation &&
                  isNavigatingHere) {
              func.enabled = true;
              functionList.add(func);
          } else if (!isTeamTracker() && func.labelRes == R.string.func_share) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_add_marker) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_hide && isSharing()) {
              if (isVisible()) {
                  func.enabled = true;
                  functionList.add(func);
              }
          } else if (func.labelRes == R.string.func_save_route) {
              func.enabled = true;
              functionList.add(func);
          } else if (func.labelRes == R.string.func_clear_route) {
            func.enabled = true;
            functionList.add(func);
          } else if (sharing && !isTeamTracker() &&
                  func.labelRes == R.string.func_initialize_tracker_connection) {
            func.enabled = true;
            functionList.add(func);
          }
    }
  }
        
  public String getPhoneNumber() {
    return phoneNumber;
  }  

  /*
   * Whether the given field can be edited by the user
   */
  @Override
  public boolean isFieldEditable(int labelRes) {
    // The name is editable only outside team trackers. The other listed fields are always
    // editable, and every other key returns false.
    if (labelRes == R.string.key_name && !isTeamTracker())
      return true;
    if (labelRes == R.string.key_phone_number)
      return true;
    if (labelRes == R.string.key_tracker_type)
      return true;
    if (labelRes == R.string.key_SMS_password)
      return true;
    if (labelRes == R.string.key_location_poll_interval)
      return true;
    if (labelRes == R.string.key_imei)
      return true;
    if (labelRes == R.string.key_apn)
      return true;
    if (labelRes == R.string.key_tail_length)
      return true;
    return false;
  }

  public int getSignalLevel() {
    return signalLevel;
  }
  
  public Route getTrail() {

    return trail;
  }
    
  public Integer getMarkerColor() {
      // The colour comes from the icon name first. If there is none, sharing items fall back to
      // red and others to magenta.
      Integer color = getColor(ICON_NAMES[icon]);
      if (color != null)
          return color;
    if (sharing)
      return Color.RED;
    else
      return Color.MAGENTA;
  }
  
  public String getSmsPassword() {
    return smsPassword;
  }
  
  public long getTailSeconds() {
    return tailSeconds;
  }

  @Override
  public void onMenuAction(View view, int labelRes, MenuListener menuListener) {
      // The contact picker starts only after READ_CONTACTS is granted. The request code is the
      // item index plus 2000, so index 3 uses 2003. The view helper is handed to the activity
      // before the picker starts.
      if (labelRes == R.string.key_phone_number) {
      String readContactsPerm = Manifest.permission.READ_CONTACTS;
          AppUtils.requestPermissions(new String[]{readContactsPerm},
                findFragmentActivity(view), new AppUtils.PermissionListener() {
        public void onGranted() {

          Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
          contactPickerIntent.putExtra(Intent.EXTRA_STREAM, "Some text");
          contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
          MapActivity activity = (MapActivity) findFragmentActivity(view);
          view.clearFocus();
          activity.setViewHelper(getViewHelper());
          activity.startActivityForResult(contactPickerIntent, getIndex() + 2000);
        }
        public void onDenied(java.lang.String permission, boolean never) {
            AppUtils.showDialog(view.getContext(), view.getContext().getString(R.string.permission_needed),
                    view.getContext().getString(R.string.uses_contact_to_pick_number),
                    view.getContext().getString(android.R.string.ok), null, null);
        }
      });
    }
    if (labelRes == R.string.key_location_poll_interval) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(view.getContext().getString(R.string.key_location_poll_interval));
        final String[] pollTimes = view.getContext().getResources().getStringArray(R.array.location_poll_interval);
        final String[] pollTimeValues = view.getContext().getResources().getStringArray(R.array.location_poll_interval_values);
        builder.setItems(pollTimes, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
          // Without an active Pro purchase, the purchase flow is broadcast and the choice is
          // forced to the first entry. setPollInterval applies the same rule again and stores 0.
          if (!PurchaseManager.getInstance().hasActivePro()) {
              MapApp.broadcastStartPurchase(view.getContext());
              which = 0;
          }
          setPollInterval(Integer.parseInt(pollTimeValues[which]));
            dialog.dismiss();
            menuListener.onAction();
      }
        });
      view.clearFocus();
      AlertDialog alert = builder.create();
      alert.show();
    }
    if (labelRes == R.string.key_tracker_type) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(view.getContext().getString(R.string.key_tracker_type));
        builder.setItems(TrackerModel.getModelNames(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The enum is found through the display name at the tapped position.
                // setTrackerModel then saves it by ordinal.
                trackerType = TrackerModel.fromModelName(TrackerModel.getModelNames()[which]);
                setTrackerModel(trackerType);
                dialog.dismiss();
                menuListener.onAction();
      }
        });
      view.clearFocus();
      AlertDialog alert = builder.create();
        alert.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        alert.show();
        // Returns early. No later branch matches this label, so the return does not change which
        // dialog is shown.
        return;
    }
    if (labelRes == R.string.key_tail_length) {
      AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
      builder.setTitle(view.getContext().getString(R.string.key_tail_length));
        builder.setItems(TailDuration.getLabels(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The label at the tapped position is mapped back to a TailDuration. setTailLength
                // then sets the trail age and saves the ordinal.
                tailLength = TailDuration.fromLabel(TailDuration.getLabels()[which]);
                setTailLength(tailLength);
                dialog.dismiss();
                menuListener.onAction();
            }
        });
      view.clearFocus();
      AlertDialog alert = builder.create();
      alert.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
      alert.show();
    }
  }

  public TailDuration getTailLength() {
    return tailLength;
  }  

    public TeamData getTeamForDevice() {
      // A dot at position 0 or no dot at all means no team. For example, "abc.123" looks up team
      // "abc".
      int dot = getDeviceCode().indexOf(".");
    if (dot > 0) {  // This is a team tracker
      String teamId = getDeviceCode().substring(0, dot);
      return MapDatabase.peekInstance().getTeam(teamId);
    }
    return null;
  }
     
  public int getChargeLevel() {
    return chargeLevel;
  }
  
  public TrackerModel getTrackerType() {
    return trackerType;
  }
  
  public void onTrackerResponse(Map message) {
    // Reads "ct" as a Long sent time and "cc" as the command code. A missing or zero time, or a
    // missing code, is ignored.
    long cmdTime = message.containsKey("ct") ? (Long) message.get("ct") : 0;
    String cmdCode = (String) message.get("cc");
    if (cmdTime == 0 || cmdCode == null)
        return;
    for (Iterator it = pendingCommands.iterator(); it.hasNext();) {
      TrackerCommand cmd = (TrackerCommand) it.next();
      // Both sent time and code must match. sendCommand stores the time in seconds, so "ct" must
      // be in seconds too.
      if (cmd.getSentTime().equals(cmdTime) &&
          cmd.getCode().equals(cmdCode)) {
      String response = "Response " + message.get("r");
        Toast.makeText(MapApp.getInstance().getApplicationContext(), response, Toast.LENGTH_SHORT).show();
        // The matched command is removed from the list and the loop exits at once, so the iterator
        // is not advanced after the change.
        pendingCommands.remove(cmd);
        return;
      }
    }
  }

  @Override
  public void resetState() {
      // Without a map the overlays are not removed; the references are only dropped. The next
      // drawPosition then creates fresh ones.
      if (getMap() == null) {
          positionMarker = null;
          accuracyCircle = null;
          headingMarker = null;
          return;
      }
      if (this.accuracyCircle != null) {
          this.accuracyCircle.remove();
      }
      if (this.positionMarker != null) {
          this.positionMarker.remove();
      }
      if (this.headingMarker != null) {
          this.headingMarker.remove();
      }
      // All three references are cleared after removal, so the next drawPosition takes the
      // creation path.
      if (getTrail() != null) {
          getTrail().resetState();
      }
      positionMarker = null;
      accuracyCircle = null;
      headingMarker = null;
  }

public void connectDevice(final MessageListener listener) {
  String error_message = getConnectionError();
  // A failed check is reported through onError without contacting the server.
  if (error_message != null) {
      listener.onError(error_message);
      return;
  }
  Date now = new Date();
    // The share starts with the current time. A success replaces the server message with a fixed
    // ready string, and an error adds a fixed prefix to the server message.
    SharingManager.getInstance().startDeviceShare(this, now, new MessageListener() {
          public void onMessage(String msg) {
            listener.onMessage(MapApp.getInstance().getString(R.string.gps_tracker_connection_is_ready_finalize));
          }

      public void onError(String msg) {
            listener.onError(MapApp.getInstance().getString(R.string.connecting_to_GPS_tracker_failed) + ": " + msg/* error response */);
      }
    });
    }

  @Override
  public void onRouteNamed(Context context, String name) {
      MapApp app = (MapApp) context.getApplicationContext();
      MapDatabase db = MapDatabase.peekInstance();
      // Nothing is saved when there is no database or no history. Otherwise a new named Route
      // copies the history with the current marker colour.
      if (db == null)
        return;
      List locations = getLocationHistory();
      if (locations == null || locations.size() == 0)
        return;
            Route route = new Route(name, getLocationHistory());
      route.setColor(getMarkerColor());
      db.saveRoute(route);
    }

    public boolean isSharing() {
        return sharing;
    }

    // Locations older than one week are ignored
    boolean isStale(Location loc) {
        // A null fix counts as stale. A fix time in the future gives a negative difference and is
        // never stale.
        return loc == null ? true : System.currentTimeMillis() - loc.getTime() > DateUtils.WEEK_IN_MILLIS;
    }

  public boolean isTeamTracker() {
    return getLevel() == 1;
  }
  
   @Override
  public void prepareNavigation() {
        // Hidden items are skipped entirely. For visible ones the trail is shown and recoloured
        // before the staleness check, so an old trail still appears even when no marker is drawn.
        if (!isVisible())
            return;
        Location lastLoc = getLastLocation();
        getTrail().setVisible(true);
        this.trail.setColor(getMarkerColor());
        getTrail().prepareNavigation();
        if (isStale(lastLoc))
            return;
        updateMapMarker();
  }

    void updateMapMarker() {
        Location loc = getLastLocation();
        // With an empty trail nothing is drawn.
        if (loc != null)
            drawPosition(loc);
    }

void showSmsDialog(View view, String message) {
  // SMS is sent directly only when the SIM is ready and the device has the telephony feature.
  // Otherwise the commands are shown as text.
  boolean hasSim = ((TelephonyManager)MapApp.getInstance().
      // Get the TelephonyManager
          getSystemService(Context.TELEPHONY_SERVICE)).getSimState()
      == TelephonyManager.SIM_STATE_READY;
    boolean hasSmsFeature = MapApp.getInstance().getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY);
  if (hasSim && hasSmsFeature) {
      AppUtils.showDialog(view.getContext(),
              MapApp.getInstance().getString(R.string.connecting_to_GPS_tracker), message,
              MapApp.getInstance().getString(android.R.string.ok), null, new AppUtils.DialogListener() {
      public void onPositive() {
          // Each command is sent to phoneNumber as a separate SMS, in list order.
          List smsList = buildSmsCommands();
          for (Iterator it = smsList.iterator();it.hasNext();) {
            String sms = (String) it.next();
          MapApp.getInstance().sendSms(MapApp.getInstance().getString(R.string.uses_sms_for_location_tracking), sms, getPhoneNumber());
        }
      }

      public void onNegative() {
      }
      });
  } else {
    // The message argument is not used here. The dialog shows a fixed string followed by every
    // command, each separated by a blank line.
    String text =  MapApp.getInstance().getString(R.string.gps_tracker_connection_is_ready_finalize_no_sms) + ":\n\n";
      final List smsList = buildSmsCommands();
    for (Iterator it = smsList.iterator();it.hasNext();) {
        String sms = (String) it.next();
      text += (sms + "\n\n");
    }
      AppUtils.showDialog(view.getContext(),
              MapApp.getInstance().getString(R.string.connecting_to_GPS_tracker), text,
              MapApp.getInstance().getString(android.R.string.ok),
              MapApp.getInstance().getString(R.string.copy_to_clipboard),
              new AppUtils.DialogListener() {
      public void onPositive() {
      }
      // The negative button is the copy button. It rebuilds the same command text and puts it on
      // the primary clip.
      public void onNegative() {
        String text = "";
        for (Iterator it = smsList.iterator(); it.hasNext();) {
            String sms = (String) it.next();
          text += (sms + "\n\n");
        }
            ClipboardManager clipboard = (ClipboardManager) MapApp.getInstance().
                    getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("simple text", text);
        clipboard.setPrimaryClip(clip);
      }
      });
  }
}

  public String sendCommand(TrackerCommand cmd, String value) {
      Integer intValue;
    try {
        // Every value must parse as an int, even for non-numeric command types. Otherwise an error
        // string naming the command label is returned.
        intValue = Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return MapApp.getInstance().getString(R.string.invalid_value_for_field) + ":" + cmd.getLabel();
    }
    if (cmd.getType() == ValueType.TypeNumeric) {
      // The bounds apply only when set. For example, with min 10 and max 600, "5" is rejected and
      // "60" is accepted.
      if (cmd.getMinValue() != null &&
          intValue < cmd.getMinValue())
      return MapApp.getInstance().getString(R.string.invalid_value_for_field) + ":" + cmd.getLabel();
      if (cmd.getMaxValue() != null &&
          intValue > cmd.getMaxValue())
        return MapApp.getInstance().getString(R.string.invalid_value_for_field) + ":" + cmd.getLabel();
      // Only numeric values are stored and saved. getCommandLabel then shows the stored value
      // instead of the default.
      getCommandValues().put(cmd.getCode(), value);
      saveCommandValues();
    }
      TrackerCommand sendCmd = new TrackerCommand();
    sendCmd.setCode(cmd.getCode());
      // The sent time is in whole seconds. It is one of the two keys onTrackerResponse uses to
      // match replies.
      long currentTime = System.currentTimeMillis() / 1000;
      sendCmd.setSentTime(currentTime);
    sendCmd.setValue(value);
    pendingCommands.add(sendCmd);
    // Both callbacks are empty, so delivery results are not reported.
    SharingManager.getInstance().sendTrackerCommand(sendCmd, this, new MessageListener() {
      public void onMessage(String msg) {
      }
  
      public void onError(String msg) {
      }
    });
    // Null means the value passed validation and the command was sent. It does not mean the device
    // answered.
    return null;
  }
  
    public void setApn(String apn) {
        this.apn = apn;
        if (MapDatabase.peekInstance() != null) {
            MapDatabase.peekInstance().updateObjectValue(getIndex(), ObjectType.GpsTracker, apn, "Apn");
        }
    }
  
  @Override
  public void setIcon(int icon) {
      // The trail is recoloured right away. If nothing is drawn yet, the new icon appears at the
      // next drawPosition.
      super.setIcon(icon);
      trail.setColor(getMarkerColor());
      if (positionMarker == null)
          return;
      // Existing overlays are removed and positionMarker is cleared so that updateMapMarker
      // rebuilds all of them with the new bitmap.
      if (this.positionMarker != null) {
          this.positionMarker.remove();
      }
      if (this.headingMarker != null) {
          this.headingMarker.remove();
      }
      if (this.accuracyCircle != null) {
          this.accuracyCircle.remove();
      }
      this.positionMarker = null;
      updateMapMarker();
  }
  
  public void setDeviceCode(String code) {
    this.deviceCode = code;
  }
  
  void dispatchLocation(Location filteredLoc) {
      if (filteredLoc == null)
          return;
      // The location is set before drawing, so getFieldText's latitude, longitude and distance use
      // this fix even if drawPosition returns early.
      setLocation(new GeoPoint(filteredLoc));
    drawPosition(filteredLoc);
  }
  
  public void setAllowInaccurate(boolean allowInaccurate) {
    this.allowInaccurate = allowInaccurate;
  }
  
  public void setImei(String imei) {
    this.imei = imei;
    if (MapDatabase.peekInstance() != null) {
      MapDatabase.peekInstance().updateObjectValue(getIndex(), ObjectType.GpsTracker, imei, "Imei");
    }
  }

  @Override
  public void onTextChanged(String text) {
    // Runs on every text change of the phone field and saves each change to the "Phone_number"
    // column.
    phoneNumber = text;
    MapDatabase db = MapDatabase.peekInstance();
    if (db != null) {
      db.updateObjectValue(getIndex(), ObjectType.GpsTracker, text, "Phone_number");
    }
  }
  
  public void setPollInterval(long interval) {
      // Without an active Pro purchase, any requested interval is saved as 0.
      if (!PurchaseManager.getInstance().hasActivePro())
          interval = 0;
    pollInterval = interval;
    if (MapDatabase.peekInstance() != null) {
      MapDatabase.peekInstance().updateObjectValue(getIndex(), ObjectType.GpsTracker, String.valueOf(interval), "PollInterval");
    }
  }
  
  public void setCommandValues(Map values) {
    this.commandValues = values;
  }
  
  public void setSatelliteCount(int satelliteCount) {
    this.satelliteCount = satelliteCount;
  }

  @Override
  public void shareLocation(final Context context) {
      // Sharing items other than MTPT get a choice between sending a web link built from the
      // device code and the base class location share. Other items go straight to the base share.
      if (isSharing() && getTrackerType() != TrackerModel.MTPT) {
          LayoutInflater li =
                  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          View alertLayout = li.inflate(R.layout.menu_share_tracker, null);
          AlertDialog.Builder alert = new AlertDialog.Builder(context);
          alert.setView(alertLayout);
          final AlertDialog dialog = alert.show();
          dialog.setCanceledOnTouchOutside(true);
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              public void onDismiss(DialogInterface dialog) {
              }
          });
          Button itemLink =
                  alertLayout.findViewById(R.id.item_jahtikartta_link);
          Button itemLocation =
                  alertLayout.findViewById(R.id.item_location);
          itemLink.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  String url = "https://maps.example/dev-" + getDeviceCode();
                  String linkText = context.getString(R.string.open_link_GPS_tracker) + " " + url;
                  TrackerItem.super.sendShare(context, linkText,
                          context.getString(R.string.open_link_GPS_tracker));
                  dialog.dismiss();
              }
          });
          itemLocation.setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                  TrackerItem.super.shareLocation(context);
                  dialog.dismiss();
              }
          });
      } else {
          super.shareLocation(context);
      }
  }

  public void setOriginalName(String name) {
    this.originalName = name;
    MapDatabase db = MapDatabase.peekInstance();
    if (db != null) {
      // Unlike the other setters, this one saves through getType() rather than
      // ObjectType.GpsTracker.
      db.updateObjectValue(getIndex(), getType(), name, "Original_name");
    }
  }
  
  @Override
  public Object getCommand(int position) {
    // Positions index the shared command list from SharingManager. Non-sharing and MTPT items
    // return null.
    if (isSharing() && getTrackerType() != TrackerModel.MTPT) {
      return SharingManager.getInstance().getTrackerCommands().get(position);
    } else {
      return null;
    }
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }
  
  @Override
  public int getCommandCount() {
    // Team trackers, the item at index 0, non-sharing items and MTPT items offer no commands.
    if (isTeamTracker())
      return 0;
    if (isSharing() && getTrackerType() != TrackerModel.MTPT && index > 0)
      return SharingManager.getInstance().getTrackerCommands().size();
    else 
      return 0;
  }
  
  public void setSignalLevel(int signalLevel) {
    this.signalLevel = signalLevel;
  }
  
  @Override
  public String getCommandLabel(int position) {
      if (isSharing() && getTrackerType() != TrackerModel.MTPT) {
          TrackerCommand cmd = (TrackerCommand) SharingManager.getInstance().getTrackerCommands().get(position);
          if (cmd == null)
              return "";
          String label = null;
          // Shows the last stored value for the command code if there is one, then the command's
          // default, then an empty string.
          if (getCommandValues() != null) {
              label = (String) getCommandValues().get(cmd.getCode());
          }
          if (label == null) {
              return (cmd.getDefaultValue() != null) ? cmd.getDefaultValue().toString() : "";
          } else {
              return label;
          }
      } else {
          return "";
      }
  }

  public void updateHeading(int newHeading) {
      // The heading is applied only to an item already drawn on a map.
      if (getMap() == null || positionMarker == null) {
          return;
      }
      Location loc = getLastLocation();
      // At 0.55 m/s or faster the fix bearing set by drawPosition is kept. Below that speed, or
      // with no speed, the given heading turns the arrow.
      if (loc != null && loc.hasSpeed() && loc.getSpeed() >= 0.55 /*2km/h*/) {
          return;
      }
      if (this.headingMarker != null) {
          this.headingMarker.setRotation(newHeading);
      }
  }
  
  public void setSmsPassword(String pwd) {
    this.smsPassword = pwd;
    if (MapDatabase.peekInstance() != null) {
      MapDatabase.peekInstance().updateObjectValue(getIndex(), ObjectType.GpsTracker, pwd, "SMSPassword");
    }
  }

  public void setTailSeconds(long tailSeconds) {
    this.tailSeconds = tailSeconds;
    // The same age limit is passed to the trail.
    this.trail.setMaxAgeSeconds(tailSeconds);
  }
  
  public void setTailLength(TailDuration duration) {
    this.tailLength = duration;
    // Each duration maps to seconds: no tail gives 0, one hour gives 3600 and 24 hours gives
    // 86400.
    switch (tailLength) {
      case TAIL_NO_TAIL:
        setTailSeconds(0L);
        break;
      case TAIL_1M:
        setTailSeconds(60);
        break;
      case TAIL_5M:
        setTailSeconds(60 * 5);
        break;
      case TAIL_15M:
        setTailSeconds(60 * 15);
        break;
      case TAIL_1H:
        setTailSeconds(60 * 60);
        break;
      case TAIL_24H:
        setTailSeconds(60 * 60 * 24);
        break;
	}
    MapDatabase db = MapDatabase.peekInstance();
    if (db != null) {
      // The enum ordinal is what gets stored, so reordering or inserting TailDuration constants
      // changes the meaning of saved rows. getFieldText also reads labels back by ordinal.
      db.updateObjectValue(getIndex(), ObjectType.GpsTracker, Integer.toString(tailLength.ordinal()), "TailLen");
    }
  }

  public void setChargeLevel(int chargeLevel) {
    this.chargeLevel = chargeLevel;
  }
  
  public void setTrackerModel(TrackerModel model) {
    trackerType = model;
    MapDatabase db = MapDatabase.peekInstance();
    if (db != null) {
      // The model is persisted by ordinal in the "SMSFormat" column. Reordering TrackerModel
      // constants remaps every stored tracker. getFieldText resolves the display name by the
      // same ordinal.
      db.updateObjectValue(getIndex(), ObjectType.GpsTracker, Integer.toString(model.ordinal()), "SMSFormat");
    }
  }

  public void startConnect(final View view) {
      // A second call while connecting returns silently. Both callbacks clear the flag before
      // showing their dialog.
      if (connecting)
          return;
      connecting = true;
      connectDevice(new MessageListener() {
      // On success the configuration SMS step follows. On failure an error dialog is shown.
      public void onMessage(String message) {
      connecting = false;
        showSmsDialog(view, message);
      }
      public void onError(String error) {
      connecting = false;
          AppUtils.showDialog(view.getContext(), MapApp.getInstance().getString(R.string.connecting_to_GPS_tracker),
                  error,
                  MapApp.getInstance().getString(android.R.string.ok), null, null);
      }
    });
  }

  public void saveOriginalAppId(String appId) {
    // Unlike setDeviceCode, this also saves the code to the "Original_app_id" column.
    deviceCode = appId;
    if (MapDatabase.peekInstance() != null) {
      MapDatabase.peekInstance().updateObjectValue(getIndex(), ObjectType.GpsTracker, appId, "Original_app_id");
    }
  }

}
