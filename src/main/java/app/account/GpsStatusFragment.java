/*
 * Displays the current GPS fix and receiver status as text. onCreateView inflates the layout and
 * caches each TextView. Callers then push data through setSatelliteCount and updateLocation, which
 * work only once the view exists.
 */
package app.account;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jorma.jahtikartta.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GpsStatusFragment extends Fragment {
    LocationManager locationManager = null;
    TextView satellitesView;
    TextView locationView;
    TextView errorView;
    TextView altitudeView;
    TextView speedView;
    TextView bearingView;
    TextView sourceView;
    TextView lastGoodView;
    TextView lastFixView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        View view = inflater.inflate(R.layout.fragment_gps_status, container, false);

        locationView = view.findViewById(R.id.tvLocation);
        errorView = view.findViewById(R.id.tvError);
        satellitesView = view.findViewById(R.id.tvSatellites);
        altitudeView = view.findViewById(R.id.tvAltitude);
        speedView = view.findViewById(R.id.tvSpeed);
        lastFixView = view.findViewById(R.id.tvLastFix);
        sourceView = view.findViewById(R.id.tvSource);
        lastGoodView = view.findViewById(R.id.tvLastGood);
        bearingView = view.findViewById(R.id.tvBearing);

        return view;
    }

    /**
     * Shows cnt over max, e.g. 7 and 12 give "7/12".
     */
    public void setSatelliteCount(int cnt, int max) {
        String text = String.format("%d/%d", cnt, max);
        satellitesView.setText(text);
    }

    public void updateLocation(Location location, Location lastLocation, boolean accurate) {
        locationView.setText(Double.toString(location.getLatitude()) + ", " + Double.toString(location.getLongitude()));

        // Fix times are shown in 24-hour form in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String currentDateTimeString = sdf.format(new Date(location.getTime()));

        lastFixView.setText(currentDateTimeString);

        if (location.hasAccuracy()) {
            // The int cast truncates, so an accuracy of 7.9 shows as "7".
            errorView.setText(Integer.toString((int)location.getAccuracy()));
        }
        else {
            errorView.setText("");
        }

        if (location.hasAltitude()) {
            altitudeView.setText(Integer.toString((int)location.getAltitude()));
        }
        else {
            altitudeView.setText("");
        }

        if (location.hasSpeed()) {
            // Location speed is in metres per second; dividing by 1000 and multiplying by 3600
            // gives km/h with one decimal, e.g. 5.0 shows as "18.0".
            speedView.setText(String.format("%.01f", location.getSpeed() / 1000.0 * 3600.0));
        }
        else {
            speedView.setText("");
        }

        String source = location.getProvider();

        // The source line is the provider name followed by the good or bad label, chosen by the
        // caller's accurate flag.
        if (accurate) {
            source += " " + getString(R.string.good);
        }
        else {
            source += " " + getString(R.string.bad);
        }

        // With no last good fix, or below with no bearing, the view keeps its previous text.
        if (lastLocation != null) {
            currentDateTimeString = sdf.format(new Date(lastLocation.getTime()));

            if (lastLocation.hasAccuracy()) {
                currentDateTimeString += "/" + Integer.toString((int) lastLocation.getAccuracy()) + "m";
            }

            lastGoodView.setText(currentDateTimeString);
        }

        if (location.hasBearing()) {
            bearingView.setText(Integer.toString((int)location.getBearing()));
        }

        sourceView.setText(source);
    }
}
