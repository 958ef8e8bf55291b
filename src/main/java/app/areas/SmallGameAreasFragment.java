/*
 * Lists downloadable map areas, lets the user search them, and imports a chosen one into the map.
 * Creating the view downloads an index JSON into appData and fills the adapter, and typing in the
 * search field filters the list by substring. Tapping a row starts the purchase flow for users
 * without Pro. With Pro it fetches that area's GPX file, replaces its <desc> with metadata from
 * appData, and passes it to GpxFileImporterService. The service answers through a local GPX_IMPORT
 * broadcast, which shows the result dialog. Only the index download sets appData, so an area can
 * be imported only after that download has succeeded.
 */
package app.areas;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.account.PurchaseManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbelor.gpx.GpxFileImporterService;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.util.AppData;
import com.evbelor.util.Cancellable;
import com.evbelor.util.CustomActionBar;
import com.evbelor.util.HttpImportTask;
import com.jorma.jahtikartta.R;

import java.util.ArrayList;
import java.util.List;

public class SmallGameAreasFragment extends androidx.fragment.app.Fragment implements Cancellable {

    private static final String TAG = "k";

    /**
     * Holds the latest download. Picking an area replaces the index task here, so onDetach cancels
     * only the newest one.
     */
    private HttpImportTask downloadTask;
    /**
     * Empty list the adapter shows until the index download hands it the real names.
     */
    List areas;
    private IntentFilter filter;
    /**
     * Null until the index download succeeds. importArea then edits and serializes this same
     * object on every import.
     */
    private AppData appData;
    AreaListAdapter areaAdapter;
    /**
     * Passes on only GPX_IMPORT intents. It is registered at the end of onViewCreated and
     * unregistered in onDestroyView.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().compareTo("GPX_IMPORT") == 0) {
                onImportFinished(intent);
            }
        }
    };

    public SmallGameAreasFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments.
     */
    public static SmallGameAreasFragment newInstance() {
        SmallGameAreasFragment fragment = new SmallGameAreasFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the file list, sets the area name's Finnish and Swedish values to the chosen name,
     * then writes the whole AppData as JSON. The content must contain "<desc>" before "</desc>".
     */
    private void importArea(String areaName, String content) {
        appData.setFiles(null);
        appData.setAreaName(new AppData.Name());
        appData.getAreaName().setFinnish(areaName);
        appData.getAreaName().setSwedish(areaName);
        String json = new com.google.gson.Gson().toJson(appData);
        // Replaces the content of the <desc> element with the area metadata
        int start = content.indexOf("<desc>");
        int end = content.indexOf("</desc>");
        // 6 is the length of "<desc>", so the cut falls just after the opening tag. In
        // "<desc>old</desc>", the text old is replaced by the JSON and both tags stay.
        String converted = content.substring(0, start + 6) + json + content.substring(end);
        TrackerLog.info(TAG, "converting done");
        GpxFileImporterService.startPendingImport(getContext(), areaName, converted);
    }

    /**
     * Pops this fragment off the accessory tabs of the hosting MapViewActivity, which it expects
     * as host, and always reports true.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates a new empty list on each create; the adapter built in onViewCreated wraps it.
        areas = new ArrayList();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_small_game_area, container, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver is kept, so a view created again (tab switch) registers it again.
        if (this.downloadReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.downloadReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels, with interruption allowed, whichever download is still referenced.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Builds the list, search field, adapter, index download, action bar and receiver in that
        // order. The receiver goes last, matching the unregister in onDestroyView.
        RecyclerView recyclerView = view.findViewById(R.id.rv_items);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        EditText searchField = view.findViewById(R.id.et_search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // areaAdapter is assigned further down, but this runs only on later edits, after
                // onViewCreated has finished.
                String text = searchField.getText().toString();
                areaAdapter.getFilter().filter(text);
            }
        });

        // Starts on the empty areas list; the index download swaps in the real items.
        areaAdapter = new AreaListAdapter(areas);
        areaAdapter.setListener(new OnAreaClickListener() {
            @Override
            public void onAreaSelected(String selectedItem) {
                // Without active Pro nothing is downloaded, and the purchase flow starts instead.
                if (!PurchaseManager.getInstance().hasActivePro()) {

                    PurchaseManager.getInstance().purchaseProFeature(getActivity());
                } else {


                    ((ProgressBar) getView().findViewById(R.id.progress_loader)).setVisibility(View.VISIBLE);

                    // Method first, then URL. The row's displayed name becomes the file name, so
                    // selecting North Lake fetches North Lake.gpx from the gpx folder.
                    String[] params = new String[]{
                            "GET",
                            "https://files.example/gpx/" + selectedItem + ".gpx"
                    };

                    FirebaseAnalytics.getInstance(getContext()).logEvent("download_small_game_area", null);

                    // Replaces the index task in downloadTask, so cancelling in onDetach now
                    // targets this download.
                    downloadTask = new HttpImportTask();
                    downloadTask.setListener(new HttpImportTask.ImportListener() {
                        @Override
                        public void onSuccess(String content) {
                            TrackerLog.info(TAG, "Download completed");
                            // The progress bar stays visible here; onImportFinished hides it when
                            // the service reports done.
                            importArea(selectedItem, content);
                        }

                        @Override
                        public void onError(String error) {
                            // The page may have been left (view destroyed) while the download ran.
                            if (getView() == null)
                                return;
                            ((ProgressBar) getView().findViewById(R.id.progress_loader)).setVisibility(View.INVISIBLE);
                            // Error dialog with only an OK button and no listener.
                            AppUtils.showDialog(
                                    getContext(),
                                    getString(R.string.alert_error),
                                    error,
                                    getString(android.R.string.ok),
                                    null,
                                    null
                            );
                        }
                    });
                    downloadTask.execute(params);
                }
            }
        });

        recyclerView.setAdapter(areaAdapter);

        // Index download: its JSON becomes appData and supplies the area names.
        downloadTask = new HttpImportTask();
        downloadTask.setListener(new HttpImportTask.ImportListener() {
            @Override
            public void onSuccess(String json) {
                // The page may have been left (view destroyed) while the download ran; a view
                // made again downloads the index anew.
                if (getView() == null)
                    return;
                ((ProgressBar) getView().findViewById(R.id.progress_loader)).setVisibility(View.INVISIBLE);
                appData = new com.google.gson.Gson().fromJson(json, AppData.class);
                // setItems changes only the full list. Filtering with an empty string makes
                // publishResults point the shown list at it and refresh; without that, the rows
                // would stay empty. Search text typed before this point is not applied until the
                // next edit.
                areaAdapter.setItems(appData.getFiles());
                areaAdapter.getFilter().filter("");
            }

            @Override
            public void onError(String error) {
                if (getView() == null)
                    return;
                ((ProgressBar) getView().findViewById(R.id.progress_loader)).setVisibility(View.INVISIBLE);
                AppUtils.showDialog(
                        getContext(),
                        getString(R.string.import_category),
                        error,
                        getString(android.R.string.ok),
                        null,
                        new AppUtils.DialogListener() {
                            @Override
                            public void onPositive() {

                            }

                            @Override
                            public void onNegative() {

                            }
                        }
                );
            }
        });


        String[] params = new String[]{
                "GET",
                "https://files.example/gpx/appdata.json"
        };
        // The listener is set before execute, so the result has a receiver.
        downloadTask.execute(params);
        setupActionBar();

        filter = new IntentFilter();
        filter.addAction("GPX_IMPORT");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(downloadReceiver, filter);
    }

    /**
     * Needs the view to exist. Clears the right button's text and handler, and makes the left
     * button pop back to the previous page.
     */
    public void setupActionBar() {
        CustomActionBar actionBar = getView().findViewById(R.id.navigable_action_bar);
        actionBar.setTitle(getString(R.string.title_activity_areas));

        actionBar.getButtonRight().setText("");
        actionBar.getButtonRight().setOnClickListener(null);

        actionBar.getButtonLeft().setText("<" + getString(R.string.title_objects));
        actionBar.getButtonLeft().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MapViewActivity) getActivity()).getAccessoryTabs().popFragment();
            }
        });
    }

    /**
     * Broadcasts without done set to true are ignored. For finished imports, the result extra
     * picks between the complete and failed messages, and the progress bar is hidden.
     */
    void onImportFinished(Intent resultIntent) {
        if (resultIntent.getBooleanExtra("done", false)) {
            ((ProgressBar) getView().findViewById(R.id.progress_loader)).setVisibility(View.INVISIBLE);
            boolean ok = resultIntent.getBooleanExtra("result", false);

            String message = ok ? getString(R.string.import_complete) : getString(R.string.import_failed);

            AppUtils.showDialog(
                    getContext(),
                    getString(R.string.import_category),
                    message,
                    getString(android.R.string.ok),
                    null,
                    new AppUtils.DialogListener() {

                        @Override
                        public void onPositive() {

                        }

                        @Override
                        public void onNegative() {

                        }
                    }
            );
        }
    }

    /**
     * Keeps two lists: items holds every name and filteredItems the rows shown. Both start as the
     * same list, and rows show plain strings from the index.
     */
    private class AreaListAdapter extends RecyclerView.Adapter implements Filterable {

        public class AreaViewHolder extends RecyclerView.ViewHolder {
            private TextView label;

            public AreaViewHolder(View view) {
                super(view);
                label = view.findViewById(android.R.id.text1);
            }
        }

        OnAreaClickListener listener;
        private List items;
        private List filteredItems;

        public AreaListAdapter(List items) {
            this.items = items;
            this.filteredItems = items;
        }

        public void bind(AreaViewHolder holder, int position) {
            holder.label.setText((CharSequence) filteredItems.get(position));
        }

        @NonNull
        @Override
        public AreaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);

            AreaViewHolder holder = new AreaViewHolder(v);
            // The holder is tagged on the row so the click handler can find it. The selected name
            // is read from the label, so it is the text as shown.
            v.setTag(holder);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AreaViewHolder holder = (AreaViewHolder) view.getTag();
                    if (holder == null) {
                        return;
                    }
                    if (listener != null) {
                        String areaName = holder.label.getText().toString();
                        listener.onAreaSelected(areaName);
                    }
                }
            });

            return holder;
        }

        @Override
        public Filter getFilter() {
            // Returns a new Filter on each call. Android's Filter runs performFiltering off the UI
            // thread and publishResults on it.
            return new Filter() {

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    // Case-insensitive substring match: "la" keeps "North Lake". An empty
                    // constraint returns the full items list itself rather than a new list.
                    String compare = constraint.toString().toLowerCase();
                    // This runs on a worker thread: filteredItems, read by the list, changes only
                    // in publishResults.
                    List filtered;
                    if (compare.isEmpty()) {
                        filtered = items;
                    } else {
                        List result = new ArrayList<>();
                        for (String item : (List<String>) items) {

                            if (item.toLowerCase().contains(compare)) {
                                result.add(item);
                            }
                        }
                        filtered = result;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filtered;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    filteredItems = (ArrayList) results.values;
                    // Refreshes every row, since the filtered list can change anywhere.
                    areaAdapter.notifyDataSetChanged();
                }
            };
        }

        @Override
        public int getItemCount() {
            // Counts the shown rows, not all items.
            return filteredItems.size();
        }

        public void setListener(OnAreaClickListener listener) {
            this.listener = listener;
        }

        /**
         * Does not touch filteredItems or notify. A filter call must follow for the rows to
         * change.
         */
        public void setItems(List items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bind((AreaViewHolder) holder, position);
        }
    }

    /**
     * Receives the displayed name of a tapped row.
     */
    public interface OnAreaClickListener {
        void onAreaSelected(String item);
    }
}
