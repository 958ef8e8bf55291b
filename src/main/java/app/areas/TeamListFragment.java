/*
 * Lists the teams held in the local map database in a RecyclerView and changes them through
 * SharingManager. loadTeams reloads the list from MapDatabase and refreshes the adapter. Both
 * create and delete end with a reload, and the adapter reads the shared teams list when binding a
 * row and again when a row is clicked. Row clicks push TeamFragment onto the activity's accessory
 * tabs. The checkbox stores the team's hidden flag and shows or hides its member trackers. Delete
 * asks for confirmation first.
 */
package app.areas;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.MessageListener;
import com.evbelor.locationSharing.SharingManager;
import com.evbelor.locationSharing.TeamData;
import com.evbelor.main.MapApp;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The teams stored on this device, reached from the "Teams" row of the object list. Add creates a
 * team; a row opens it in TeamFragment (argument "teamId"); the checkbox shows or hides the team's
 * members on the map; swipe, then Delete removes the team from this device and leaves it (its
 * creator deletes it for every member). Cancelling pops this fragment.
 */
public class TeamListFragment extends Fragment implements Cancellable {

    /**
     * Raw list of TeamData that each loadTeams replaces as a whole; the adapter indexes it by row
     * position.
     */
    private List teams = new ArrayList();
    private TeamAdapter adapter;

    /**
     * An empty argument bundle is attached, so getArguments() returns a bundle rather than null
     * for this fragment.
     */
    public static Fragment newInstance() {
        Fragment fragment = new TeamListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Pops this fragment from the accessory tabs and returns true, meaning the cancel was handled
     * here; the left action bar button calls it too.
     */
    @Override
    public boolean isCancelled() {
        ((MapViewActivity) getActivity()).getAccessoryTabs().popFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_team_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter must be set before loadTeams, which calls notifyDataSetChanged on it.
        recyclerView.setAdapter(adapter = new TeamAdapter());
        loadTeams();

        CustomActionBar actionBar = view.findViewById(R.id.navigable_action_bar);
        actionBar.setTitle(getString(R.string.teams));
        actionBar.getButtonRight().setText(getString(R.string.menu_add));
        actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreateDialog();
            }
        });
        // The left button acts as Back, labelled with a leading < and the objects title.
        actionBar.getButtonLeft().setText("<" + getString(R.string.title_objects));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancelled();
            }
        });
    }

    void loadTeams() {
        // peekInstance can give null; the list is then shown empty instead of failing.
        MapDatabase db = MapDatabase.peekInstance();
        teams = db == null ? new ArrayList() : db.getTeams();
        adapter.notifyDataSetChanged();
    }

    void showCreateDialog() {
        final EditText input = new EditText(getContext());
        input.setHint(R.string.team_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.menu_add));
        builder.setView(input);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed, so a blank name closes the dialog without creating
                // anything.
                String name = input.getText().toString().trim();
                if (name.isEmpty())
                    return;
                // The team is stored locally at once; a failed remote write is reported.
                SharingManager.getInstance().createTeam(name, new MessageListener() {
                    @Override
                    public void onMessage(String message) {
                    }

                    @Override
                    public void onError(String errorMessage) {
                        AppUtils.showDialog(getActivity(), getString(R.string.alert_error), errorMessage, getString(android.R.string.ok), null, null);
                    }
                });
                // The reload runs as soon as createTeam returns, not when the listener fires, so
                // the new row comes from the local write.
                loadTeams();
            }
        });
        builder.show();
    }

    void openTeam(TeamData team) {
        // The team is passed to TeamFragment only as its id, under the key teamId.
        Bundle args = new Bundle();
        args.putString("teamId", team.getId());
        ((MapViewActivity) getActivity()).getAccessoryTabs().pushFragment(TeamFragment.newInstance(args));
    }

    void setTeamVisible(TeamData team, boolean visible) {
        MapDatabase db = MapDatabase.peekInstance();
        // The hidden flag is stored inverted: visible true writes hidden false.
        db.setTeamHidden(team.getId(), !visible);
        // The members are the trackers that findTrackersByPrefix returns for the team id; each is
        // shown or hidden to match the checkbox.
        for (Object member : db.findTrackersByPrefix(team.getId())) {
            if (visible)
                ((TrackerItem) member).show();
            else
                ((TrackerItem) member).hide();
        }
    }

    void deleteTeam(TeamData team) {
        SharingManager sharing = SharingManager.getInstance();
        // The creator removes the whole team; deleteTeam removes this device's membership, the
        // local team and its members, and ends the subscription.
        if (MapApp.getInstance().getSession().getUniqueId().equals(team.getCreator()))
            sharing.removeTeam(team.getId());
        sharing.deleteTeam(team.getId());
        // Reloads so that the deleted row disappears.
        loadTeams();
    }

    private class TeamAdapter extends RecyclerView.Adapter<TeamAdapter.TeamHolder> {

        class TeamHolder extends RecyclerView.ViewHolder {
            TextView name, id;
            ImageButton openDetails;
            AppCompatCheckBox visible;
            Button delete;
            SwipeRevealLayout swipeLayout;

            TeamHolder(View view) {
                super(view);
                name = view.findViewById(R.id.DESCRIPTION);
                id = view.findViewById(R.id.TIMESTAMP);
                openDetails = view.findViewById(R.id.open_details);
                visible = view.findViewById(R.id.item_visible);
                delete = view.findViewById(R.id.bt_delete);
                swipeLayout = view.findViewById(R.id.row_swipe_delete);
            }
        }

        @Override
        public TeamHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TeamHolder holder = new TeamHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row, parent, false));
            // Listeners are attached once per holder here, not on each bind. They look up the row
            // with getAdapterPosition at click time, so a recycled row acts on the team it shows
            // now.
            View.OnClickListener open = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTeam((TeamData) teams.get(holder.getAdapterPosition()));
                }
            };
            // Both the whole row and the details button open the team.
            holder.itemView.findViewById(R.id.layout_row).setOnClickListener(open);
            holder.openDetails.setOnClickListener(open);
            holder.visible.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isChecked is read after the click has toggled the box, so it gives the new
                    // state.
                    setTeamVisible((TeamData) teams.get(holder.getAdapterPosition()), holder.visible.isChecked());
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The team is fetched before the dialog opens, so OK deletes the team that was
                    // on this row even if the list reloads in the meantime.
                    final TeamData team = (TeamData) teams.get(holder.getAdapterPosition());
                    // The swiped row is closed without animation before the confirmation appears.
                    holder.swipeLayout.close(false);
                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(getString(R.string.menu_delete));
                    builder.setMessage(team.getName());
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteTeam(team);
                        }
                    });
                    // Cancel has no handler: the dialog just closes and nothing is deleted.
                    builder.setNegativeButton(getString(android.R.string.cancel), null);
                    builder.show();
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TeamHolder holder, int position) {
            TeamData team = (TeamData) teams.get(position);
            holder.name.setText(team.getName());
            // Shows the id without its first two characters, after the localized team id label and
            // a colon.
            holder.id.setText(String.format("%s: %s", getString(R.string.team_id), team.getId().substring(2)));
            // The checkbox shows visibility, which is the inverse of the stored hidden flag.
            holder.visible.setChecked(!team.getHidden());
        }

        @Override
        public int getItemCount() {
            return teams.size();
        }
    }
}
