/*
 * Shows the detail view of one map item on an accessory-tab page, chosen by the "type" ordinal and
 * "id" arguments. An id of 0 for a tracker or marker builds a new item instead of loading one. The
 * item is resolved once, its view is placed in detailContainer, and onDestroy saves it, so leaving
 * the page stores any edits. The action bar offers Back and, for a new tracker, Connect.
 */
package app.areas;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerModel;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.jorma.jahtikartta.R;

import java.util.Date;
import java.util.UUID;

public class NavigablePageFragment extends Fragment implements Cancellable {
    MapItem item;
    String title;

    public static NavigablePageFragment newInstance(Bundle arguments) {
        NavigablePageFragment f = new NavigablePageFragment();
        // The retained instance keeps the item field when the view is rebuilt, so onCreateView
        // reuses it instead of reloading it.
        f.setRetainInstance(true);
        f.setArguments(arguments);
        return f;
    }

    @Override
    public boolean isCancelled() {
        MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
        mapViewActivity.getAccessoryTabs().popFragment();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigable_page, container, false);
        MapDatabase db = MapDatabase.peekInstance();
        // Only the first view creation chooses the item. A new tracker gets a random device code
        // and the current date; other cases are loaded from the database.
        if (item == null) {
            if (getItemId() == 0 && getItemType() == MapDatabase.ObjectType.GpsTracker) {

                MapItem tracker = new TrackerItem("", "", true, TrackerModel.ICAR_IK122.toString(), "");
                ((TrackerItem) tracker).setDeviceCode(UUID.randomUUID().toString());
                tracker.setDate(new Date());
                item = tracker;
            } else if (getItemId() == 0 && getItemType() == MapDatabase.ObjectType.Marker) {

                MapItem marker = new Waypoint("", null);
                marker.setDate(new Date());
                item = marker;
            } else {

                item = db.getObject(getItemId(), getItemType());
            }
        }
        View detailView = item.createView(inflater, getContext(), null);
        // The detail view gets id 1000 and is put first in the container, filling it in both
        // directions.
        detailView.setId(1000);
        ViewGroup parentView = view.findViewById(R.id.detailContainer);
        parentView.addView(detailView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }


    @Override
    public void onDestroy() {
        // Saving here means an item is written when the page is popped, which the list's onResume
        // depends on.
        item.save();
        super.onDestroy();
    }

    @Override
    public void onStop() {


        super.onStop();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CustomActionBar actionBar = view.findViewById(R.id.navigable_action_bar);

        setupActionBar(actionBar);
    }

    public int getItemId() {
        // 0 when absent; this is the value that marks a new item.
        return getArguments().getInt("id", 0);
    }

    public MapDatabase.ObjectType getItemType() {
        // When "type" is absent, the first ObjectType constant is used.
        return MapDatabase.ObjectType.values()[getArguments().getInt("type", 0)];
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The view helper's list is refreshed only when the page becomes visible and an item and
        // helper exist.
        if (isVisibleToUser && item != null && item.getViewHelper() != null) {
            item.getViewHelper().refreshList();
        }

    }

    public void setupActionBar(CustomActionBar actionBar) {
        // New items are titled "add"; existing ones show the item's name.
        if (getItemId() == 0) {
            title = getString(R.string.menu_add);
        } else {
            title = item.getName();
        }
        actionBar.setTitle(title);
        actionBar.getButtonLeft().setText("<" + getString(R.string.back));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapViewActivity mapViewActivity = (MapViewActivity) getActivity();
                mapViewActivity.getAccessoryTabs().popFragment();
            }
        });
        if (getItemType() == MapDatabase.ObjectType.GpsTracker && getItemId() == 0) {
            actionBar.getButtonRight().setText(getString(R.string.connect));
            actionBar.getButtonRight().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-null connection error is shown in a dialog, and the page stays open
                    // without connecting.
                    String error = ((TrackerItem) item).getConnectionError();
                    if (error != null) {
                        AppUtils.showDialog(getContext(), getContext().getString(R.string.alert_error), error, getContext().getString(android.R.string.ok), null, null);
                        return;
                    }
                    // The page is popped before connecting, and its view, taken before the pop
                    // destroys it, is then handed to startConnect.
                    View view = getView();
                    isCancelled();
                    ((TrackerItem) item).startConnect(view);
                }
            });
        } else {
            actionBar.getButtonRight().setText("");
            actionBar.getButtonRight().setOnClickListener(null);
        }
    }


}
