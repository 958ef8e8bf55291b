/*
 * Searches for places by name and lists the results, either through the app's own name search or
 * through Places SDK autocomplete, chosen by a radio button. Pressing Enter in the name field
 * starts a search. Both search paths end in a local "QUERY_DONE" broadcast, and its receiver, on
 * the main thread, copies searchResults into places and refreshes the list. places is the list
 * held in session settings, shared by reference with PlaceAdapter, so sorting or refilling it
 * changes the rows shown. Tapping a row opens a context menu that saves the place as a waypoint
 * and centers the map, fetching coordinates by place ID first when a row has no point.
 */
package app.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.main.MapApp;
import com.evbelor.db.MapDatabase;
import com.evbelor.util.Bearings;
import com.evbelor.util.Cancellable;
import com.evbelor.util.RequestParams;
import com.jorma.jahtikartta.R;

import app.areas.Waypoint;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FindPlaceFragment extends Fragment implements Cancellable {
    private final static String TAG = "i";

    /**
     * Selects the key and direction PlaceComparator uses; the two header click handlers toggle
     * between the two values of each pair.
     */
    public enum SortOrder { NAME_DESC, NAME_ASC, DISTANCE_DESC, DISTANCE_ASC }

    /**
     * Set when a search finishes, by the autocomplete callback on the main thread or by the
     * name-search worker thread, and read by the QUERY_DONE receiver; null means there is no list
     * to copy.
     */
    List searchResults = null;
    private ListView placeList;
    /**
     * Same list object the adapter holds and the context menu indexes by row position, so its
     * order must match the rows shown.
     */
    List places;
    IntentFilter searchFilter;
    /**
     * Reference point for row distances, bearings and distance sorting; it may stay null.
     */
    GeoPoint userLocation;
    private BroadcastReceiver resultReceiver = null;
    PlacesClient placesClient;
    PlaceAdapter adapter;
    PlaceComparator comparator;

    /**
     * Handles a fetched place for the Show action: builds a visible waypoint from its name and
     * coordinates, saves it and centers the map there. Only NAME and LAT_LNG are read, both among
     * the fields requested in fetchPlaceAndAdd.
     */
    private static void onPlaceFetched(FetchPlaceResponse response) {
        Place place = response.getPlace();
        TrackerLog.verbose(TAG, "Place found: " + place.getName());
        GeoPoint point = new GeoPoint(place.getLatLng().latitude, place.getLatLng().longitude);
        Waypoint markerOverlayItem = new Waypoint(place.getName(), point);
        markerOverlayItem.setVisible(true);
        MapDatabase.peekInstance().saveMarker(markerOverlayItem, 0);
        MapApp.getInstance().centerTo(point);
    }

    /**
     * Only an ApiException is logged; any other failure is dropped and the user sees no change.
     */
    private static void onPlaceFetchFailed(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            TrackerLog.debug(TAG, "Place not found: " + e.getMessage());
            apiException.getStatusCode();
        }
    }

    /**
     * Same steps as onPlaceFetched, then starts navigation to the saved waypoint; used by the
     * Navigate-to action.
     */
    private static void onPlaceFetchedAndShow(FetchPlaceResponse response) {
        Place place = response.getPlace();
        TrackerLog.verbose(TAG, "Place found: " + place.getName());
        GeoPoint point = new GeoPoint(place.getLatLng().latitude, place.getLatLng().longitude);
        Waypoint markerOverlayItem = new Waypoint(place.getName(), point);
        markerOverlayItem.setVisible(true);
        MapDatabase.peekInstance().saveMarker(markerOverlayItem, 0);
        MapApp.getInstance().centerTo(point);
        MapApp.getInstance().navigateTo(markerOverlayItem);
    }

    /**
     * Logs ApiException failures of fetchPlaceAndShow and ignores any other exception.
     */
    private static void onPlaceFetchAndShowFailed(Exception e) {
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            TrackerLog.debug(TAG, "Place not found: " + e.getMessage());
            apiException.getStatusCode();
        }
    }

    public static Fragment newInstance() {
        return new FindPlaceFragment();
    }

    /**
     * Success path of requestAutocomplete. Each prediction becomes a row whose name is its primary
     * and secondary text joined by ", ", e.g. "Main Street 5" and "Springfield" give "Main Street
     * 5, Springfield". Its value is the place ID, which fetchPlaceAndAdd or fetchPlaceAndShow
     * later pass to FetchPlaceRequest. A null style makes getPrimaryText and getSecondaryText
     * return unstyled text.
     */
    private void onPredictionsReceived(List result, FindAutocompletePredictionsResponse response) {
        for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
            TrackerLog.verbose(TAG, prediction.getPlaceId());
            String description = prediction.getPrimaryText(null).toString() + ", " + prediction.getSecondaryText(null).toString();
            TrackerLog.verbose(TAG, description);
            result.add(new RequestParams(description, prediction.getPlaceId()));
        }
        Intent i = new Intent();
        i.setAction("QUERY_DONE");
        // searchResults must be set before the broadcast so the receiver finds the new list;
        // LocalBroadcastManager delivers the intent to the receiver afterwards on the main thread.
        searchResults = result;
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
    }

    /**
     * Failures log the status code and send "QUERY_DONE" with no results, so the field returns.
     */
    private void onAutocompleteFailed(Exception exception)
    {
        if (exception instanceof ApiException) {
            ApiException apiException = (ApiException) exception;
            TrackerLog.debug(TAG, "Place not found: " + apiException.getStatusCode());
        }
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("QUERY_DONE"));
    }

    /**
     * Toggles the name order: NAME_DESC becomes NAME_ASC, and any other order, including the
     * initial NAME_ASC or a distance order, becomes NAME_DESC. The list is sorted in place, then
     * the adapter is told to redraw.
     */
    public void onDescriptionSortClicked(View view) {
        if (comparator.getSortOrder() == SortOrder.NAME_DESC) {
            comparator.setSortOrder(SortOrder.NAME_ASC);
        }
        else {
            comparator.setSortOrder(SortOrder.NAME_DESC);
        }
        Collections.sort(places, comparator);
        ((PlaceAdapter) placeList.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * Toggles the distance order the same way: DISTANCE_DESC becomes DISTANCE_ASC, and anything
     * else becomes DISTANCE_DESC.
     */
    public void onDistanceSortClicked(View view) {
        if (comparator.getSortOrder() == SortOrder.DISTANCE_DESC) {
            comparator.setSortOrder(SortOrder.DISTANCE_ASC);
        }
        else {
            comparator.setSortOrder(SortOrder.DISTANCE_DESC);
        }
        Collections.sort(places, comparator);
        ((PlaceAdapter) placeList.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * Looks up a place by ID and, once the asynchronous Task succeeds, saves it and centers on it
     * through onPlaceFetched.
     */
    void fetchPlaceAndAdd(String value)
    {
        // Specify the fields to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(value, placeFields);

        // placesClient is created in onCreate, so this must not run before that.
        placesClient.fetchPlace(request)
                .addOnSuccessListener(
                        (response) -> {
                            onPlaceFetched(response);
                        })
                .addOnFailureListener(
                        (exception) -> {
                            onPlaceFetchFailed(exception);
                        });
    }

    /**
     * Variant of fetchPlaceAndAdd whose success path also starts navigation to the place.
     */
    void fetchPlaceAndShow(String value)
    {
        // Specify the fields to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

        // Construct a request object, passing the place ID and fields array.
        FetchPlaceRequest request = FetchPlaceRequest.newInstance(value, placeFields);

        placesClient.fetchPlace(request)
                .addOnSuccessListener(
                        (response) -> {
                            onPlaceFetchedAndShow(response);
                        })
                .addOnFailureListener(
                        (exception) -> {
                            onPlaceFetchAndShowFailed(exception);
                        });
    }

    /**
     * Runs on each resume. Without the "location_db" entitlement the name field is disabled and
     * the purchase flow starts again. Once the entitlement is present, the next resume enables the
     * field. With no view there is no field to update, so it returns early.
     */
    public void updateNameFieldState() {
        if (getView() == null) {
            return;
        }
        EditText editText = getView().findViewById(R.id.editName);

        if (!PurchaseManager.getInstance().hasEntitlement("location_db")) {
            editText.setEnabled(false);
            PurchaseManager.getInstance().purchaseProFeature(getActivity());
        }

        else {
            editText.setEnabled(true);
        }
    }

    /**
     * Switches the host activity to tab 0 and always reports true; the host must be a
     * MapViewActivity or the cast throws.
     */
    @Override
    public boolean isCancelled() {
        ((MapViewActivity)getActivity()).selectTab(0);
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the tapped row index, which is valid for places because the adapter
        // shows that same list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            // Show: a row with a known point is saved and centered at once; a row without one is
            // first fetched by its place ID, and onPlaceFetched does the same steps.
            case R.id.item_show: {
                RequestParams place = (RequestParams) places.get(info.position);
                if (place.getPoint() != null) {
                    Waypoint markerOverlayItem = new Waypoint(place.getName(), place.getPoint());
                    markerOverlayItem.setVisible(true);
                    MapDatabase.peekInstance().saveMarker(markerOverlayItem, 0);
                    MapApp.getInstance().centerTo(place.getPoint());
                }
                else {
                    fetchPlaceAndAdd(place.getValue());
                }
                return true;
            }
            // Navigate to: like Show, but it also adds a map marker and starts navigation; without
            // a point, the fetch path navigates once the lookup returns.
            case R.id.item_navigate_to: {
                RequestParams result = (RequestParams) places.get(info.position);
                if (result.getPoint() != null) {
                    MapApp.getInstance().addMarker(result.getName(), result.getPoint());
                    Waypoint markerOverlayItem = new Waypoint(result.getName(), result.getPoint());
                    MapDatabase.peekInstance().saveMarker(markerOverlayItem, 0);
                    markerOverlayItem.setVisible(true);
                    MapApp.getInstance().navigateTo(markerOverlayItem);
                    MapApp.getInstance().centerTo(result.getPoint());
                }
                else {
                    fetchPlaceAndShow(result.getValue());
                }
                return true;
            }
            default: {
                // Any other menu item falls through to the default handling.
                return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Reads the Places API key from the app's manifest meta-data, sets up the shared list, the
     * adapter and the comparator, then creates the PlacesClient used by every search and fetch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String apiKey = "";
        try {
            Context ctx = MapApp.getInstance().getApplicationContext();
            // If the application has no meta-data, metaData is null and getString throws; the
            // catch logs this and setup goes on with the initial apiKey.
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            apiKey = bundle.getString("com.google.android.geo.API_KEY");
        }
        catch (Exception e)
        {
            TrackerLog.debug(TAG, "Error getting value: " + e.getMessage());
        }

        // The list is taken from session settings rather than created here, and the adapter wraps
        // that same object.
        places = MapApp.getInstance().getSession().getSettings().pendingItems;
        adapter = new PlaceAdapter(this.getActivity(), places);
        MapApp.getInstance().getSession().getSettings();
        comparator = new PlaceComparator();
        // The initial order is NAME_ASC, so the first click on the name header switches to
        // NAME_DESC.
        comparator.setSortOrder(SortOrder.NAME_ASC);

        super.onCreate(savedInstanceState);
        // Initialize the SDK
        Places.initialize(getActivity(), apiKey);

        // Create a new PlacesClient instance
        placesClient = Places.createClient(getActivity());

    }

    /**
     * Builds the menu shown by a long press on a row, or by a tap through showContextMenuForChild;
     * its item IDs are handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = this.getActivity().getMenuInflater();
        inflater.inflate(R.menu.activity_find_place, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_find_place, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Saves the field text into session settings so onViewCreated can restore it, and unregisters
     * the receiver. Setting the receiver to null lets the next onViewCreated register a new one
     * bound to the new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EditText editText = getView().findViewById(R.id.editName);
        MapApp.getInstance().getSession().getSettings().searchQuery = editText.getText().toString();
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(resultReceiver);
        }
        resultReceiver = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rechecks the entitlement on every resume so a purchase made in the meantime takes effect.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.updateNameFieldState();
    }

    /**
     * The receiver is registered whatever is owned, since the entitlement may arrive later;
     * without "location_db" the name field stays disabled (updateNameFieldState), so no search
     * starts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only QUERY_DONE is listened for; both search paths and the autocomplete failure path
        // send it.
        searchFilter = new IntentFilter();
        searchFilter.addAction("QUERY_DONE");

        // The null check keeps a single receiver registered; onDestroyView unregisters it and
        // resets the field.
        if (resultReceiver == null) {
            resultReceiver = new BroadcastReceiver() {

                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // compareTo returning 0 means an exact match on the action string.
                    if (action.compareTo("QUERY_DONE") == 0) {
                        // Search finished: show the input field and header again
                        EditText editText = getView().findViewById(R.id.editName);
                        editText.setVisibility(View.VISIBLE);
                        ((ProgressBar) getView().findViewById(R.id.progressBarId)).setVisibility(View.GONE);
                        ((LinearLayout) getView().findViewById(R.id.header)).setVisibility(View.VISIBLE);

                        // A null searchResults, as after a failed autocomplete, leaves places
                        // empty, because starting the search cleared it.
                        if (searchResults != null) {
                            places.clear();
                            places.addAll(searchResults);
                            ((PlaceAdapter) placeList.getAdapter()).notifyDataSetInvalidated();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(getContext()).registerReceiver(resultReceiver, searchFilter);
        }

        // The point is restored when both keys exist, else taken from the last GPS fix. Without
        // either userLocation stays null, rows show "- km" and distance orders change nothing.
        if (savedInstanceState != null && savedInstanceState.containsKey("latitude") && savedInstanceState.containsKey("longitude")) {
            int latitude = savedInstanceState.getInt("latitude");
            int longitude = savedInstanceState.getInt("longitude");
            userLocation = new GeoPoint(latitude, longitude);
        }
        else {
            try {
                // Without location permission, getLastKnownLocation throws SecurityException; the
                // exception is ignored and userLocation is left unchanged.
                Location last = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) userLocation = new GeoPoint(last);
            } catch (SecurityException e) { }
        }
        EditText nameField = view.findViewById(R.id.editName);
        // Restores the text saved by onDestroyView.
        if (MapApp.getInstance().getSession().getSettings().searchQuery != null) {
            nameField.setText(MapApp.getInstance().getSession().getSettings().searchQuery);
        }

        nameField.setOnKeyListener(new View.OnKeyListener() {
            // Handles only Enter key-down and consumes it; other keys and the Enter key-up return
            // false, so the field processes them normally.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // At least two characters are required: "a" shows the name-too-short dialog,
                    // while "ab" starts a search.
                    if (nameField.getText().toString().length() < 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(placeList.getContext());
                        builder.setMessage(getString(R.string.name_too_short));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    } else {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
                        nameField.setVisibility(View.INVISIBLE);
                        // Cleared before the search starts so that a search delivering no list
                        // does not make the receiver refill from the previous one.
                        searchResults = null;
                        // With button_locations checked, the app's own searchByName runs on a new
                        // thread because it returns its result directly. Otherwise the Places
                        // autocomplete runs asynchronously.
                        if (((RadioButton) getView().findViewById(R.id.button_locations)).isChecked()) {
                            Thread searchThread = new Thread() {
                                public void run() {
                                    // Runs off the main thread; the broadcast hands the result to
                                    // the receiver, which updates views on the main thread.
                                    searchResults = MapApp.getInstance().searchByName(nameField.getText().toString());
                                    Intent i = new Intent();
                                    i.setAction("QUERY_DONE");
                                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
                                }
                            };
                            searchThread.start();
                        }
                        else {
                            requestAutocomplete(nameField.getText().toString());
                        }
                        ((ProgressBar) getView().findViewById(R.id.progressBarId)).setVisibility(View.VISIBLE);
                        // The list is emptied while the progress bar is shown and the header
                        // hidden; the receiver refills it when the search is done.
                        places.clear();
                        ((LinearLayout) getView().findViewById(R.id.header)).setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        // A tap on a row opens the same context menu as a long press, so both gestures offer Show
        // and Navigate to.
        placeList = getView().findViewById(R.id.placelistview);
        placeList.setAdapter(adapter);
        registerForContextMenu(placeList);
        placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, final View view, int position, long id) {
                placeList.showContextMenuForChild(view);
            }
        });

        // The header's DESCRIPTION and DISTANCE views act as sort toggles.
        getView().findViewById(R.id.DESCRIPTION).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDescriptionSortClicked(v);
            }
        });

        getView().findViewById(R.id.DISTANCE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDistanceSortClicked(v);
            }
        });

    }

    /**
     * Asks Places autocomplete for address predictions matching query, with a new session token
     * for each request. Results go to onPredictionsReceived and failures to onAutocompleteFailed,
     * both through Task listeners.
     */
    void requestAutocomplete(String query) {
        // Filled by onPredictionsReceived and then handed over whole as searchResults.
        List result = new ArrayList<RequestParams>();

        AutocompleteSessionToken sessionToken = AutocompleteSessionToken.newInstance();

        LatLng southwest = new LatLng(-33.880490, 151.184363);
        LatLng northeast = new LatLng(-33.858754, 151.229596);
        RectangularBounds.newInstance(southwest, northeast);

        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(sessionToken)
                .setQuery(query)
                .build();

        placesClient.findAutocompletePredictions(request)
                .addOnSuccessListener(
                        (response) -> {
                            onPredictionsReceived(result, response);
                        })
                .addOnFailureListener(
                        (exception) -> {
                            onAutocompleteFailed(exception);
                        });
    }

    /**
     * Shows one row per entry of the given list, with the name plus the distance and bearing from
     * userLocation.
     */
    public class PlaceAdapter extends BaseAdapter {

        private class PlaceViewHolder {
            TextView descriptionView;
            TextView distanceView;
            TextView bearingView;
        }
        List places;

        public PlaceAdapter(Activity activity, List places) {
            this.places = places;
        }

        public int getCount() {

            return places.size();
        }

        public Object getItem(int position) {

            return places.get(position);
        }

        public long getItemId(int position) {

            return 0;
        }

        /**
         * Reuses convertView when the list recycles a row. The PlaceViewHolder stored as its tag
         * means the three findViewById lookups run once per inflated row.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaceViewHolder holder = null;
            View rowView = convertView;
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (convertView == null) {
                rowView = inflater.inflate(R.layout.found_place_row, null);
                holder = new PlaceViewHolder();
                holder.descriptionView = rowView.findViewById(R.id.DESCRIPTION);
                holder.distanceView = rowView.findViewById(R.id.DISTANCE);
                holder.bearingView = rowView.findViewById(R.id.BEARING);
                rowView.setTag(holder);
            }
            else {
                holder = (PlaceViewHolder) rowView.getTag();
            }

            RequestParams place = (RequestParams) places.get(position);
            holder.descriptionView.setText(place.getName());

            if (userLocation != null) {
                // The distance is divided by 1000 and rounded to a whole number by %.0f, e.g.
                // 12600 gives "13km".
                holder.distanceView.setText(String.format("%.0f", userLocation.distanceTo(place.getPoint()) / 1000.0) + "km");

                double bearing = userLocation.bearingTo(place.getPoint());
                String text = Bearings.formatBearingLoaded(getContext(), bearing);
                holder.bearingView.setText(text);
            }
            else {
                holder.distanceView.setText("- km");
                holder.bearingView.setText("");
            }


            return rowView;
        }
    }

    /**
     * Entries missing a name (name orders) or a point (distance orders) compare as equal. With no
     * userLocation every pair is equal in the distance orders, and the stable Collections.sort
     * leaves the order unchanged.
     */
    class PlaceComparator implements Comparator {
        /**
         * Read by compareItems on every comparison, so it must be set before sorting; onCreate
         * sets NAME_ASC.
         */
        SortOrder sortOrder;

        public int compareItems(RequestParams i1, RequestParams i2) {
            if ((sortOrder == SortOrder.NAME_DESC || sortOrder == SortOrder.NAME_ASC) && (i1.getName() == null || i2.getName() == null)) {
                return 0;
            }
            if ((sortOrder == SortOrder.DISTANCE_ASC || sortOrder == SortOrder.DISTANCE_DESC) && (i1.getPoint() == null || i2.getPoint() == null)) {
                return 0;
            }
            else if (sortOrder == SortOrder.NAME_DESC) {
                // NAME_DESC uses natural string order, e.g. "Alpha" before "Beta"; NAME_ASC below
                // negates it, giving "Beta" before "Alpha".
                return i1.getName().compareTo(i2.getName());
            }
            else if (sortOrder == SortOrder.NAME_ASC) {
                return -i1.getName().compareTo(i2.getName());
            }
            else if (userLocation != null) {
                int d1 = userLocation.distanceTo(i1.getPoint());
                int d2 = userLocation.distanceTo(i2.getPoint());

                // DISTANCE_ASC returns 1 when i1 is nearer, so farther places come first.
                // DISTANCE_DESC puts nearer places first. Equal distances compare as 0.
                if (sortOrder == SortOrder.DISTANCE_ASC ) {
                    return Integer.compare(d2, d1);
                }
                else {
                    return Integer.compare(d1, d2);
                }
            }
            else {
                return 0;
            }
        }

        SortOrder getSortOrder() {
            return sortOrder;
        }

        void setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
        }

        /**
         * Every element being sorted must be a RequestParams, or the cast throws
         * ClassCastException.
         */
        @Override
        public int compare(Object i1, Object i2) {
            return compareItems((RequestParams) i1, (RequestParams) i2);
        }
    }
}
