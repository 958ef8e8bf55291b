/*
 * Lists the map's object groups and lets the user show, share, delete and import them. loadItems
 * fills the shared items list with five fixed rows (trackers, markers, routes, areas, teams)
 * followed by the imported groups read from the database. ItemAdapter holds the same list and
 * draws it, and many of its rules depend on those fixed row positions. setupActionBar rebinds the
 * two action-bar buttons whenever selectMode or deleteMode changes. The import menu opens dialogs
 * that start ImportActivity, and a local broadcast receiver, registered in onViewCreated and
 * unregistered in onDestroyView, reloads the list when a GPX import reports success.
 */
package app.areas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.ImportActivity;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.evbelor.util.ListValueReader;
import com.evbelor.util.NetworkUtil;
import com.jorma.jahtikartta.R;
import app.account.PurchaseManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * As a Cancellable, the fragment answers isCancelled by returning the host activity to its first
 * tab.
 */
public class ObjectListFragment extends ListFragment implements Cancellable  {

    private static final String TAG = "i";
    private BroadcastReceiver    receiver = null;
    /**
     * Positions 0 to 4 always hold the fixed rows built in loadItems, and imported groups follow.
     * The adapter is given this same list object, so removals made here show after a notify.
     */
    List  items;
    String title;
    /**
     * Set by the Select button. It makes rows selectable and turns the left button into Share
     * until OK or Share clears it.
     */
    boolean selectMode = false;
    /**
     * Read only in setupActionBar. When true, the right button becomes Delete.
     */
    private boolean deleteMode = false;
    private CustomActionBar actionBar;
    /**
     * Built in onViewCreated to match only the "GPX_IMPORT" action.
     */
    IntentFilter filter;
    /**
     * Filled in onCreate from the saved bundle when a row matches both the stored type ordinal and
     * the stored group id.
     */
    private Item selectedItem;
    private FirebaseAnalytics analytics;

    private ItemAdapter adapter;
    // Visibility of the fixed group rows, indexed by row position
    static boolean[] groupChecked = new boolean[] {
            true,
            true,
            true,
            true
    };

    /**
     * The argument bundle is created empty, so a new instance carries no preset type or group.
     */
    public static Fragment newInstance() {
        Bundle bundle = new Bundle();
        Fragment fragment = new ObjectListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Unregisters the receiver registered in onViewCreated and nulls it, so a second teardown
     * skips the unregister and the next onViewCreated registers a fresh receiver.
     */
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver!=null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        receiver = null;
    }

    /**
     * Checks the network before pushing the next screen, so an offline user gets only a toast. The
     * cast requires the host activity to be MapViewActivity.
     */
    private void importSmallGameArea() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            return;
        }

        ((MapViewActivity)getActivity()).getAccessoryTabs().pushFragment(SmallGameAreasFragment.newInstance());
    }


    /**
     * Non-pro users are sent to the purchase flow and no dialog is built. Otherwise the single
     * text field's value is checked, turned into a target path plus extras, and handed to
     * ImportActivity.
     */
    private void showOmaRiistaImportDialog() {
        if (!PurchaseManager.getInstance().hasActivePro()) {
            PurchaseManager.getInstance().purchaseProFeature(getActivity());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getContext().getString(R.string.import_from_oma_riista));
        builder.setMessage(getContext().getString(R.string.enter_oma_riista_area_id));
        final EditText input = new EditText(getActivity());
        input.setHint(R.string.oma_riista_area_id);
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(input);
        builder.setView(panel);
        // If user dismisses dialogue, just close and do nothing.
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The ID must be exactly ten characters, so "1234567890" passes while "123" or an
                // eleven-character entry shows an error dialog and starts nothing.
                if (input.getText().toString()==null || input.getText().toString().length() != 10) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(getString(R.string.alert_area_id_invalid));
                    builder2.create();
                    builder2.show();
                    return;
                }
                // The network is checked only after the ID has passed, so a malformed ID reports
                // its own error even when offline.
                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intentImport =
                        new Intent(getActivity(),
                                ImportActivity.class);
                String areaId= input.getText().toString();

                // The target path is the app directory plus the ID and ".gpx", e.g.
                // "<appdir>/1234567890.gpx".
                String fileName = MapApp.getInstance().getSession().getAppDirectory()+"/"  + areaId+".gpx";
                intentImport.putExtra("areaId", areaId);
                intentImport.putExtra("filename", fileName);
                Uri uri;
                // Converting through URL and URI can fail with either checked exception. Each
                // failure shows the exception message and returns before any analytics event or
                // activity start.
                try {
                    uri = Uri.parse(new URL("https://import.example").toURI().toString());
                } catch (MalformedURLException e) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(e.getLocalizedMessage());
                    builder2.create();
                    builder2.show();
                    return;
                } catch (URISyntaxException e) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(e.getLocalizedMessage());
                    builder2.create();
                    builder2.show();
                    return;
                }
                intentImport.setData(uri);
                // The event is logged only once every check has passed, immediately before the
                // import activity starts.
                analytics.logEvent("import_gpx_from_oma_riista", null);
                startActivity(intentImport);

            }
        });
        builder.create().show();

    }

    /**
     * The adapter must exist before loadItems runs, because loadItems ends by calling
     * adapter.setItems.
     */
    @Override
    public void onCreate(final Bundle bundle) {

        super.onCreate(bundle);

        adapter = new ItemAdapter(getActivity());
        analytics = FirebaseAnalytics.getInstance(getContext());
        setListAdapter(adapter);
        loadItems();
        // Both keys must be present. Otherwise selectedItem stays null, and the loop stops at the
        // first row matching both the type ordinal and the group id.
        if (bundle!= null && bundle.containsKey("type") && bundle.containsKey("group") ) {
            int type = bundle.getInt("type");
            int groupId = bundle.getInt("group");
            for (Iterator<Item> it = items.iterator(); it.hasNext(); ) {
                 Item item = it.next();
                if (item.type.ordinal() == type && item.objectId == groupId) {
                    selectedItem = item;
                    break;
                }
            }
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_object_list, container, false);
    }

    /**
     * Rebuilds items as a new list on every call and then hands it to the adapter. Fixed rows come
     * first in this order: trackers 0, markers 1, routes 2, areas 3 (objectId 999999), teams 4.
     * The adapter hides checkboxes, locks swiping, limits radios and guards deletion by these
     * indices.
     */
    void loadItems(){
        TrackerLog.info(TAG, "setList");
        // Stays null when no database instance exists, in which case only the five fixed rows are
        // shown.
        ArrayList list = null;

        if (MapDatabase.peekInstance()!=null)
            list =  MapDatabase.peekInstance().getImports();

        items = new ArrayList();
        // groupChecked is read here by type ordinal but written by the checkbox listener by row
        // position. The saved choice carries over only while each of rows 0 to 2 sits at its own
        // type's ordinal.
        items.add(new Item(0,getContext().getString(R.string.menu_edit_trackers),MapDatabase.ObjectType.GpsTracker, groupVisible(MapDatabase.ObjectType.GpsTracker, 0, groupChecked[MapDatabase.ObjectType.GpsTracker.ordinal()])));
        items.add(new Item(0,getContext().getString(R.string.menu_edit_markers),MapDatabase.ObjectType.Marker, groupVisible(MapDatabase.ObjectType.Marker, 0, groupChecked[MapDatabase.ObjectType.Marker.ordinal()])));
        items.add(new Item(0,getContext().getString(R.string.menu_edit_routes),MapDatabase.ObjectType.Route, groupVisible(MapDatabase.ObjectType.Route, 0, groupChecked[MapDatabase.ObjectType.Route.ordinal()])));
        // The areas row uses the Route type with group id 999999, and it defaults to visible when
        // the group has no objects instead of consulting groupChecked.
        items.add(new Item(999999,getContext().getString(R.string.menu_edit_areas),MapDatabase.ObjectType.Route, groupVisible(MapDatabase.ObjectType.Route, 999999, true)));

        // The teams row is told apart later only by comparing its label with the teams string.
        items.add(new Item(0,getContext().getString(R.string.teams), MapDatabase.ObjectType.Route, true));

        if ( list!=null) {

            // Each field is read in its own try block, so a missing or bad field keeps its default
            // (type Marker, empty label, hidden, objectId 0) while the other fields still load.
            for (int i = 0; i < list.size(); i++) {
                MapDatabase.ObjectType type = MapDatabase.ObjectType.Marker;
                try {
                    // The stored number indexes values(). An out-of-range number throws inside the
                    // try, and the type stays Marker.
                    type = MapDatabase.ObjectType.values()[ListValueReader.getInt(list,i,"Type")];
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error "+e.toString());
                }

                String label="";

                try {
                    label = ListValueReader.getString(list,i,"Name");
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error "+e.toString());
                }

                int visible=0;

                try {
                    visible = ListValueReader.getInt(list,i,"Visible");
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error "+e.toString());
                }

                int objectId=0;

                try {
                    objectId = ListValueReader.getInt(list,i,"ObjectId");
                } catch (Exception e) {
                    TrackerLog.debug(TAG, "Error "+e.toString());
                }
                // Any type other than Marker is listed as a route row. The label gets the section
                // name and a space in front, e.g. name "Koti" becomes "<markers text> Koti". Only
                // a stored value of exactly 1 counts as visible.
                if  (type == MapDatabase.ObjectType.Marker)
                    items.add(new Item(objectId,getContext().getString(R.string.menu_edit_markers)+" "+label,MapDatabase.ObjectType.Marker, visible==1));
                else
                    items.add(new Item(objectId,getContext().getString(R.string.menu_edit_routes)+" "+label,MapDatabase.ObjectType.Route, visible==1));

            }

        }
        // Passes the same list object, so the adapter and the fragment work on one shared list.
        adapter.setItems(items);
    }

    // A group shows as checked while any of its stored objects is visible. A group with no
    // objects keeps the given choice.
    private boolean groupVisible(MapDatabase.ObjectType type, int groupId, boolean choice) {
        // Returns the caller's choice when there is no database instance or no object list.
        // Otherwise, with three objects of which one is visible the result is true, and with all
        // three hidden it is false. Each element is cast to MapItem.
        List objects = MapDatabase.peekInstance() == null ? null : MapDatabase.peekInstance().getObjects(type, groupId);
        if (objects == null || objects.isEmpty())
            return choice;
        for (Object object : objects)
            if (((MapItem) object).isVisible())
                return true;
        return false;
    }
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The action bar is looked up before super is called, and the click listener below leaves
        // generic action-bar clicks with no effect.
        actionBar = view.findViewById(R.id.navigable_action_bar);




        super.onViewCreated(view, savedInstanceState);
        // Only the open-details icon fires this listener. The teams row opens the team list, and
        // every other row opens a list filtered by the row's type ordinal and group id.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(Item item, View view) {
                MapViewActivity activity = (MapViewActivity)getActivity();

                Bundle args = new Bundle();
                args.putInt("type", item.type.ordinal());
                args.putInt("group", item.objectId);


                if (item.label.equals(getContext().getString(R.string.teams))) {
                    activity.getAccessoryTabs().pushFragment(TeamListFragment.newInstance());
                } else  {

                    activity.getAccessoryTabs().pushFragment(NavigableListFragment.newInstance(args));
                }
            }
        });
        actionBar.setOnCustomActionBarClickListener(new CustomActionBar.OnCustomActionBarClickListener() {
            @Override
            public void onClick(int position, View view) {

            }
        });

        setupActionBar();
        filter = new IntentFilter();
        filter.addAction("GPX_IMPORT");
        // Reloads only when the broadcast carries result=true, since a missing extra reads as
        // false. Any exception, such as a null action, is logged and swallowed.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals("GPX_IMPORT")) {
                        if (intent.getBooleanExtra("result", false)) {
                            // loadItems swaps in a new list and passes it to the adapter before
                            // the invalidate call redraws everything.
                            loadItems();
                            adapter.notifyDataSetInvalidated();
                        }
                    }
                } catch (Exception e) {
                    TrackerLog.debug(TAG, e.getMessage());
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    /**
     * Called again after every mode change. It first binds the default Select and Download
     * buttons, then overrides them: either mode makes the right button OK, select mode makes the
     * left button Share, and delete mode, applied last, turns the right button into Delete.
     */
    public void setupActionBar() {
        CustomActionBar actionBar = getView().findViewById(R.id.navigable_action_bar);
        TrackerLog.info(TAG, "setupNavBar");
        title = getString(R.string.title_objects);
        actionBar.setTitle(title);
        actionBar.getButtonRight().setText(getString(R.string.menu_select));
        actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectMode = true;
                // Every row is flagged selectable except the row whose index equals the tracker
                // type's ordinal. The adapter still shows radios only below position 3, so
                // imported rows never display one.
                for(int i=0; i < items.size();i++){
                    Item object = (Item)items.get(i);
                    if (i!=MapDatabase.ObjectType.GpsTracker.ordinal())
                        object.selectable = true;
                    else
                        object.selectable = false;
                }
                ((ItemAdapter)getListAdapter()).notifyDataSetChanged();
                // Re-run so the buttons switch to OK and Share now that selectMode is true.
                setupActionBar();

            }
        });
        actionBar.getButtonLeft().setText(getString(R.string.menu_download));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showImportMenu();
            }
        });
        if (selectMode || deleteMode) {
            // OK leaves both modes and clears checked and selectable on every row, so no earlier
            // choice survives into the next selection.
            actionBar.getButtonRight().setText(getString(android.R.string.ok));
            actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode = false;
                    deleteMode = false;
                    ((ItemAdapter)getListAdapter()).notifyDataSetChanged();
                    for(Iterator<Item> it = items.iterator(); it.hasNext(); ) {

                        Item object = it.next();
                        object.checked = false;
                        object.selectable = false;
                    }
                    setupActionBar();
                }
            });
        }
        if (selectMode) {
            // selectMode is cleared first, but the checked flags must still be set while shareGpx
            // reads them. That is why they are cleared only after the call.
            actionBar.getButtonLeft().setText(getString(R.string.menu_share));
            actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode = false;
                    shareGpx();

                    for(Iterator<Item> it = items.iterator(); it.hasNext(); ) {

                        Item object = it.next();
                        object.checked = false;
                        object.selectable = false;
                    }
                    setupActionBar();
                    ((ItemAdapter)getListAdapter()).notifyDataSetChanged();
                }
            });
        }
        if (deleteMode) {

                    // Each checked row is hidden through the session, and its group is deleted
                    // when a database exists. Only rows with a nonzero objectId leave the list, so
                    // the trackers, markers, routes and teams rows (id 0) stay, now emptied.
                    actionBar.getButtonRight().setText(getString(R.string.menu_delete));
                    actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            List removedItems = new ArrayList();
                            MapDatabase db = MapDatabase.peekInstance();
                            for(Iterator<Item> it = items.iterator(); it.hasNext(); ) {
                                Item object = it.next();
                                if (object.checked) {
                                    MapApp.getInstance().getSession().setVisibilityForGroup(object.type, object.objectId, false);
                                    if (db!=null){
                                        db.deleteGroup(object.objectId, object.type);
                                    }
                                    if (object.objectId != 0)
                                        removedItems.add(object);

                                }

                            }

                            items.removeAll(removedItems);
                            selectMode = false;
                            ((ItemAdapter)getListAdapter()).notifyDataSetChanged();
                        }
                    });

        }
    }


    /**
     * Always returns true after switching the host to tab 0, so the caller treats every cancel
     * request as accepted.
     */
    @Override
    public boolean isCancelled() {
        ((MapViewActivity)getActivity()).selectTab(0);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }



    /**
     * Collects the checked route and marker group ids into two comma-separated strings, exports
     * them to one fixed GPX file in the app directory, and offers that file through a share
     * chooser. Other row types are ignored.
     */
    void shareGpx() {

        MapDatabase db = MapDatabase.peekInstance();
        File file =  new File(MapApp.getInstance().getSession().getAppDirectory(), "jahtikartta.gpx");
        String markers="",
                routes="";

        for(int i=0; i<items.size(); i++) {
            Item object = (Item) items.get(i);
            if (object.checked) {
                if (object.type == MapDatabase.ObjectType.Route) {
                    // The comma goes in only before later ids, so checked route rows with ids 0
                    // and 12 give "0,12" with no leading comma.
                    if (routes.length()!=0)
                        routes +=",";
                    routes +=object.objectId;
                } else {
                    if (object.type == MapDatabase.ObjectType.Marker) {
                        if (markers.length()!=0)
                            markers +=",";
                        markers +=object.objectId;
                    }
                }
            }
        }
        // Returns when nothing is checked, so no empty export is written and no share sheet opens.
        if (markers.length()==0 && routes.length()==0)
            return;
        analytics.logEvent("export_gpx", null);
        db.exportGpx(file, routes, markers);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/xml");
        // The authority must match a FileProvider declared for this package with a path covering
        // the app directory. Otherwise getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider", file);
        share.setDataAndType(contentUri, Intent.normalizeMimeType("text/xml"));
        // Without the read grant, the receiving app could not open the content URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        startActivity(Intent.createChooser(share, getString(R.string.how_to_share)));
    }

    /**
     * One list row. visible mirrors the checkbox, checked is the share or delete selection toggled
     * by the radio, and selectable decides whether the radio may show. Fixed group rows use
     * objectId 0, except the areas row.
     */
    public class Item {
        String label;
        MapDatabase.ObjectType type;
        boolean visible, checked, selectable;
        int objectId;

        Item(int objectId, String label, MapDatabase.ObjectType type, boolean visible) {
            this.label = label;
            this.type = type;
            this.visible = visible;
            this.objectId = objectId;
        }
    }

    /**
     * Called only from a row's open-details icon, with the row's item.
     */
    public interface OnItemClickListener {
        void onItemClick(Item item, View view);
    }

    /**
     * Draws the shared item list with the row_master layout and, through hard-coded positions,
     * gives the fixed rows different controls from imported rows. The list arrives through
     * setItems, and until then getCount reports zero.
     */
    public class ItemAdapter extends BaseAdapter {

        private List items;
        private OnItemClickListener listener;
        private final com.chauthai.swipereveallayout.ViewBinderHelper swipeHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();

        private class ViewHolder {
            TextView title;
            ImageView openDetails;
            ImageView icon;
            AppCompatCheckBox checkBox;
            RadioButton radioSelected;
            SwipeRevealLayout swipeLayout;

            Button deleteButton;
        }

        public ItemAdapter(Activity activity) {

        }
        void setItems(List items) {
            this.items = items;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override public int getCount() { return items == null ? 0 : items.size(); }

        @Override public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Rows have no stable ids, so every position reports 0.
         */
        @Override public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses a recycled row's holder from its tag and inflates a new row only when none is
         * given. Every listener is rebound on each call, so handlers never keep a previous
         * position's data.
         */
        @Override public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            if (convertView == null) {
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_master, null);
                holder = new ViewHolder();
                holder.title = row.findViewById(R.id.name);
                holder.openDetails = row.findViewById(R.id.open_details);
                holder.checkBox = row.findViewById(R.id.chkVisible);
                holder.icon = row.findViewById(R.id.icon);
                holder.swipeLayout = row.findViewById(R.id.row_swipe_delete);
                holder.deleteButton = row.findViewById(R.id.bt_delete);
                holder.radioSelected = row.findViewById(R.id.radioSelected);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.openDetails.setFocusable(false);
            holder.icon.setFocusable(false);

            row.setTag(holder);
            // Swipe-to-delete is locked on the trackers row (0) and the teams row (4).
            if (position == 4 || position == 0) {
                holder.swipeLayout.setLockDrag(true);
            } else {
                holder.swipeLayout.setLockDrag(false);
            }
            // Uses the position captured for this binding. The checkbox, radio and delete handlers
            // instead ask the ListView for the clicked view's current position.
            holder.openDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClick((Item)items.get(position), v);
                }
            });
            // Only rows 0 to 3, the four fixed groups matching groupChecked's four slots, get a
            // visibility checkbox. Teams and imported rows do not.
            if (position >= 4)
                holder.checkBox.setVisibility(View.GONE);
            else
                holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppCompatCheckBox cb = (AppCompatCheckBox) view;
                    if (cb == null)return;

                    // INVALID_POSITION comes back when the view is no longer part of the list, and
                    // the click is then ignored.
                    int position = getListView().getPositionForView(view);
                    if (position == ListView.INVALID_POSITION)
                        return;
                    Item object = (Item)items.get(position);
                    // Only rows with objectId 0 persist their choice into groupChecked, so the
                    // areas row (999999) updates its item and the session but not the static
                    // array.
                    if (object.objectId == 0 && groupChecked.length>=position)
                            groupChecked[position] = cb.isChecked();
                    object.visible = cb.isChecked();
                    MapApp.getInstance().getSession().setVisibilityForGroup(object.type, object.objectId, cb.isChecked());

                }
            });

            holder.radioSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    final int position = getListView().getPositionForView(view);
                    if (position == ListView.INVALID_POSITION
                            ||
                            items.size() < position) {
                        return;
                    }

                    Item object = (Item)items.get(position);
                    // Flips the selection and mirrors it into this row's radio, whose holder was
                    // captured when the row was bound.
                    object.checked = !object.checked ;
                    holder.radioSelected.setChecked(object.checked);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {

                    // Hides the group, deletes it from the database when one exists, and removes
                    // the row only for imported rows past position 4. For example, swiping row 3
                    // empties the areas group but keeps its row, while row 6 disappears.
                    final int position = getListView().getPositionForView(view);
                    if (position == ListView.INVALID_POSITION
                            ||
                            items.size() < position) {
                        return;
                    }
                    MapDatabase db = MapDatabase.peekInstance();
                    Item object = (Item)items.get(position);
                    MapApp.getInstance().getSession().setVisibilityForGroup(object.type, object.objectId, false);
                    if (db!=null){
                        db.deleteGroup(object.objectId, object.type);
                    }
                    if (position > 4)
                        items.remove(position);
                    // The swipe panel is closed without animation, so the recycled row does not
                    // stay open showing the delete button.
                    holder.swipeLayout.close(false);
                    notifyDataSetChanged();
                }
            });
            holder.title.setText(((Item)items.get(position)).label);
            // Trackers and markers have their own icons, and Route or any other type gets the
            // route icon.
            switch (((Item)items.get(position)).type) {
                case GpsTracker:
                    holder.icon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.ic_menu_trackers));
                    break;
                case Marker:
                    holder.icon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.ic_menu_markers));
                    break;
                default:
                    holder.icon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.ic_menu_route));
                    break;
            }
            holder.checkBox.setChecked(((Item) items.get(position)).visible);
            // The radio appears only when the row is selectable and sits in the first three
            // positions.
            if (((Item)items.get(position)).selectable && position < 3)
                holder.radioSelected.setVisibility(View.VISIBLE);
            else
                holder.radioSelected.setVisibility(View.GONE);
            holder.radioSelected.setChecked(((Item) items.get(position)).checked);

            return row;
        }
    }

    /**
     * Returns true in every case. When offline it shows a toast instead of the menu. Otherwise
     * each of the three buttons runs its handler and then dismisses the menu, and any dialog that
     * handler opened stays up on its own.
     */
    public boolean showImportMenu() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
            return true;
        }
        View v = getActivity().getLayoutInflater().inflate(R.layout.menu_import, (ViewGroup) getActivity().getCurrentFocus(), false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setView(v);
        // show() both creates and displays the dialog, and the returned instance is kept so the
        // button handlers can dismiss it. The dismiss listener does nothing.
        final AlertDialog dlg = builder.show();
        dlg.setCanceledOnTouchOutside(true);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });


        Button importOmaRiistaButton = v.findViewById(R.id.import_from_oma_riista);
        Button importAreaButton = v.findViewById(R.id.import_small_game_area);

        Button importGpxButton = v.findViewById(R.id.import_gpx);
        importAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importSmallGameArea();
                dlg.dismiss();
            }
        });
        importOmaRiistaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOmaRiistaImportDialog();
                dlg.dismiss();
            }
        });
        importGpxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showGpxUrlImportDialog();
                dlg.dismiss();
            }
        });


        return true;
    }

    /**
     * Non-pro users go to the purchase flow. Otherwise the dialog asks for an address and an
     * optional display name, builds the target path, decodes and checks the address, and starts
     * ImportActivity with the decoded URI.
     */
    void showGpxUrlImportDialog() {
        if (!PurchaseManager.getInstance().hasActivePro()) {
            PurchaseManager.getInstance().purchaseProFeature(getActivity());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.load_gpx));
        builder.setMessage(getString(R.string.enter_download_address_and_name));
        final EditText input = new EditText(getActivity());
        input.setHint("http://");
        EditText inputName = new EditText(getActivity());
        inputName.setHint(R.string.visible_name);
        LinearLayout panel = new LinearLayout(getActivity());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(input);
        panel.addView(inputName);
        builder.setView(panel);
        // If user dismisses dialogue, just close and do nothing.
        builder.setCancelable(true);
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // An empty address closes the dialog silently, without an error or a network
                // check.
                if (input.getText().toString()==null || input.getText().toString().isEmpty()) {
                    return;
                }
                if (!NetworkUtil.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intentImport =
                        new Intent(getActivity(),
                                ImportActivity.class);
                String downloadName = inputName.getText().toString();
                // An empty name falls back to "download.gpx". A given name is used unchanged, so
                // "tracks" gives "<appdir>/tracks" with no extension added.
                if (downloadName==null || downloadName.length() == 0)
                    downloadName ="download.gpx";
                String fileName = MapApp.getInstance().getSession().getAppDirectory() + "/" + downloadName;
                intentImport.putExtra("filename", fileName);
                Uri uri;
                try {
                    String decodedUrl = java.net.URLDecoder.decode(input.getText().toString(), "UTF-8");

                    // ImportActivity encodes the decoded address again (normalizeUrl), so that is
                    // the conversion that has to succeed; a decoded space would fail toURI.
                    ImportActivity.normalizeUrl(decodedUrl);
                    // The URI is parsed from the decoded text, not from what the user typed.
                    uri = Uri.parse(decodedUrl);
                } catch (UnsupportedEncodingException e) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(e.getLocalizedMessage());
                    builder2.create();
                    builder2.show();
                    return;
                } catch (MalformedURLException e) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(e.getLocalizedMessage());
                    builder2.create();
                    builder2.show();
                    return;
                } catch (URISyntaxException e) {
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                    builder2.setTitle(getString(R.string.alert_error));
                    builder2.setMessage(e.getLocalizedMessage());
                    builder2.create();
                    builder2.show();
                    return;
                }
                intentImport.setData(uri);
                // The event is logged only after the address passed the check, immediately before
                // the import activity starts.
                analytics.logEvent("import_gpx_from_url", null);
                startActivity(intentImport);
            }
        });
        builder.create().show();
    }
}
