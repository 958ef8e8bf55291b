/*
 * Shows one team's members from the local database and lets the user rename the team, share an
 * invite link and act on members. onCreate reads the team id from the arguments and uses it to
 * load members by prefix; onViewCreated uses it to load the team itself. Tapping a row stores the
 * member in selectedMember and opens a context menu whose two items centre the map on that member
 * or navigate to it. Row buttons open the member's details, toggle its visibility, or remove it
 * from the team after confirmation. The adapter edits the same members list the fragment loaded.
 */
package app.areas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.evbelor.util.HttpImportTask;
import com.jorma.jahtikartta.R;

import java.util.List;

public class TeamFragment extends androidx.fragment.app.Fragment implements Cancellable {

    private static final String TAG = "n";

    private HttpImportTask downloadTask;
    /**
     * Loaded once in onCreate. The adapter shares this list and removes from it in place.
     */
    private List members;
    private MemberAdapter memberAdapter;
    /**
     * Stays null if the arguments have no teamId.
     */
    private String teamId;
    private TeamData team;
    /**
     * Set by a row tap just before the context menu opens, and read when a menu item is chosen.
     */
    private TrackerItem selectedMember;

    public TeamFragment() {
        // Required empty public constructor
    }

    /**
     * Expects a teamId string in args, which onCreate reads.
     */
    public static TeamFragment newInstance(Bundle args) {
        TeamFragment fragment = new TeamFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void shareInviteLink() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.team_link));
        // The invite text is itself a format string that takes the team name
        String format = "%s https://files.example/%s";
        String link = String.format(format, getString(R.string.open_link_to_join_to_team), team.getId());

        String text = String.format(link, team.getName());
        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivityForResult(sharingIntent, 2001);
    }

    /**
     * Pops this page off MapViewActivity's accessory tabs and always reports true.
     */
    @Override
    public boolean isCancelled() {
        MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
        mapViewActivity.getAccessoryTabs().popFragment();
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Item 1001 (show) centres the map on the member, and 1002 (navigate) starts navigation to it.
     * Other ids are reported as handled without any action. Both items need a known location, else
     * an error dialog appears. Both first mark the member visible and reload it in the session.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != 1001) {
            if (itemId != 1002) {
                return true;
            }
            if (selectedMember.getLocation() == null) {
                AppUtils.showDialog(
                        getActivity(),
                        getString(R.string.alert_error),
                        getString(R.string.tracker_position_unknown),
                        getString(android.R.string.ok),
                        null, null
                );
                return true;
            }

            selectedMember.setVisible(true);
            MapApp.getInstance().getSession().reloadItem(selectedMember);
            MapApp.getInstance().navigateTo(selectedMember);

            return true;
        }

        if (selectedMember.getLocation() == null) {
            AppUtils.showDialog(
                    getActivity(),
                    getString(R.string.alert_error),
                    getString(R.string.tracker_position_unknown),
                    getString(android.R.string.ok),
                    null, null
            );
            return true;
        }

        selectedMember.setVisible(true);
        MapApp.getInstance().getSession().reloadItem(selectedMember);
        MapApp.getInstance().centerTo(selectedMember.getLocation());

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, which newInstance ensures. Without the key, teamId stays
        // null and is passed on as is.
        if (getArguments().containsKey("teamId")) {
            teamId = getArguments().getString("teamId");
        }

        // Members are the trackers the database finds with teamId as prefix.
        members = MapDatabase.peekInstance().findTrackersByPrefix(teamId);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // These ids match the cases in onContextItemSelected.
        menu.add(0, 1001, 0, getString(R.string.menu_show));
        menu.add(0, 1002, 0, getString(R.string.menu_navigate));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_team, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Read on each view creation; teamId must name a stored team.
        team = MapDatabase.peekInstance().getTeam(teamId);

        TextView teamIdView = view.findViewById(R.id.tv_team_id);
        // Shows the id without its first two characters; the invite link uses the full id.
        teamIdView.setText(team.getId().substring(2));

        final EditText teamNameField = view.findViewById(R.id.team_name);
        teamNameField.setText(team.getName());

        // Saves the name when the field loses focus, first to the database and then to the sharing
        // manager. An empty field is ignored, leaving the old name stored.
        teamNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    String newName = teamNameField.getText().toString();
                    if (newName.length() == 0) return;
                    TrackerLog.info(TAG, "updating name " + teamNameField.getText().toString());
                    team.setName(teamNameField.getText().toString());
                    MapDatabase.peekInstance().putTeam(team.getId(), team, true);
                    SharingManager.getInstance().updateTeamName(team);
                }
            }
        });

        // Wraps the members list loaded in onCreate.
        memberAdapter = new MemberAdapter(members);
        memberAdapter.setListener(new OnMemberActionListener() {

            // Despite its name, this runs on a plain click on the row (see onCreateViewHolder). It
            // registers the root view for a context menu and opens it, so onCreateContextMenu adds
            // the two items. selectedMember must be set first because the menu handler reads it.
            @Override
            public void onMemberLongPressed(TrackerItem item) {
                TrackerLog.info(TAG, "Clicked " + item.getName());

                selectedMember = item;
                registerForContextMenu(view);
                getActivity().openContextMenu(view);
            }

            @Override
            public void onMemberSelected(TrackerItem member) {
                openMemberDetails(member);
            }
        });

        recyclerView.setAdapter(memberAdapter);

        setupActionBar();
    }

    /**
     * Pushes the detail page with the member's type ordinal, its level as group and its index as
     * id.
     */
    void openMemberDetails(TrackerItem item) {
        MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
        Bundle args = new Bundle();
        args.putInt("type", item.getType().ordinal());
        args.putInt("group", item.getLevel());
        args.putInt("id", item.getIndex());
        mapViewActivity.getAccessoryTabs().pushFragment(NavigablePageFragment.newInstance(args));
    }

    /**
     * Needs the view and team set. The title is the team name at this moment, and the right button
     * shares the invite link.
     */
    public void setupActionBar() {
        CustomActionBar actionBar = getView().findViewById(R.id.navigable_action_bar);
        actionBar.setTitle(team.getName());

        actionBar.getButtonRight().setText(getString(R.string.func_invite));
        actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                shareInviteLink();
            }
        });


        actionBar.getButtonLeft().setText("<" + getString(R.string.title_objects));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapViewActivity) getActivity()).getAccessoryTabs().popFragment();
            }
        });
    }


    public interface OnMemberActionListener {
        void onMemberLongPressed(TrackerItem item);

        void onMemberSelected(TrackerItem item);
    }

    /**
     * Binds TrackerItem rows over the shared members list.
     */
    private class MemberAdapter extends RecyclerView.Adapter {

        public class MemberViewHolder extends RecyclerView.ViewHolder {
            private TextView description;
            private ImageButton openDetailsButton;
            private AppCompatCheckBox visibleCheckBox;
            private Button deleteButton;
            private SwipeRevealLayout swipeLayout;

            public MemberViewHolder(View view) {
                super(view);

                description = view.findViewById(R.id.DESCRIPTION);
                openDetailsButton = view.findViewById(R.id.open_details);
                visibleCheckBox = view.findViewById(R.id.item_visible);
                deleteButton = view.findViewById(R.id.bt_delete);
                swipeLayout = view.findViewById(R.id.row_swipe_delete);
            }
        }

        private List members;
        OnMemberActionListener listener;

        public MemberAdapter(List members) {
            this.members = members;
        }

        /**
         * Handlers are set on every bind and look up the row through getAdapterPosition when
         * clicked. They therefore act on the row's current place after removals, not on the bound
         * position.
         */
        public void bindItem(final MemberViewHolder holder, int position) {

            holder.openDetailsButton.setFocusable(false);
            holder.description.setText(((TrackerItem) this.members.get(position)).getName());

            holder.openDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (listener != null) {

                        int position = holder.getAdapterPosition();
                        listener.onMemberSelected((TrackerItem) members.get(position));
                    }
                }
            });

            holder.visibleCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        final int position = holder.getAdapterPosition();
                        final TrackerItem item = (TrackerItem) members.get(position);
                        // Flips the item's own visibility instead of reading the checkbox, sets
                        // the box to match, then shows or hides the item. Does nothing without a
                        // listener.
                        Boolean newValue = !item.isVisible();
                        holder.visibleCheckBox.setChecked(newValue);
                        if (newValue) {
                            item.show();
                        } else {
                            item.hide();
                        }
                    }
                }
            });

            // The box state comes from the item at bind time.
            holder.visibleCheckBox.setChecked(((TrackerItem) this.members.get(position)).isVisible());
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is taken when delete is tapped. Confirming removes that index
                    // from the shared list, tells the sharing manager, refreshes all rows and
                    // closes the swipe row. The dialog has only an OK button, so dismissing it
                    // changes nothing.
                    final int position = holder.getAdapterPosition();
                    TrackerItem item = (TrackerItem) members.get(position);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(view.getContext());
                    alertDialogBuilder.setTitle(view.getContext().getString(R.string.func_remove));
                    alertDialogBuilder.setMessage(view.getContext().getString(R.string.remove_from_team));
                    alertDialogBuilder.setPositiveButton(view.getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int unused) {

                            TrackerItem item = (TrackerItem) members.get(position);
                            members.remove(position);
                            SharingManager.getInstance().removeTrackerFromTeam(team.getId(), item);
                            memberAdapter.notifyDataSetChanged();
                            holder.swipeLayout.close(false);
                        }
                    });
                    alertDialogBuilder.show();
                }
            });


        }

        @Override
        public MemberViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            View v = LayoutInflater.from(group.getContext())
                    .inflate(R.layout.row, group, false);

            final MemberViewHolder holder = new MemberViewHolder(v);

            // Clicks on the inner row layout go to onMemberLongPressed, which opens the context
            // menu.
            View layout = v.findViewById(R.id.layout_row);
            layout.setTag(holder);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        int position = holder.getAdapterPosition();
                        listener.onMemberLongPressed((TrackerItem) members.get(position));
                    }
                }
            });

            v.setTag(holder);


            return holder;
        }

        public void setListener(OnMemberActionListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            // Follows the shared list, so removals show after the refresh.
            return this.members.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((MemberViewHolder) holder, position);
        }
    }
}
