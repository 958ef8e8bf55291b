/*
 * Shares locations through the Firebase Realtime Database. It also mirrors remote shares, teams
 * and GPS tracker data into trackers kept in MapDatabase. The single instance signs in anonymously
 * and, once purchases are ready, startSubscriptions registers a local receiver whose device
 * locations flow into pushLocation, reads the tracker command lists, and for active pro users
 * reattaches every stored share and team. Incoming share data runs through listenToShare and
 * applyGeoUri into TrackerItem updates and local broadcasts. Team members arrive as RxFirebase
 * child events on teams/team/<id>, and each member's location comes from teams/l/<team>/<member>.
 * The maps locationListeners and teamSubscriptions record what is already subscribed; they stop
 * duplicate listeners and let later unsubscription dispose them.
 */
package com.evbelor.locationSharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.GeoUri;
import com.evbelor.jahtikarttalibrary.JahtiLocation;
import com.evbelor.jahtikarttalibrary.LocationData;
import com.evbelor.jahtikarttalibrary.MessageListener;
import com.evbelor.jahtikarttalibrary.SharedDevice;
import com.evbelor.jahtikarttalibrary.SharingDescriptor;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;

import app.account.PurchaseManager;
import app.areas.MapItem;
import app.areas.TrackerItem;

import durdinapps.rxfirebase2.RxFirebaseChildEvent;
import durdinapps.rxfirebase2.RxFirebaseDatabase;

import io.reactivex.disposables.Disposable;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

public class SharingManager {
    static final private String TAG = "t";


    /**
     * Created lazily by getInstance; the first call starts the anonymous sign-in.
     */
    private static SharingManager instance;
    private final DatabaseReference database;
    private String appId;
    /**
     * Set by requestFirstLocation and cleared by the next pushLocation for a pro user, so that one
     * push is written to the teams even when the team sharing preference is "0".
     */
    private boolean forceFirstLocation;
    /**
     * Share id mapped to the ChildEventListeners that listenToShare put on locations/<id> and
     * loc_24h/<id>. A key's presence marks the id as subscribed. An empty map lets the
     * post-sign-in ready callback run startSubscriptions.
     */
    private Map locationListeners = new HashMap<>();
    /**
     * Team id mapped to the RxJava Disposables created by subscribeTeamData and onTeamUserAdded;
     * unsubscribeTeam disposes them and drops the key.
     */
    private Map teamSubscriptions = new HashMap<>();
    /**
     * Device code mapped to the icon of a team tracker that storeTeam deleted; onTeamUserAdded
     * reads it back when it recreates a tracker with the same "<team>.<member>" code.
     */
    private Map trackerSettings = new HashMap<>();
    /**
     * Commands read from the tracker_cmd lists by handleTrackerCommands and handed out by
     * getTrackerCommands.
     */
    private List trackerCommands = new ArrayList<>();
    /**
     * Stays null until startSubscriptions first registers the receiver; a non-null value makes
     * later calls skip that registration and the command reads.
     */
    private IntentFilter locationFilter;
    /**
     * Receives the device's own locations through LocalBroadcastManager and hands each one to
     * pushLocation.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // compareTo returning 0 means the action string is exactly "LOCATION_SERVICE_PARCEL";
            // other actions are ignored.
            if(intent.getAction().compareTo("LOCATION_SERVICE_PARCEL")==0) {
                Location location = intent.getParcelableExtra("location");
                getInstance().pushLocation(location);
            }
        }
    };
    /**
     * Becomes true the first time startSubscriptions finds an active pro purchase; nothing in this
     * class sets it back to false.
     */
    private boolean subscribed;
    /**
     * Time of the last pushLocation call past the sign-in check, formatted as dd.MM.yy HH:mm:ss.
     * It is set even when no team write happened.
     */
    private String lastUpdate;

    /**
     * Takes the database root reference, then signs in anonymously. On failure it only logs, so
     * the startSubscriptions and pushLocation calls that need a current user return early.
     */
    private SharingManager() {

        database = FirebaseDatabase.getInstance().getReference();
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                   TrackerLog.info(TAG, "signInAnonymously:success");
                  // Subscriptions wait for PurchaseManager readiness because startSubscriptions
                  // checks the pro status.
                  PurchaseManager.getInstance().setReadyListener(new PurchaseManager.ReadyListener() {
                      @Override
                      public void onReady() {
                          // Listeners already registered mean startSubscriptions has run, so a
                          // repeated ready callback does not run it again.
                          if(!locationListeners.isEmpty()) {
                              return;
                          }
                          startSubscriptions();
                      }
                  });

                } else {
                    TrackerLog.error(TAG, "signInAnonymously:failure", task.getException());

                }
            }
        });
    }

    /**
     * Reads the two tracker command lists once each, and only for a signed-in user. Both results
     * go through handleTrackerCommands, which appends to trackerCommands.
     */
    private void subscribeTrackerCommands() {
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            return;
        }
        String path = "tracker_cmd/mt90";
        TrackerLog.info(TAG, "adding listener for " + path);
        DatabaseReference cmdRef = database.child(path);
        // Single-value read: commands added to the database later are not picked up until this
        // runs again.
        cmdRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                TrackerLog.debug(TAG, databaseError.getMessage());
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    handleTrackerCommands(dataSnapshot);
                } catch (Exception pe) {
                    TrackerLog.debug(TAG, pe.getMessage());
                }
            }
        });
        String path2 = "tracker_cmd/seq2";
        TrackerLog.info(TAG, "adding listener for " + path2);
        DatabaseReference cmdRef2 = database.child(path2);
        cmdRef2.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                TrackerLog.debug(TAG, databaseError.getMessage());
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    handleTrackerCommands(dataSnapshot);
                } catch (Exception pe) {
                   TrackerLog.debug(TAG, pe.getMessage());
                }
            }
        });


    }


    /**
     * Creates a new remote share for a GPS tracker. It writes the SharedDevice record under
     * device_share/<imei>, and only after that write succeeds does it publish the descriptor and
     * subscribe to it. In parallel it resets control/<imei>/cmd and /res. The listener gets
     * onMessage("") right away, before any write completes, so a failing device_share write
     * arrives afterwards as onError.
     */
    private void shareDevice(TrackerItem tracker, Date end, MessageListener listener) {
        // A device code already carrying the "dev-" prefix is taken as an existing share, and
        // nothing is written.
        if(tracker.getDeviceCode().startsWith("dev-")) {
            TrackerLog.debug(TAG, "Share info already exists for tracker " + tracker.getName() + " " + tracker.getDeviceCode());

            listener.onError("Share info already exists for tracker " + tracker.getName());
            return;
        }
        String deviceId = "dev-"+tracker.getDeviceCode();
        SharedDevice sd = new SharedDevice();
        // End date is stored as text, e.g. "31.12.2024"-style day.month.year, not as a timestamp.
        sd.setEndDate(new SimpleDateFormat("dd.MM.yyyy").format(end));
        sd.setUserId(MapApp.getInstance().getSession().getUniqueId());
        sd.setId(deviceId);
        // The tracker type's enum ordinal is stored as a decimal string, e.g. ordinal 2 becomes
        // "2".
        sd.setType(Integer.toString(tracker.getTrackerType().ordinal()));
        Gson gson = new Gson();
        String json = gson.toJson(sd);
        // A round trip through Gson JSON turns the bean into a Map, so Firebase stores the fields
        // under Gson's serialized names. Gson reads the numbers back as Double.
        Type collectionType = new TypeToken<HashMap<String, Object>>() {}.getType();
        Map<String, Object> descriptorMap = gson.fromJson(json, collectionType);
        String dbkey = "device_share/" + tracker.getImei();
        database.child(dbkey).setValue(descriptorMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    listener.onError(databaseError.getMessage());
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                } else {

                    // The descriptor is built only after device_share was stored, so a failed
                    // write leaves no share descriptor.
                    SharingDescriptor sharingDescriptor =new SharingDescriptor();
                    sharingDescriptor.setId(deviceId);
                    // Start time in epoch seconds. The duration of 100,000,000 s is about 3.17
                    // years (100,000,000 / 31,536,000).
                    sharingDescriptor.setStartTime(System.currentTimeMillis()/1000);
                    sharingDescriptor.setDesc("GPS tracker");
                    sharingDescriptor.setDuration(100000000f);
                    sharingDescriptor.setName(tracker.getName()); // device name
                    // The "o:" prefix plus the session id marks the owner. listenToShare compares
                    // the descriptor appid with the appId field to refuse opening one's own share.
                    sharingDescriptor.setAppid("o:"+sd.getUserId());
                    publishShare(sharingDescriptor);
                    // Subscribes with a null listener, so any refusal or content error is not
                    // reported to the caller.
                    subscribeShare(deviceId, null);
                }
            }
        });
        // Blank code and value with the current time in seconds give the device a neutral command
        // node.
        Map<String, Object> map= new HashMap<>();
        map.put("c"," ");
        map.put("v"," ");
        map.put("t",System.currentTimeMillis()/1000);

        String dbcmd = "control/" + tracker.getImei()+"/cmd";
        database.child(dbcmd).setValue(map, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });
        // Same reset for the response node, with both t and ct set to the current epoch second.
        Map<String, Object> res= new HashMap<>();
        res.put("cc"," ");
        res.put("r"," ");
        res.put("t",System.currentTimeMillis()/1000);
        res.put("ct",System.currentTimeMillis()/1000);
        String dbres = "control/" + tracker.getImei()+"/res";
        database.child(dbres).setValue(res, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });


        // Reports success without waiting for any of the writes above.
        listener.onMessage("");



    }

    /**
     * Lazy singleton accessor; the first call runs the constructor and so the Firebase sign-in.
     */
    public static SharingManager getInstance() {
        if(instance==null) {
            instance = new SharingManager();
        }
        return instance;
    }

    /**
     * Subscribes to one share id. It puts live child listeners on locations/<id> and loc_24h/<id>,
     * loads route history, then reads shares/<id> once to check the descriptor. A missing, invalid
     * or own descriptor undoes the subscription. A valid one is saved locally, gets a tracker, and
     * triggers a read of the current location. The early return makes a second call for the same
     * id a no-op.
     */
    private void listenToShare(String appid, MessageListener listener) {
        // prevent multiple subscriptions
        if(locationListeners.containsKey(appid)) {
            return;
        }

        // handleLocationSnapshot takes path segment 1 as the share id: for a child at
        // locations/dev-123/c the segments are locations, dev-123 and c, giving dev-123.
        DatabaseReference shareRef = database.child("locations/" + appid);

        // note: add listeners should not be registered multiple times
        ChildEventListener shareListener = shareRef.addChildEventListener(new ChildEventListener() {
            // Only onChildAdded applies data in this listener; the other callbacks do nothing
            // apart from logging a removal.
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                // data is updated inside snapshot
                handleLocationSnapshot(dataSnapshot);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                TrackerLog.info(TAG, "Child removed");
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }


        });
        // The list is stored so that unsubscribeShare can later remove both listeners of this id.
        if(!locationListeners.containsKey(appid)) {
            locationListeners.put(appid, new ArrayList<ChildEventListener>());
        }
        ((List)locationListeners.get(appid)).add(shareListener);

        // recent updates (within 24h)
        DatabaseReference recentRef = database.child("loc_24h/"+appid);
        // fetchRoutes returns without work when no local tracker matches the id yet. For a new
        // share the descriptor callback below creates the tracker and calls fetchRoutes again.
        try {
            fetchRoutes(appid);
        } catch (Exception e) {
            TrackerLog.debug(TAG, "Error fetch locations " + e.getMessage());
        }
        // Each added child of loc_24h/<id> is a per-device node; every child of that node, such as
        // c, is passed to handleLocationSnapshot as a geo URI string.
        ChildEventListener recentListener = recentRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {
                try {
                    for (DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                        handleLocationSnapshot(deviceSnapshot);
                    }
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error parsing location update " + e.getMessage());
                };
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildKey) {

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

        });
        ((List)locationListeners.get(appid)).add(recentListener);
        // The descriptor is read once; later changes to shares/<id> are not observed here.
        DatabaseReference shareStatusRef = database.child("shares/" + appid);
        shareStatusRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing descriptor means the share was removed. A known local share is deleted
                // together with its tracker and the listener gets the removal message; an unknown
                // one gives the content error.
                if(dataSnapshot == null || dataSnapshot.getValue() == null) {
                    SharingDescriptor sd = MapDatabase.peekInstance().getShare(appid);
                    // valitaan id:n mukaan
                    if(sd!=null) {
                        String str = String.format("%s %s",sd.getName(), MapApp.getInstance().getString(R.string.removed_shared_location));
                        if(listener!=null) {
                            listener.onError(str);
                        }
                        MapDatabase.peekInstance().deleteShare(appid);

                        MapItem tracker = MapDatabase.peekInstance().findTrackerByAppId(appid);
                        if(tracker!=null) {
                            MapDatabase.peekInstance().deleteObject(tracker.getIndex(), MapDatabase.ObjectType.GpsTracker);
                        }
                    }
                    // Listeners are removed whether or not the share was known locally.
                    unsubscribeShare(appid);

                    if(listener!=null && sd==null) {
                        listener.onError(MapApp.getInstance().getString(R.string.error_in_shared_location_content));
                    }
                    return;
                }
                // A descriptor that cannot be mapped to SharingDescriptor becomes null, which the
                // validity check below rejects.
                SharingDescriptor sharingDescriptor;
                try {
                    sharingDescriptor = dataSnapshot.getValue(SharingDescriptor.class);
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error in content");
                    sharingDescriptor = null;
                }
                // Invalid content produces the content error and tears down the listeners
                // registered above.
                if(!SharingDescriptor.isValidDescriptor(sharingDescriptor)) {
                    if(listener!=null) {
                        listener.onError(MapApp.getInstance().getString(R.string.error_in_shared_location_content));
                    }
                    unsubscribeShare(appid);
                    return;
                }

                // appId is the value given to setAppId; while it is null, equals returns false and
                // the check passes.
                if(sharingDescriptor.getAppid().equals(appId)) {
                    if(listener!=null) {
                        listener.onError(MapApp.getInstance().getString(R.string.error_trying_to_open_own_location));
                    }
                    unsubscribeShare(appid);
                    return;
                }
                String appName = "";
                if(sharingDescriptor.getAppid().startsWith("o:")) {
                    appName = sharingDescriptor.getAppid().substring(1);
                }
                // A non-null incoming flag marks a share received from someone else.
                // startSubscriptions listens to these, and removeShare leaves their remote nodes
                // alone.
                sharingDescriptor.setIncoming(1);
                MapDatabase.peekInstance().saveShare(sharingDescriptor.getId(), sharingDescriptor);
                // save to database and create tracker
                TrackerItem ti = MapDatabase.peekInstance().findTrackerByAppId(sharingDescriptor.getId());
                // Lookup first by full share id, then for device shares by the id without its
                // 4-character prefix, e.g. "dev-ABC" gives "ABC".
                if(ti == null && sharingDescriptor.getId().startsWith("dev-")) {
                    ti= MapDatabase.peekInstance().findTrackerByAppId(sharingDescriptor.getId().substring(4));
                }
                // A new tracker takes the subscribed id as its device code, so applyGeoUri finds
                // it by that id. Its original name joins the share name and owner appid, e.g. "Dog
                // [o:xyz]".
                if(ti == null) {
                    TrackerLog.info(TAG, "new tracker " + sharingDescriptor.getName() + " from %s" + sharingDescriptor.getAppid());
                    ti = new TrackerItem(sharingDescriptor.getName(),"",true, TrackerModel.Jahtikartta.toString(),"");
                    ti.setOriginalName(sharingDescriptor.getName() + " [" + sharingDescriptor.getAppid() + "]");
                    ti.setDeviceCode(appid);
                    MapDatabase.peekInstance().saveTracker(ti);
                } else {
                    // Only an existing tracker of a device share gets a live listener on its
                    // control/<imei>/res node. The listener is not kept in locationListeners.
                    if(sharingDescriptor.getId().startsWith("dev-")) {
                        String dbres = "control/" + ti.getImei()+"/res";
                        database.child(dbres).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                try {
                                    handleControlResponse(dataSnapshot);
                                } catch (Exception pe) {
                                    TrackerLog.debug(TAG, pe.getMessage());
                                }
                            }
                        });

                    }
                }
                long expire = sharingDescriptor.getStartTime() + (long) sharingDescriptor.getDuration().floatValue();
                // The tracker's owner becomes the share id.
                ti.setOwner(sharingDescriptor.getId());
                String msg = ti.getName() + " " +MapApp.getInstance().getString(R.string.shared_location_with_you);
                if(listener!=null) {
                    listener.onMessage(msg);
                }
                // read current locations

                DatabaseReference locRef = database.child("locations/"+sharingDescriptor.getId());
                // Reads the current location once so the tracker shows a position before the next
                // child event arrives.
                locRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot==null) {
                            return;
                        }
                        try {
                            if(!dataSnapshot.hasChild("c")) {
                                return;
                            }

                            String geoUri = dataSnapshot.child("c").getValue(String.class);
                            // The snapshot is locations/<id> itself, so its key is the share id.
                            String shareId = dataSnapshot.getKey();
                            applyGeoUri(geoUri, shareId);

                        } catch (Exception e) {
                            TrackerLog.debug(TAG, "Error parsing initial location " + e.getMessage());
                        }

                    }
                });

                // Runs again here because the tracker may only now exist.
                try {
                    fetchRoutes(sharingDescriptor.getId());
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error fetch locations " + e.getMessage());
                }

            }


            });
    }

    // removes the team's local trackers, keeping their icons for when they are added again
    private void storeTeam(String teamId, MessageListener listener, TeamData teamData) {
        // Only pro users take this branch. Trackers whose app id starts with the team id are
        // deleted, and their icons are kept in trackerSettings under the device code, e.g.
        // "t-1A2B3C4D.5E6F7A8B". Member events then recreate them with the same code.
        if(PurchaseManager.getInstance().hasActivePro()) {
            for(TrackerItem ti:MapDatabase.peekInstance().findTrackersByPrefix(teamId)) {
                trackerSettings.put(ti.getDeviceCode(), ti.getIcon());
                MapDatabase.peekInstance().deleteObject(ti.getIndex(), MapDatabase.ObjectType.GpsTracker);
            }
        }
        // The team is saved locally, the user's own member record is written, and the team's live
        // observers are started, in that order.
        MapDatabase.peekInstance().saveTeam(teamId, teamData);
        addTeamMember(teamId);
        subscribeTeamData(teamId);
        listener.onMessage("Joined to team");
    }

    /**
     * Logs the failure and reports it to the joining caller with the throwable's message appended.
     */
    private void onJoinTeamError(MessageListener listener, Throwable throwable) {
        logError(throwable);
        listener.onError("Error joining to team " + throwable.getMessage());
    }

    /**
     * A missing node yields an empty LocationData instead of null, because RxJava streams cannot
     * emit null.
     */
    private static LocationData toLocationData(DataSnapshot s) {
        LocationData locationData = new LocationData();
        if (s.getValue() != null)
            locationData = s.getValue(LocationData.class);
        return locationData;
    }

    private static void logTerminated() {
        TrackerLog.debug(TAG, "terminated");
    }

    private static void logCancelled() {
        TrackerLog.debug(TAG, "Cancelled");
    }

    private static void logComplete() {
        TrackerLog.debug(TAG, "Completed");
    }

    /**
     * Ignored without an active pro purchase. The share id is "<team>.<member>", the same device
     * code onTeamUserAdded gives the member's tracker.
     */
    private void onTeamLocation(String id, TeamData teamData, LocationData locationData) {
        // apply changes
        if(!PurchaseManager.getInstance().hasActivePro()) {
            return;
        }
        TrackerLog.info(TAG, "Location added " + locationData.getC());
        applyGeoUri(locationData.getC(), id+"."+teamData.getId());
    }

    /**
     * Pass-through mapper so observeValueEvent emits the raw snapshot.
     */
    private static DataSnapshot identity(DataSnapshot s) {
        return s;
    }

    /**
     * Handles child events of teams/team/<id>. The "info" child is the team's own descriptor, not
     * a member, and is skipped. Each member's id is taken from the child key before dispatch;
     * MOVED events go to a handler that does nothing.
     */
    private void onTeam(String id, RxFirebaseChildEvent event) {
        if(event.getKey().equals("info")) {
            return;
        }
        if(!PurchaseManager.getInstance().hasActivePro()) {
            return;
        }
        switch (event.getEventType()) {
            case ADDED: {
                ((TeamData)event.getValue()).setId(event.getKey());
                onTeamUserAdded(id, (TeamData) event.getValue());
                break;
            }
            case CHANGED: {
                ((TeamData)event.getValue()).setId(event.getKey());
                onTeamUserChanged(id, (TeamData) event.getValue());
                break;
            }
            case REMOVED: {
                ((TeamData)event.getValue()).setId(event.getKey());
                onTeamUserRemoved(id, (TeamData) event.getValue());
                break;
            }
            case MOVED: {
                onTeamUserMoved(id, (TeamData) event.getValue());
                break;
            }
        }
    }


    private void onTeamError(Throwable throwable) {
        logError(throwable);
    }



    private static void logTeamSnapshotTerminated() {
        TrackerLog.debug(TAG, "terminated");
    }

    private static void logTeamSnapshotCancelled() {
        TrackerLog.debug(TAG, "Cancelled");
    }

    private static void logTeamSnapshotComplete() {
        TrackerLog.debug(TAG, "Completed");
    }

    /**
     * A null value on the team node means the whole team was deleted remotely, so its
     * subscriptions are disposed and the local team record is removed.
     */
    private void onTeamSnapshot(String teamId, DataSnapshot s) {
        if (s.getValue() == null) {
            TrackerLog.info(TAG, "Team " + teamId + " was removed");
            unsubscribeTeam(teamId);
            MapDatabase.peekInstance().deleteTeam(teamId);
        }
    }

    private void onTeamSnapshotError(Throwable throwable) {
        logError(throwable);
    }

    private static void logTeamInfoTerminated() {
        TrackerLog.debug(TAG, "terminated");
    }

    private static void logTeamInfoCancelled() {
        TrackerLog.debug(TAG, "Cancelled");
    }

    private static void logTeamInfoComplete() {
        TrackerLog.debug(TAG, "Completed");
    }


    /**
     * Turns a remote member record into a local tracker and starts observing that member's
     * location under teams/l/<team>/<member>. Records created by the current session's user are
     * skipped.
     */
    private void onTeamUserAdded(String id, TeamData team) {
        TrackerLog.info(TAG, "user added " + id + "." + team.getName() + " from " + team.getCreator());
        if(team.getCreator().equals(MapApp.getInstance().getSession().getUniqueId())) {
            // ignore user's own virtual location
            return;
        }
        // Member trackers use "<team>.<member key>" as app id, e.g. "t-1A2B3C4D" and "5E6F7A8B"
        // give "t-1A2B3C4D.5E6F7A8B".
        String appId = id+"."+team.getId();
        TrackerItem ti = MapDatabase.peekInstance().findTrackerByAppId(appId);

        if(ti == null) {
            TrackerLog.info(TAG, "new tracker " + team.getName() + " from " + team.getCreator());
            ti = new TrackerItem(team.getName(),"",true,TrackerModel.JAHTIKARTTA_TEAM.toString(),"");
            ti.setOriginalName(team.getName() + " [" + team.getCreator() + "]");
            ti.setDeviceCode(appId);
            // restore local icon info
            Integer icon = (Integer) trackerSettings.get(appId);
            if(icon!=null) {
                ti.setIcon(icon);
            }
            // restore hidden state
            ti.setVisible(!MapDatabase.peekInstance().getTeam(id).getHidden());
            ti.setLevel(1);
            MapDatabase.peekInstance().saveTracker(ti);
        } else {
            // check if update is needed
            if(!ti.getName().equals(team.getName())) {
                // The renamed existing tracker is not saved here, unlike the path through
                // onTeamUserChanged.
                ti.setName(team.getName());
            }

        }
        // Each member's location stream is added to the team's list in teamSubscriptions, which
        // subscribeTeamData creates; without that list the add throws a NullPointerException.
        Disposable teamUserSubscribe = RxFirebaseDatabase.observeValueEvent(database.child("teams/l/" + id + "/" + team.getId()), t -> toLocationData(t))
                .doOnTerminate(() -> logTerminated())
                .doOnCancel(() -> logCancelled())
                .doOnComplete(() -> logComplete())
                .subscribe(n -> onTeamLocation(id, team, n), throwable -> onTeamLocationError(throwable));

        ((List)teamSubscriptions.get(id)).add(teamUserSubscribe);

    }

    private void onTeamLocationError(Throwable throwable) {
        logError(throwable);
    }

    /**
     * A change for a member without a local tracker is handled as an addition. Otherwise the new
     * name is applied and persisted through updateTrackerPosition.
     */
    private void onTeamUserChanged(String id, TeamData team) {
        if(team.getCreator().equals(MapApp.getInstance().getSession().getUniqueId())) {
            // ignore user's own virtual location
            return;
        }
        // check if exists
        String appId = id+"."+team.getId();
        TrackerItem ti = MapDatabase.peekInstance().findTrackerByAppId(appId);

        // first time
        if(ti == null) {
            onTeamUserAdded(id, team);
            return;
        }
        ti.setName(team.getName());
        MapDatabase.peekInstance().updateTrackerPosition(ti);
    }

    private void logError(Throwable throwable) {
        TrackerLog.debug(TAG, "Error " + throwable.getMessage());
    }

    private void onTeamUserMoved(String id, TeamData team) {
    }


    /**
     * Deletes the local tracker of a removed member. Own records and unknown members are ignored.
     */
    private void onTeamUserRemoved(String id, TeamData team) {
        TrackerLog.info(TAG, "user removed " + id + "."+team.getName() + " from " + team.getCreator());
        if(team.getCreator().equals(MapApp.getInstance().getSession().getUniqueId())) {
            // ignore user's own virtual location
            return;
        }
        // check if exists
        String appId = id+"."+team.getId();
        MapItem ti = MapDatabase.peekInstance().findTrackerByAppId(appId);

        if(ti == null) {
            return;
        }
        MapDatabase.peekInstance().deleteObject(ti.getIndex(), MapDatabase.ObjectType.GpsTracker);
    }

    /**
     * Appends every command below a tracker_cmd list to trackerCommands. The command code comes
     * from the child key.
     */
    private void handleTrackerCommands(DataSnapshot dataSnapshot) {
        if(dataSnapshot.getValue() == null) {
            return;

        }
        for(DataSnapshot s:dataSnapshot.getChildren()) {
            String key = s.getKey();
            // Children that do not map to TrackerCommand give null and are skipped.
            TrackerCommand tc = s.getValue(TrackerCommand.class);
            if(tc == null) {
                continue;
            }
            tc.setCode(key);

            // The path of the parent snapshot, not the child, is checked, e.g. tracker_cmd/mt90
            // gives last segment "mt90". The result is therefore the same for every child.
            Uri uri = Uri.parse(dataSnapshot.getRef().toString());
            List<String> path = uri.getPathSegments();

            String lastPart = path.get(path.size()-1);
            if(!(lastPart.equals("mt90") || lastPart.equals("seq2"))) {
                continue;
            }
            tc.updateContent();
            // Commands only accumulate here; nothing in this class clears trackerCommands, and
            // startSubscriptions reads each list once.
            trackerCommands.add(tc);

        }




    }

    private void handleControlResponse(DataSnapshot dataSnapshot) {
        if(dataSnapshot.getValue() == null) {
            return;

        }
        // For control/123456789012345/res the segments are control, 123456789012345 and res, so
        // size minus 2 picks the IMEI.
        Uri uri = Uri.parse(dataSnapshot.getRef().toString());
        List<String> path = uri.getPathSegments();
        // second last element is IMEI
        String imei = path.get(path.size()-2);
        TrackerItem ti = MapDatabase.peekInstance().findTrackerByImei(imei);
        if(ti == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> response = (Map<String, Object>) dataSnapshot.getValue();
        ti.onTrackerResponse(response);

    }

    /**
     * Returns the geo URI string in the snapshot as a location. Null comes back for a null
     * snapshot, for an unparseable value and for any exception while reading it.
     */
    private Location parseLocation(DataSnapshot s) {
        if(s==null) {
            return null;
        }
        String shareId;
        JahtiLocation jl;

        try {
            Uri uri = Uri.parse(s.getRef().toString());
            List<String> path = uri.getPathSegments();
            shareId = path.get(1);
            String geourl = s.getValue(String.class);
            // GeoUri.parse yields a JahtiLocation, which is returned directly as the Location.
            jl = GeoUri.parse(geourl);
            if(jl==null) {
                return null;
            }
        } catch (Exception e) {
            TrackerLog.debug(TAG, "Error parsing location " + e.getMessage());
            return null;
        }

        return jl;
    }

    /**
     * Applies one geo URI child to the tracker of the share named in path segment 1; any failure
     * is only logged.
     */
    private void handleLocationSnapshot(@NonNull DataSnapshot dataSnapshot) {
        if(dataSnapshot==null) {
            return;
        }
        try {
            Uri uri = Uri.parse(dataSnapshot.getRef().toString());
            List<String> path = uri.getPathSegments();
            String shareId = path.get(1);
            String geoUri = dataSnapshot.getValue(String.class);
            applyGeoUri(geoUri, shareId);
        } catch (Exception e) {
            TrackerLog.debug(TAG, "Error parsing location " + e.getMessage());
        }
    }

    private void unsubscribeShare(String appid) {
        if(!locationListeners.containsKey(appid)) {
            return;
        }
        // Listeners of both kinds share one list, so each one is removed from both references.
        List<ChildEventListener> ll = (List<ChildEventListener>) locationListeners.get(appid);
        for(ChildEventListener r:ll) {
            // Removal goes through the references the listeners were added on in listenToShare.
            // Afterwards the id can be subscribed again.
            database.child("locations/" + appid).removeEventListener(r);
            database.child("loc_24h/" + appid).removeEventListener(r);
        }
        locationListeners.remove(appid);
    }

    /**
     * Deletes the team descriptor with all member records and all member locations. Observers of
     * the team then see a null team node and clean up through onTeamSnapshot.
     */
    public void removeTeam(String id) {

        String path = "teams/team/" + id;
        database.child(path).setValue(null, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });
        path = "teams/l/" + id;
        database.child(path).setValue(null, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });

    }

    /**
     * Clears the user's own entries in the team, found by the hashed session id. The local team
     * record and its subscriptions are left as they are.
     */
    public void leaveTeam(String id) {
        // mark as left (do not remove for local records)
        String userHash = hashId(MapApp.getInstance().getSession().getUniqueId());

        String path = "teams/team/" + id+"/"+userHash;
        database.child(path).setValue(null);
        List<TeamData> teams = MapDatabase.peekInstance().getTeams();
        for(TeamData tt:teams) {
            String tlocpath = "teams/l/" + id+"/"+userHash;
            database.child(tlocpath).setValue(null);
        }

    }

    /**
     * Order is local record, then subscriptions, then the user's own remote member and location
     * entries. The team itself stays for other members.
     */
    public void deleteTeam(String id) {
        // remove from local db
        MapDatabase.peekInstance().deleteTeam(id);
        // unsubscribe
        SharingManager.getInstance().unsubscribeTeam(id);
        String userHash = hashId(MapApp.getInstance().getSession().getUniqueId());
        String path = "teams/team/" + id+"/"+userHash;
        database.child(path).setValue(null);
        String tlocpath = "teams/l/" + id+"/"+userHash;
        database.child(tlocpath).setValue(null);
    }

    /**
     * Overwrites control/<imei>/cmd with the command code, value and sent time. The listener gets
     * onError with the database message, or onMessage(null) once the write succeeded.
     */
    public void sendTrackerCommand(TrackerCommand tc, TrackerItem trackerItem, MessageListener listener) {
        String dbcmd = "control/" + trackerItem.getImei()+"/cmd";
        Map<String, Object> cmd= new HashMap<>();
        cmd.put("c",tc.getCode());
        cmd.put("v",tc.getValue());
        cmd.put("t",tc.getSentTime());
        database.child(dbcmd).setValue(cmd, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error sending command " + databaseError.getMessage());
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onMessage(null);
                }
            }
        });

    }

    /**
     * Reuses a device share already stored under device_share/<imei> or creates a new one. Callers
     * need a signed-in user; without one the listener gets the connection error at once.
     */
    public void startDeviceShare(TrackerItem tracker, Date end, MessageListener listener) {
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
                listener.onError(MapApp.getInstance().getString(R.string.not_connect_to_server));
                return;
        }
        String path = "device_share/"+tracker.getImei();
        DatabaseReference deviceRef = database.child(path);
        deviceRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError(databaseError.getMessage());
            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                try {
                    String appId = null;
                    // Any stored share record is read first; a missing or rejected id below leads
                    // to a new share.
                    if(dataSnapshot.getValue()!=null) {
                        SharedDevice sharedDevice = dataSnapshot.getValue(SharedDevice.class);
                        appId = sharedDevice.getId();

                        if(appId!=null && appId.startsWith("dev-")) {
                            // Replacing every "dev-" and adding one back collapses repeated
                            // prefixes, e.g. "dev-dev-ABC" becomes "dev-ABC".
                            appId = "dev-"+appId.replace("dev-","");
                        }
                        // Ids without the prefix or shorter than 10 characters are dropped, e.g.
                        // "dev-12345" has 9 characters and is replaced by a new share.
                        if(appId!=null && (!appId.startsWith("dev-") || appId.length()<10)) {
                            appId = null; // existing shareid that should be replaced with new hash
                        }

                    }
                    if(dataSnapshot.getValue() ==null || appId == null) {
                        // share does not exist -> generate descriptors
                        if(tracker.getDeviceCode().startsWith("dev-")) {
                            tracker.saveOriginalAppId(tracker.getDeviceCode().replace("dev-",""));
                        }
                        shareDevice(tracker, end, listener);
                    } else {
                        // substring(4) removes the "dev-" prefix before saving the id on the
                        // tracker.
                        tracker.saveOriginalAppId(appId.substring(4));
                        // Messages from this subscription are discarded, including the "already in
                        // use" refusal for an id that is subscribed already.
                        subscribeShare(appId, new MessageListener() {
                            @Override
                            public void onMessage(String message) {

                            }

                            @Override
                            public void onError(String message) {

                            }
                        });

                        // The existing share counts as success as soon as the subscription is
                        // started.
                        listener.onMessage("");
                    }


                } catch (Exception e) {
                    listener.onError(e.getMessage());
                }
            }
        });

    }

    /**
     * Attaches everything the app should listen to. Without a signed-in user nothing happens;
     * without pro only the receiver and command reads are set up.
     */
    public void startSubscriptions() {
        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            return;
        }
        // The receiver and the command lists are set up once, however often this runs.
        if (locationFilter == null) {
            locationFilter = new IntentFilter();
            locationFilter.addAction("LOCATION_SERVICE_PARCEL");
            LocalBroadcastManager.getInstance(MapApp.getInstance()).registerReceiver(locationReceiver,
                    locationFilter);
            subscribeTrackerCommands();
        }



        if(!PurchaseManager.getInstance().hasActivePro()) {
            return;
        }
        TrackerLog.info(TAG, "Subscription is valid");
        subscribed = true;

        // Own shares, with no incoming flag, only get their descriptor rewritten remotely.
        // Received shares are listened to, and errors appear as a toast.
        for(SharingDescriptor sd:MapDatabase.peekInstance().getShares() ) {
            if(sd.getIncoming()==null) {
                writeShareDescriptor(sd);
                continue;
            }
            // listenToShare is called directly because subscribeShare would refuse ids already
            // stored in the local database.
            listenToShare(sd.getId(), new MessageListener() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onError(String message) {
                    Toast.makeText(MapApp.getInstance(),message, Toast.LENGTH_LONG).show();
                }
            });
        }
        for(TeamData td:MapDatabase.peekInstance().getTeams()) {
            // A team already subscribed keeps its subscription and its members' trackers.
            if(teamSubscriptions.containsKey(td.getId())) continue;
            subscribeTeam(td.getId(), new MessageListener() {
                @Override
                public void onMessage(String message) {

                }

                @Override
                public void onError(String message) {

                }
            });
        }



    }

    /**
     * Entry point for opening a share id from outside. Ids starting with "t-" are team ids and go
     * to subscribeTeam; any other id is refused if it is listened to already or stored locally.
     */
    public void subscribeShare(String shareId, MessageListener listener) {

        if(shareId.startsWith("t-")) {
            subscribeTeam(shareId, listener);
            return;
        }
        if(locationListeners.containsKey(shareId) || MapDatabase.peekInstance().getShare(shareId)!=null) {
            if(listener!=null) {
                listener.onError(MapApp.getInstance().getString(R.string.error_shared_location_is_already_in_use));
            }
            return;
        }

        listenToShare(shareId, listener);
    }


    /**
     * Only takes effect in the next pushLocation made while pro is active.
     */
    public void requestFirstLocation() {
        forceFirstLocation = true;
    }
    /**
     * Joins a team with two independent reads. One reads the info node, whose TeamData goes to
     * storeTeam. The other checks that the team node exists; if it does not, it disposes the info
     * read, deletes the local team and reports removal. The listener must be non-null for the
     * removal path.
     */
    public void subscribeTeam(String teamId, MessageListener listener) {
        // check if team exists
        DatabaseReference teamRef = database.child("teams/team/" + teamId);

        Disposable teamSubscribe = RxFirebaseDatabase.observeSingleValueEvent(database.child("teams/team/" + teamId + "/info"), TeamData.class)
                .subscribe(n-> storeTeam(teamId, listener, n),
                        throwable -> onJoinTeamError(listener,throwable));

        teamRef.addListenerForSingleValueEvent(new ValueEventListener() {
             @Override
             public void onCancelled(@NonNull DatabaseError databaseError) {
                 TrackerLog.info(TAG, "cancelled");
             }

             @Override
             public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                 try {
                     if(dataSnapshot.getValue()==null) {
                         teamSubscribe.dispose();
                         MapDatabase.peekInstance().deleteTeam(teamId);
                         listener.onError("team was removed");
                     } else {
                         TrackerLog.info(TAG, "team is defined");
                     }
                 } catch (Exception e) {
                     TrackerLog.debug(TAG, "Error verifying team existence " + e.getMessage());
                 }
             }
         });
    }

    /**
     * Own app id, compared in listenToShare so a user cannot open their own share.
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }


    /**
     * Writes the device's location to the user's entry in every locally stored team, all in one
     * multi-path update. Only signed-in pro users write.
     */
    public void pushLocation(Location location) {

        if(FirebaseAuth.getInstance().getCurrentUser()==null) {
            return;
        }

        // Each entry holds a single c field with the location as a geo URI string.
        String geoUrl = GeoUri.toGeoUri(location);
        Map<String, Object> dbItem = new HashMap<>();
        dbItem.put("c", geoUrl);

        Map<String,Object> updatedPath = new HashMap<>();
        if(PurchaseManager.getInstance().hasActivePro()) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MapApp.getInstance());
            String setting = sp.getString("team_location_sharing_preference","0");
            // With && binding tighter than ||, a write happens when the preference is anything but
            // "0", or when it is "0" and a first location was requested.
            if(setting.equals("0")&&forceFirstLocation || !setting.equals("0")) {

                List<TeamData> teams = MapDatabase.peekInstance().getTeams();
                String userHash = hashId(MapApp.getInstance().getSession().getUniqueId());
                for (TeamData team : teams) {
                    String path = "teams/l/" + team.getId() + "/" + userHash;
                    updatedPath.put(path, dbItem);
                }
            }
            // The request is consumed by every pro push, whether or not any team was written.
            forceFirstLocation = false;
        }
        if(updatedPath.size()>0) {
            // updateChildren on the root applies all "teams/l/<team>/<hash>" paths in one atomic
            // update.
            database.child("/").updateChildren(updatedPath, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                    if (databaseError != null) {
                        TrackerLog.debug(TAG, "Error: " + databaseError.getMessage());
                    }

                }
            });
        }
        // Recorded for getLastUpdate even when no update was sent.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        lastUpdate = sdf.format(new Date());
    }

    /**
     * Writes the user's member record under teams/team/<id>/<hash of session id>. The name comes
     * from the session's default tracker, and the creator field lets every member event handler
     * skip the user's own record.
     */
    public void addTeamMember(String id) {
        // write virtual location object to database
        TeamData vt = new TeamData();
        vt.setCreateTime(System.currentTimeMillis() / 1000);
        vt.setName(MapApp.getInstance().getSession().getDefaultTracker().getName());
        vt.setCreator(MapApp.getInstance().getSession().getUniqueId());
        String userHash = hashId(MapApp.getInstance().getSession().getUniqueId());

        String path="teams/team/" + id +"/"+userHash;
        database.child(path).setValue(vt, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });
    }

    /**
     * Disposes all streams registered for the team and forgets it, so the team can be subscribed
     * again. Unknown ids are ignored.
     */
    public void unsubscribeTeam(String id) {
        if(!teamSubscriptions.containsKey(id)) {
            return;
        }
        List<Disposable> ll = (List<Disposable>) teamSubscriptions.get(id);
        for(Disposable r:ll) {
            r.dispose();
        }

        teamSubscriptions.remove(id);
    }

    /**
     * Creates a team with the current user as creator. The local save, member record and
     * subscriptions start right away without waiting for the remote write; the listener gets
     * onMessage(null) or the error later.
     */
    public void createTeam(String name, MessageListener listener) {
        TeamData td = new TeamData();
        td.setCreateTime(System.currentTimeMillis() / 1000);
        td.setCreator(MapApp.getInstance().getSession().getUniqueId());
        td.setHidden(false);
        td.setName(name);
        // The id is "t-" plus the 8 hex digits of hashId over "name-creator-seconds", so every
        // team id has 10 characters.
        String id = "t-"+hashId(name+"-"+td.getCreator()+"-"+td.getCreateTime());
        String path = "teams/team/" + id + "/info";
        td.setId(id);

        database.child(path).setValue(td, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error add team "+ name + ":" + databaseError.getMessage());
                    listener.onError(databaseError.getMessage());
                } else {
                    listener.onMessage(null);
                }
            }
        });
        MapDatabase.peekInstance().saveTeam(id, td);
        addTeamMember(id);
        subscribeTeamData(id);

    }


    /**
     * Rewrites the user's member record in every stored team, for pro users and only for trackers
     * that are not already sharing. Other map items are ignored.
     */
    public void shareTrackerToTeams(MapItem mapItem) {
        if(!(mapItem instanceof TrackerItem)) {
            return;
        }
        if(!PurchaseManager.getInstance().hasActivePro()) {
            return;
        }
        TrackerItem ti = (TrackerItem) mapItem;
        if(ti.isSharing()) {
            return;
        }
        List<TeamData> teams = MapDatabase.peekInstance().getTeams();
        for(TeamData td:teams) {
            addTeamMember(td.getId());
        }

    }

    /**
     * Writes the descriptor and an initial locations/<id> node whose c field holds a fixed
     * placeholder string.
     */
    void publishShare(SharingDescriptor sd) {
        writeShareDescriptor(sd);
        Map<String, Object> dbItem = new HashMap<>();
        dbItem.put("c","01234567890123456789");
        List<SharingDescriptor> sl = MapDatabase.peekInstance().getShares();
        String dbPath = "locations/"+sd.getId();
        database.child(dbPath).setValue(dbItem, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });
    }

    /**
     * Stores the descriptor under shares/<id>. The Gson round trip makes a Map of it so the
     * recipients field can be dropped before the write.
     */
    public void writeShareDescriptor(SharingDescriptor sd) {
        Gson gson = new Gson();
        String json = gson.toJson(sd);
        Type collectionType = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        Map<String, Object> descriptorMap = gson.fromJson(json, collectionType);
        // remove the recipients array from database field
        descriptorMap.remove("recipients");

        String dbkey = "shares/" + sd.getId();
        database.child(dbkey).setValue(descriptorMap, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error:" + databaseError.getMessage());
                }
            }
        });
    }

    /**
     * Loads the stored route history of a share from loc_24h/<id> and broadcasts the points newer
     * than the tracker's tail window, sorted by time. Ids without a local tracker are ignored.
     */
    public void fetchRoutes(String id) {
        DatabaseReference recentRef = database.child("loc_24h/"+id);
        // find tracker
        TrackerItem byAppId = MapDatabase.peekInstance().findTrackerByAppId(id);
        // Same fallback as elsewhere: a "dev-" id also matches a tracker known by the id without
        // the prefix.
        TrackerItem item = byAppId==null && id.startsWith("dev-")
                ? MapDatabase.peekInstance().findTrackerByAppId(id.substring(4))
                : byAppId;

        if(item==null) {
            return;
        }
        TrackerLog.info(TAG, "Fetching routes for " + item.getName());

        // With no last location the window is measured back from the current time.
        long lastLocationTime;
        if(item.getLastLocation()!=null) {
            lastLocationTime = item.getLastLocation().getTime();
        } else {
            lastLocationTime = System.currentTimeMillis();
        }
        // Start of the history window in milliseconds: last fix time minus the tail length. For
        // example, a last fix at 10,000,000 ms with a 3600 s tail gives 6,400,000 ms. The 1000L
        // keeps the multiplication in long arithmetic. An unset tail (-1, the route keeps every
        // point) takes the whole 24 h history.
        long startTime = item.getTailSeconds() < 0 ? 0 : (lastLocationTime-(item.getTailSeconds()*1000L));

        // get last location time and subtract tail time
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The read runs once; later history additions are not merged here.
        recentRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if(dataSnapshot.getValue()==null) {
                    return;
                }
                // Parsing runs on a single background thread. shutdown after the submit lets that
                // thread end when the task is done.
                executor.execute(()-> saveRecentLocations(dataSnapshot, startTime, item));
                executor.shutdown();

            }


            // Collects one location per device node, because only the child keyed c is read.
            // Insertion keeps the list in ascending time order.
            private void saveRecentLocations(DataSnapshot dataSnapshot, long startTime, TrackerItem item) {
                ArrayList<Location> locations = new ArrayList<>();
                for (DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                    String imei = deviceSnapshot.getKey();
                    for (DataSnapshot singleUpdate : deviceSnapshot.getChildren()) {
                        if(!singleUpdate.getKey().equals("c")) {
                            continue;
                        }
                        Location l = parseLocation(singleUpdate);
                        if(l==null||l.getTime()<startTime) {
                            continue;
                        }

                        if(locations.size()==0) {
                            locations.add(l);
                            continue;
                        }
                        // Walks back over entries with a time equal to or later than the new one
                        // and inserts after the last earlier entry. For times 10, 20, 30 and a new
                        // 20, t moves from 2 to 0 and the insert at index 1 gives 10, new 20, 20,
                        // 30.
                        int t = locations.size()-1;
                        while(t>=0) {
                            Location lv = locations.get(t);
                            if(lv.getTime()!=l.getTime() && lv.getTime()<l.getTime()) {
                                break;
                            }
                            t--;
                        }
                        locations.add(t+1,l);

                    }
                }
                // An empty result sends no broadcast.
                if(locations.size()==0) {
                    return;
                }
                // The receiver identifies the tracker by its object index and gets the sorted list
                // under location_list.
                Intent cmdIntent = new Intent();
                cmdIntent.setAction("TRACKER_LOCATION_UPDATE");
                cmdIntent.putExtra("object_id",item.getIndex());
                cmdIntent.putParcelableArrayListExtra("location_list", locations);
                // outside the main thread
                LocalBroadcastManager.getInstance(MapApp.getInstance()).sendBroadcast(cmdIntent);
            }
        });
    }

    /**
     * Only the name field of the info node is overwritten; other team fields stay as they are.
     */
    public void updateTeamName(TeamData team) {
        String infoPath = "teams/team/" + team.getId() + "/info/name";

        database.child(infoPath).setValue(team.getName(), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                if(databaseError!=null) {
                    TrackerLog.debug(TAG, "Error update team  name "+ team.getId() + ":" + databaseError.getMessage());

                }
            }
        });
    }

    /**
     * Turns any string into an 8-digit hex id by taking the SHA-1 digest of its UTF-8 bytes, then
     * the CRC32 of that digest. It is used for member keys and team ids.
     */
    public String hashId(String originalMessage) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] data = originalMessage.getBytes("UTF-8");
            digest.update(data, 0, data.length);
            byte[] sha1hash = digest.digest();
            CRC32 crc32 = new CRC32();
            crc32.update(sha1hash);
            // %08X zero-pads the 32-bit CRC to exactly eight upper-case hex digits, e.g. 0x1A2B
            // becomes 00001A2B.
            return String.format("%08X", crc32.getValue());
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        }
        // Reached only when SHA-1 or UTF-8 is unavailable; Java platforms are required to support
        // both.
        return null;
    }

    /**
     * Empty string until the first pushLocation.
     */
    public String getLastUpdate() {
        return lastUpdate==null?"":lastUpdate;
    }

    /**
     * Returns the live list, so later command reads show up in it.
     */
    public List<TrackerCommand> getTrackerCommands() {
        return trackerCommands;
    }

    /**
     * True once a pro subscription start has happened.
     */
    public boolean isSubscribed() {
        return subscribed;
    }
    /**
     * Starts two streams on teams/team/<id>: child events feed onTeam for member changes, and
     * value events feed onTeamSnapshot to catch the whole team being removed. Both disposables go
     * into the team's list.
     */
    public void subscribeTeamData(String teamId) {

        DatabaseReference infoRef = database.child("teams/team/" + teamId);
        Disposable usersSubscription = RxFirebaseDatabase.observeChildEvent(infoRef, TeamData.class)
                .doOnTerminate(() -> logTeamInfoTerminated())
                .doOnCancel(() -> logTeamInfoCancelled())
                .doOnComplete(() -> logTeamInfoComplete())
                .subscribe(n -> onTeam(teamId, n),
                        throwable -> onTeamError(throwable));
        // parent handler detects when team is completely removed
        infoRef = database.child("teams/team/" + teamId);
        Disposable teamSubscription = RxFirebaseDatabase.observeValueEvent(infoRef, t-> identity(t))
                .doOnTerminate(() -> logTeamSnapshotTerminated())
                .doOnCancel(() -> logTeamSnapshotCancelled())
                .doOnComplete(() -> logTeamSnapshotComplete())
                .subscribe(s ->onTeamSnapshot(teamId, s),
                        throwable -> onTeamSnapshotError(throwable));
        // The list is only created when absent, so repeated calls append more streams instead of
        // replacing them.
        if(!teamSubscriptions.containsKey(teamId)) {
            teamSubscriptions.put(teamId, new ArrayList<Disposable>());
        }
        ((List)teamSubscriptions.get(teamId)).add(usersSubscription);
        ((List)teamSubscriptions.get(teamId)).add(teamSubscription);

    }

    /**
     * Feeds one geo URI into the tracker matched by share id, with "dev-" ids also matched without
     * the prefix. Unknown ids and unparseable URIs are ignored.
     */
    void applyGeoUri(String geoUri, String shareId) {
        try {
            TrackerItem ti = MapDatabase.peekInstance().findTrackerByAppId(shareId);
            if(ti == null && shareId.startsWith("dev-")) {
                 ti = MapDatabase.peekInstance().findTrackerByAppId(shareId.substring(4));
            }
            if(ti==null) {
                return;
            }
            JahtiLocation location = GeoUri.parse(geoUri);
            if(location == null) {
                return;
            }
             // After the update, non-team trackers are made visible, navigation data is refreshed
             // and the change is broadcast. Any exception is only logged.
             ti.onLocationUpdate(location);
             if(!shareId.startsWith("t-")) {
                 ti.setVisible(true); // do not show team members on the map
             }
            ti.prepareNavigation();
            MapApp.broadcastLocationUpdate(MapApp.getInstance(), ti);
        } catch (Exception e) {
            TrackerLog.debug(TAG, "Error parsing geouri " + geoUri + " :" + e.getMessage());
        }
    }

    /**
     * Removes a member from a team, both remotely and as a local tracker. The member key comes
     * from the tracker's "<team>.<member>" device code.
     */
    public void removeTrackerFromTeam(String id, TrackerItem item) {
        // remove tracker from team
        String [] parts = item.getDeviceCode().split("\\.");
        // Codes that do not split into exactly two parts at a dot are rejected, e.g.
        // "t-1A2B3C4D.5E6F7A8B" gives member key 5E6F7A8B.
        if(parts.length!=2) {
            TrackerLog.debug(TAG, "Application id is incorrect in tracker " + item.getDeviceCode());
            return;
        }
        // The member record and its location entry are deleted by that key.
        String path = "teams/team/" + id+"/"+parts[1];
        database.child(path).setValue(null);

        String tlocpath = "teams/l/" + id+"/"+parts[1];
        database.child(tlocpath).setValue(null);

        // The local tracker is deleted without waiting for the remote deletions.
        MapDatabase.peekInstance().deleteObject(item.getIndex(), MapDatabase.ObjectType.GpsTracker);

    }

    /**
     * Stops listening to the share. Remote nodes are deleted only for own shares; a received share
     * leaves the owner's data untouched.
     */
    public void removeShare(SharingDescriptor sd) {
        unsubscribeShare(sd.getId());
        if(sd.getIncoming()!=null) {
            return;
        }
        database.child("locations/"+ sd.getId()).setValue(null);
        database.child("loc_24h/"+ sd.getId()).setValue(null);
        database.child("shares/"+ sd.getId()).setValue(null);
        return;
    }

    public void removeTracker(TrackerItem item) {
        if(item==null) {
            return;
        }
        // Device shares are stored under "dev-" plus the tracker's device code.
        String appid = "dev-" + item.getDeviceCode();
        // Deletes every remote node tied to the tracker: by share id ("dev-" + device code) for
        // share data, by IMEI for control and device share.
        String path = "loc_24h/"+ appid;
        database.child(path).setValue(null);
        path = "locations/"+ appid;
        database.child(path).setValue(null);
        path = "shares/"+ appid;
        database.child(path).setValue(null);
        path = "control/"+ item.getImei();
        database.child(path).setValue(null);
        path = "device_share/"+ item.getImei();
        database.child(path).setValue(null);

    }
}
