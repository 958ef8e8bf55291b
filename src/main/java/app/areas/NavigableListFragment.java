/*
 * Lists the map objects of one type and group from MapDatabase in a swipeable RecyclerView, and
 * handles the actions on each row. onCreate reads the optional "type", "group" and "teamId"
 * arguments. onViewCreated builds the adapter from the database ids and wires an
 * ItemActionListener. Tapping a row stores selectedItem and opens a context menu, and
 * onContextItemSelected acts on the user's choice. The action bar's right button adds an item,
 * sends a team invite, or does nothing, depending on group and teamId. Detail pages are pushed
 * onto the activity's accessory tabs, and onResume reloads the ids so that items saved by a popped
 * page appear.
 */
package app.areas;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.google.android.gms.maps.model.LatLngBounds;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;

import app.account.PurchaseManager;
import com.google.android.gms.maps.GoogleMap;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class NavigableListFragment extends Fragment implements Cancellable {

    static final String LOG_TAG = "f";
    NavigableAdapter adapter;
    CustomActionBar actionBar;
    /**
     * Set by onOpenContextMenu just before the menu opens; onContextItemSelected reads it without
     * checking for null.
     */
    private MapItem selectedItem;
    private String teamId;
    /**
     * Its ordinal is also the context-menu group id used for this list's actions. When the
     * arguments do not give a type, onViewCreated falls back to Marker.
     */
    private MapDatabase.ObjectType type;
    /**
     * Passed to getObjectIds. The value 999999 selects the areas title and hides the right button,
     * and 1 suppresses tracker commands.
     */
    private int group;

    /**
     * The dialog has only a positive button. The team is looked up by teamId when OK is pressed,
     * not when the dialog opens.
     */
    private void showInviteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getContext().getString(R.string.func_invite));
        String about = getContext().getString(R.string.team_sharing_warning);
        builder.setMessage(about);

        // add a button
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TeamData team = MapDatabase.peekInstance().getTeam(teamId);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.team_link));
                String messageString = String.format(getString(R.string.open_link_to_join_to_team), team.getName());
                // The shared text is the localized join message, then a space, then a link that
                // ends in the team's full id.
                shareIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s https://teamlink.example/%s", messageString, team.getId()));
                startActivityForResult(shareIntent, 2001);
            }
        });


        Dialog dialog = builder.create();
        // The window background is set after create() and before show(), because getWindow() is
        // used on the created dialog.
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
    }

    /**
     * Any of the "type" (ObjectType ordinal), "group" and "teamId" keys may be left out; onCreate
     * reads only the keys that are present.
     */
    public static NavigableListFragment newInstance(Bundle args) {
        NavigableListFragment f = new NavigableListFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Pops this fragment off the accessory tabs and reports true in every case.
     */
    @Override
    public boolean isCancelled() {
        MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
        mapViewActivity.getAccessoryTabs().popFragment();
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Without an open database, every menu choice is consumed and nothing happens.
        if (MapDatabase.peekInstance() == null) {
            return true;
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // group 99 holds the tracker commands
            case 99:
                // The item id is the command's index in getTrackerCommands, the same index
                // onCreateContextMenu used when it added the item.
                TrackerCommand command = SharingManager.getInstance().getTrackerCommands().get(item.getItemId());
                CommandDialogHelper helper = new CommandDialogHelper();
                // The command's value is filled from the selected tracker's label for that index
                // before the dialog opens; both dialog callbacks do nothing.
                command.setValue(((TrackerItem) selectedItem).getCommandLabel(item.getItemId()));
                helper.showCommandDialog(getContext(), (TrackerItem) selectedItem, command, new AppUtils.DialogListener() {

                    @Override
                    public void onPositive() {

                    }

                    @Override
                    public void onNegative() {

                    }
                });
                break;
        }
        groupId = item.getGroupId();
        // Tracker commands (group 99) and the hidden inflated originals do not belong to
        // type.ordinal()'s group, so they are passed to super here.
        if (groupId != type.ordinal()) {
            return super.onContextItemSelected(item);
        }
        int itemId = item.getItemId();
        // setup object for activity
        MapApp app = (MapApp) getActivity().getApplication();
        switch (itemId) {
            case R.id.item_navigate: {
                // A tracker with no known location cannot be navigated to; the error dialog is
                // shown and the choice is consumed.
                if (type == MapDatabase.ObjectType.GpsTracker && selectedItem.getLocation() == null) {
                    AppUtils.showDialog(getActivity(), getString(R.string.alert_error), getString(R.string.tracker_position_unknown), getString(android.R.string.ok), null, null);
                    return true;
                }
                // The item is made visible and reloaded into the session before navigation starts,
                // so it is on the map when navigation runs.
                selectedItem.setVisible(true);
                app.getSession().reloadItem(selectedItem);
                app.navigateTo(selectedItem);
                break;
            }
            case R.id.item_show: {
                if (type == MapDatabase.ObjectType.GpsTracker && selectedItem.getLocation() == null) {
                    AppUtils.showDialog(getActivity(), getString(R.string.alert_error), getString(R.string.tracker_position_unknown), getString(android.R.string.ok), null, null);
                    return true;
                }
                if (type == MapDatabase.ObjectType.Route) {
                    Route route = (Route) selectedItem;
                    // The expired-route error is only shown; the route is still made visible and
                    // centred below.
                    if (route.isExpired()) {
                        AppUtils.showDialog(getActivity(), getString(R.string.alert_error), getString(R.string.area_is_expired), getString(android.R.string.ok), null, null);
                    }
                    if (route.getAppData() != null && route.getAppData().getCopyright() != null && !route.getAppData().getCopyright().isEmpty()) {
                        if (!PurchaseManager.getInstance().hasActivePro())
                            PurchaseManager.getInstance().purchaseProFeature(getActivity());
                    }
                }
                selectedItem.setVisible(true);
                app.getSession().reloadItem(selectedItem);
                app.centerTo(selectedItem.getLocation());
                break;
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so missing keys leave type null and group 0. The
        // stored ordinal indexes values() directly.
        if (getArguments().containsKey("type")) {
            type = MapDatabase.ObjectType.values()[getArguments().getInt("type")];
        }
        if (getArguments().containsKey("group")) {
            group = getArguments().getInt("group");
        }
        if (getArguments().containsKey("teamId")) {
            teamId = getArguments().getString("teamId");
        }
    }

    /**
     * Two views open this menu. The invite button shows the invite dialog instead of inflating
     * anything and adds nothing to the menu, not even tracker commands. Row menus are inflated and
     * their entries moved into this type's group.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getActivity().getMenuInflater();

        // The action bar's right button registers itself for a context menu only in team mode,
        // which routes its click here.
        if (v.getId() == R.id.button_right) {
            showInviteDialog();
            return;
        } else
            inflater.inflate(R.menu.menu_activity_navigablelist, menu);
        // move the visible actions into this object type's group
        int max = menu.size();
        for (int i = 0; i < max; i++) {
            MenuItem item = menu.getItem(i);
            // Routes hide Navigate, so their copied menu holds only the other visible actions.
            if (type == MapDatabase.ObjectType.Route) {
                if (item.getItemId() == R.id.item_navigate) {
                    item.setVisible(false);
                }
            }
            if (item.isVisible()) {
                // Each visible action is copied with the same id and title into group
                // type.ordinal(), which is the group onContextItemSelected accepts.
                menu.add(type.ordinal(), item.getItemId(), 0, item.getTitle());
            }
            // Every inflated original is hidden, so only the copies and any tracker commands are
            // shown.
            item.setVisible(false);
        }
        if (type == MapDatabase.ObjectType.GpsTracker) {
            // add tracker commands
            if (group == 1) return;
            List<TrackerCommand> pluginCommands = SharingManager.getInstance().getTrackerCommands();
            for (int i = 0; i < pluginCommands.size(); i++) {
                TrackerCommand command = pluginCommands.get(i);
                // Group 99 marks tracker commands; index i serves as both item id and order.
                menu.add(99, i, i, command.getLabel());
            }

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigable_object_list, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page popped just now saves its new item in onDestroy, after this view was created.
        adapter.itemIds = MapDatabase.peekInstance().getObjectIds(type, group);
        adapter.notifyDataSetChanged();
    }


    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        actionBar = view.findViewById(R.id.navigable_action_bar);
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        MapDatabase db = MapDatabase.peekInstance();

        // The Marker default is set before the ids are fetched and the adapter is created, because
        // both need a type.
        if (type == null)
            type = MapDatabase.ObjectType.Marker;

        int[] objectIds = db.getObjectIds(type, group);
        recyclerView.setAdapter(adapter = new NavigableAdapter(objectIds, type));
        adapter.setItemListener(new ItemActionListener() {

            @Override
            public void onShowOnMap(MapItem item, View view) {
                // Toggles the item's visibility, then pushes the map's current visible bounds and
                // whole-number zoom (for example 14.7 becomes 14) to the session. When there is no
                // map, only the reload happens.
                item.setVisible(!item.isVisible());
                MapApp app = MapApp.getInstance();
                app.getSession().reloadItem(item);
                GoogleMap map = MapItem.getMap();
                if (map == null) return;
                LatLngBounds visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

                CoordBounds bounds = new CoordBounds(visibleBounds);
                app.getSession().updateViewport(bounds, (int) map.getCameraPosition().zoom);

            }

            @Override
            public void onOpenDetails(MapItem item, View view) {
                MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
                Bundle args = new Bundle();
                // The page reads "type" and "id" to find the item; "group" comes from the item's
                // level.
                args.putInt("type", item.getType().ordinal());
                args.putInt("group", item.getLevel());
                args.putInt("id", item.getIndex());
                mapViewActivity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));

            }

            @Override
            public void onOpenContextMenu(MapItem item, View view) {
                selectedItem = item;
                // The row view is registered each time just before openContextMenu, which needs
                // the view registered.
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
            }
        });
        // Runs after the adapter exists and reads type, group and teamId from onCreate.
        updateActionBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Rebinding runs getFieldText again, so distance, bearing and time are rebuilt when
            // the page becomes visible.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * The type and group parameters shadow the fields. Routes are created through MapApp, and the
     * view switches to tab 0. Markers and trackers get a fresh object that supplies the type,
     * level and index for a detail-page push; this method keeps no reference to that object.
     */
    void addItem(MapDatabase.ObjectType type, int group) {
        MapDatabase db = MapDatabase.peekInstance();
        if (type == MapDatabase.ObjectType.Marker) {

            MapItem item = new Waypoint("", null);
            item.setDate(new Date());
            MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
            Bundle args = new Bundle();
            args.putInt("type", item.getType().ordinal());
            args.putInt("group", item.getLevel());
            args.putInt("id", item.getIndex());
            mapViewActivity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));
        } else if (type == MapDatabase.ObjectType.Route) {
            MapApp.getInstance().addRoute();
            ((MapViewActivity) getActivity()).selectTab(0);
        } else {
            TrackerItem item = new TrackerItem("", "", true, TrackerModel.MTPT.toString(), "");
            // The new tracker gets a random UUID as its device code and the current time as its
            // date.
            item.setDeviceCode(UUID.randomUUID().toString());
            item.setDate(new Date());

            MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
            Bundle args = new Bundle();
            args.putInt("type", item.getType().ordinal());
            args.putInt("group", item.getLevel());
            args.putInt("id", item.getIndex());
            mapViewActivity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));

        }


    }

    public void updateActionBar() {
        // The marker title is the default. The tracker and route titles replace it, areas (group
        // 999999) replace the route title, and a known team's name overrides all of them.
        String title = getContext().getString(R.string.menu_edit_markers);
        if (type == MapDatabase.ObjectType.GpsTracker)
            title = getContext().getString(R.string.menu_edit_trackers);
        else if (type == MapDatabase.ObjectType.Route) {
            title = getContext().getString(R.string.menu_edit_routes);
            // group 999999 holds the areas
            if (group == 999999)
                title = getContext().getString(R.string.menu_edit_areas);
        }
        if (teamId != null) {
            TeamData team = MapDatabase.peekInstance().getTeam(teamId);
            if (team != null)
                title = team.getName();
        }
        actionBar.setTitle(title);

        // The right button has three cases: no action for areas, invite for a known team, and add
        // for everything else. An unknown team gets a blank button.
        if (group == 999999) {
            actionBar.getButtonRight().setText("");
            actionBar.getButtonRight().setOnClickListener(null);
        } else if (teamId != null) {
            TeamData team = MapDatabase.peekInstance().getTeam(teamId);
            if (team != null) {
                actionBar.getButtonRight().setText(getString(R.string.func_invite));
                actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        registerForContextMenu(v);
                        getActivity().openContextMenu(v);

                    }
                });
                TextView aboutView = getView().findViewById(R.id.about);
                // substring(2) drops the first two characters of the team id, so an id of length n
                // shows its last n-2 characters.
                aboutView.setText(String.format("%s: %s", getString(R.string.team_id), team.getId().substring(2)));
                aboutView.setVisibility(View.VISIBLE);
            } else {
                actionBar.getButtonRight().setText("");
                actionBar.getButtonRight().setOnClickListener(null);
            }
        } else {
            actionBar.getButtonRight().setText(actionBar.getContext().getString(R.string.menu_add));
            actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem(type, group);
                }
            });
            // Only the add case enables the bar and the button here.
            actionBar.setEnabled(true);
            actionBar.getButtonRight().setEnabled(true);
        }
        // The left button always pops this list off the accessory tabs.
        actionBar.getButtonLeft().setText("<" + actionBar.getContext().getString(R.string.title_objects));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
                mapViewActivity.getAccessoryTabs().popFragment();
            }
        });
    }


    /**
     * Row callbacks that the adapter sends to the fragment. onViewCreated installs the only
     * implementation.
     */
    public interface ItemActionListener {
        public void onShowOnMap(MapItem item, View view);

        public void onOpenDetails(MapItem item, View view);

        public void onOpenContextMenu(MapItem item, View view);
    }

    /**
     * Keeps only an array of object ids and loads each MapItem from the database by id and type
     * every time a row binds or is clicked.
     */
    private class NavigableAdapter extends RecyclerView.Adapter<NavigableAdapter.RowHolder> {
        MapDatabase.ObjectType type;
        /**
         * Replaced as a whole by onResume and by row deletion, each time followed by
         * notifyDataSetChanged.
         */
        private int[] itemIds;
        private ItemActionListener listener;
        /**
         * Keyed by each item's id string, so a row's swipe-open state follows its item when views
         * are recycled.
         */
        private final ViewBinderHelper viewBinder = new ViewBinderHelper();

        NavigableAdapter(int[] itemIds, MapDatabase.ObjectType type) {
            this.type = type;
            this.itemIds = itemIds;
        }

        /**
         * Returns null when no database is open. position must be a valid index into itemIds.
         */
        public MapItem getItem(int position) {
            MapDatabase db = MapDatabase.peekInstance();
            if (db == null) {
                return null;
            }

            return db.getObject(itemIds[position], type);
        }

        /**
         * The listeners read holder.position when clicked rather than capturing position, so a
         * recycled holder acts on its current row.
         */
        public void bindRow(RowHolder holder, int position) {
            holder.detailsButton.setFocusable(false);
            holder.position = position;
            holder.detailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenDetails(getItem(holder.position), v);
                }
            });
            holder.visibleCheckBox.setFocusable(false);
            holder.visibleCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapItem item = getItem(holder.position);
                    listener.onShowOnMap(item, v);
                    // The checkbox is set from the item after the toggle, so it shows the item's
                    // stored state.
                    holder.visibleCheckBox.setChecked(item.isVisible());
                }
            });

            MapItem item = getItem(position);

            holder.visibleCheckBox.setChecked(item.isVisible());
            holder.description.setText(item.getName());
            if (item instanceof TrackerItem) {
                // Trackers show their last-fix time; other items show their creation time.
                holder.timestamp.setText(item.getFieldText(R.string.key_last_fix));
            } else {
                holder.timestamp.setText(item.getFieldText(R.string.key_created));
            }

            holder.distance.setText(item.getFieldText(R.string.key_distance));
            holder.bearing.setText(item.getFieldText(R.string.key_bearing));
            viewBinder.bind(holder.swipeLayout, String.valueOf(itemIds[position]));
            if (teamId != null) {
                // Team lists lock the swipe, which keeps the delete button hidden.
                holder.swipeLayout.setLockDrag(true);
            } else {
                holder.swipeLayout.setLockDrag(false);
            }
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapDatabase db = MapDatabase.peekInstance();
                    final MapItem item = getItem(holder.position);


                    MapApp.getInstance().getSession().deleteItem(item);
                    // The fragment's type is named explicitly because the adapter has its own type
                    // field. The ids are reloaded after the delete, and the swipe is closed
                    // without animation.
                    itemIds = db.getObjectIds(NavigableListFragment.this.type, group);
                    notifyDataSetChanged();
                    holder.swipeLayout.close(false);
                }
            });
        }

        @Override
        public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View rowView = inflater.inflate(R.layout.row, parent, false);
            RowHolder holder = new RowHolder(rowView);

            View child = rowView.findViewById(R.id.layout_row);
            // The inner row carries its holder as a tag, so the click handler can find the current
            // position.
            child.setTag(holder);

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackerLog.info(LOG_TAG, "onclick");
                    RowHolder holder = (RowHolder) v.getTag();
                    if (holder == null) return;
                    MapItem item = getItem(holder.position);
                    if (listener != null) listener.onOpenContextMenu(item, v);

                }
            });

            return holder;
        }


        @Override
        public int getItemCount() {
            return itemIds.length;
        }

        /**
         * Removes any long-click listener before passing the holder to the default recycling.
         */
        public void recycleRow(RowHolder holder) {
            holder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder);

        }

        public void setItemListener(ItemActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull RowHolder holder, int position) {
            this.bindRow(holder, position);
        }


        @Override
        public void onViewRecycled(@NonNull RowHolder holder) {

            recycleRow(holder);
        }

        public class RowHolder extends RecyclerView.ViewHolder {
            SwipeRevealLayout swipeLayout;

            private TextView description;
            private TextView timestamp;
            private TextView distance;
            private TextView bearing;
            private Button deleteButton;
            private ImageButton detailsButton;
            private androidx.appcompat.widget.AppCompatCheckBox visibleCheckBox;
            /**
             * Updated on every bind and read by the click listeners.
             */
            private int position;

            RowHolder(View rowView) {
                super(rowView);
                description = rowView.findViewById(R.id.DESCRIPTION);
                timestamp = rowView.findViewById(R.id.TIMESTAMP);
                this.distance = rowView.findViewById(R.id.DISTANCE);
                this.bearing = rowView.findViewById(R.id.BEARING);
                this.detailsButton = rowView.findViewById(R.id.open_details);
                this.visibleCheckBox = rowView.findViewById(R.id.item_visible);
                this.deleteButton = rowView.findViewById(R.id.bt_delete);
                swipeLayout = rowView.findViewById(R.id.row_swipe_delete);
                // The constructor sets the drag lock once, and bindRow sets it again on every
                // bind.
                if (teamId != null) {
                    swipeLayout.setLockDrag(true);
                } else {
                    swipeLayout.setLockDrag(false);
                }
            }

        }
    }
}
