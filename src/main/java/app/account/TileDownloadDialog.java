/*
 * A dialog for downloading map tiles over a rectangle: the caller sets the two corners and a
 * maximum zoom, then calls show. A spinner offers zoom options whose values come from a parallel
 * resource array, and each selection recomputes the tile count shown in the dialog. OK saves the
 * chosen index to preferences and starts TileDownloaderService for the resulting zoom range. A
 * value of 0 downloads only the level given by setMaxZoom, and any other value downloads levels 1
 * up to that value.
 */
package app.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.evbelor.util.TileDownloaderService;
import com.jorma.jahtikartta.R;

import java.lang.ref.WeakReference;

public class TileDownloadDialog {
    /**
     * The two corners must be set before show, since the count and the download use them.
     */
    LatLng areaStart;
    LatLng areaEnd;
    /**
     * Indexes both the display array and the values array, so the two arrays must have the same
     * length and order.
     */
    int selectedZoomIndex;
    /**
     * Held weakly so this object does not keep the context alive; it is set by show, so
     * updateTileCount works only after show.
     */
    WeakReference contextRef;
    AlertDialog dialog;

    /**
     * Stays 0 when setMaxZoom is not called, so a 0 selection then counts only level 0.
     */
    int maxZoom = 0;

    /**
     * The index is stored as a string; when it is missing, "0" selects the first entry.
     */
    public static int getMaxZoomPref(Context context) {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString("tile_max_zoom_pref", "0"));
    }

    /**
     * Needs the dialog to exist, since it looks up txt_tiles there. With a selected value of 12,
     * for example, it counts levels 1 through 12.
     */
    void updateTileCount() {
        Context context = (Context)contextRef.get();
        String[] maxZoomValues = context.getResources().getStringArray(R.array.maptile_max_zoom_values);
        int zoomEnd = maxZoom;
        int zoomStart;

        int selectedZoom = Integer.valueOf(maxZoomValues[selectedZoomIndex]);
        // a selected value of 0 keeps only the level given by setMaxZoom
        if (selectedZoom == 0)
            zoomStart = maxZoom;
        else {
            zoomEnd = selectedZoom;
            zoomStart = 1;
        }
        int tileCount = TileDownloaderService.countTiles(zoomStart, zoomEnd, areaStart, areaEnd);
        ((TextView)dialog.findViewById(R.id.txt_tiles)).setText(String.format("%s: %d.", "Tiles to download", tileCount));
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void setAreaStart(LatLng areaStart) {
        this.areaStart = areaStart;
    }

    public void setAreaEnd(LatLng areaEnd) {
        this.areaEnd = areaEnd;
    }

    public void show(Context context) {
        contextRef = new WeakReference(context);

        String[] maxZoomStrings = context.getResources().getStringArray(R.array.maptile_max_zoom_array);

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(context);

        final View dialogView = layoutInflaterAndroid.inflate(R.layout.layout_tile_downloader, null);
        alert.setView(dialogView);

        Spinner spinner = dialogView.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, maxZoomStrings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Restores the last confirmed index so the dialog opens on the previous choice.
        selectedZoomIndex = getMaxZoomPref(context);
        spinner.setSelection(selectedZoomIndex);

        String title = context.getString(R.string.func_download_tiles);
        alert.setTitle(title);

        spinner.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedZoomIndex = position;
                updateTileCount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        alert.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Repeats updateTileCount's range calculation so the download covers the same
                // levels as the count shown.
                String[] maxZoomValues = context.getResources().getStringArray(R.array.maptile_max_zoom_values);
                int zoomEnd = maxZoom;
                int zoomStart;

                int selectedZoom = Integer.valueOf(maxZoomValues[selectedZoomIndex]);

                // remember the chosen zoom index
                SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("tile_max_zoom_pref", Integer.toString(selectedZoomIndex));
                // commit() writes synchronously, so the index is saved before the download starts.
                editor.commit();

                if (selectedZoom == 0)
                    zoomStart = maxZoom;
                else {
                    zoomEnd = selectedZoom;
                    zoomStart = 1;
                }

                // The framework PreferenceManager reads the same default preferences file as the
                // androidx call above; the path is null when unset.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                String path = sharedPrefs.getString("map_source_preference", null);
                TileDownloaderService.startDownload(context, path, areaStart, areaEnd, zoomStart, zoomEnd);
            }
        });
        alert.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog = alert.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
        // Called after show() so that txt_tiles is found through the dialog's content view.
        updateTileCount();
    }
}
