/*
 * Settings screen built from the prefs XML resource, plus static helpers that other code uses to
 * read the same stored values from the default SharedPreferences. onResume rebuilds the dynamic
 * parts each time: the storage-volume choices, the tile cache size slider, the click handlers and
 * the list summaries. The fragment registers itself for preference changes in onCreate and
 * unregisters in onDestroy, keeping summaries current while it is alive. Storage directories are
 * stored as index strings into StorageVolumes.paths and are turned back into a path by
 * getStorageDirectory.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.main.MapApp;
import com.evbelor.util.AboutDialog;
import com.evbelor.util.Cancellable;
import com.evbelor.util.FileUtils;
import com.evbelor.util.StorageVolumes;
import com.jorma.jahtikartta.R;
import com.pavelsikun.seekbarpreference.SeekBarPreferenceCompat;
import app.map.tiles.TileDirectory;
import app.map.tiles.TileWriter;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, Cancellable
{
    /**
     * Created in onCreate.
     */
    private FirebaseAnalytics analytics;
    /**
     * Not read or changed by this class.
     */
    boolean pendingRefresh = false;

    /**
     * Reassigned every time the preference hierarchy is loaded or reloaded.
     */
    SharedPreferences preferences;

    /**
     * On confirmation it deletes the tile directory, resets the tracked cache size to zero, and
     * refreshes the slider so its summary reads 0 MB.
     */
    private void showClearCacheDialog()
    {
        AppUtils.showDialog(getContext(),
                getString(R.string.alert_warning),
                getString(R.string.clear_tile_cache),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                new AppUtils.DialogListener() {
                    @Override
                    public void onPositive() {
                        FileUtils.deleteRecursive( TileDirectory.getTilesDir() );
                        TileWriter.setCurrentCacheSize( 0 );
                        updateTileCacheSizePreference();
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }


    public static boolean isBackgroundNavigationEnabled(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Off unless the user has switched it on.
        return preferences.getBoolean("background_navigation_preference", false);
    }

    // get the storage directory as a string or null if invalid index
    public static String getStorageDirectory(Context context)
    {
        // The stored value is an index string written by setupStorageDirectoryPreference. With the
        // default "-1", or any negative or non-numeric value, the array access or the parse throws
        // and the catch returns null; an index at or past the array length also gives null.
        String strIndex = PreferenceManager.getDefaultSharedPreferences(context).getString("storage_directory_preference", "-1");
        try {
            int index = Integer.parseInt( strIndex );
            if( index < StorageVolumes.paths.length ) {
                return StorageVolumes.paths[index];
            }
        }
        catch(Exception e) {}

        return null;
    }

    public static long getTileCacheSizeBytes(Context context)
    {
        final long defaultCacheSizeMb = 500;
        // The preference holds megabytes; with the 500 MB default the result is 500 × 1024 × 1024
        // = 524,288,000 bytes.
        long sizeMb  = PreferenceManager.getDefaultSharedPreferences(context).getInt("tile_cache_size_preference", (int) defaultCacheSizeMb );
        return sizeMb * 1024L * 1024L;
    }


    public static Fragment newInstance()
    {
        return new SettingsFragment();
    }

    /**
     * Opens the help page in a browser through an ACTION_VIEW intent, picking the Finnish page
     * when the default locale language is "fi" and the English page otherwise.
     */
    private void setupHelpPreference()
    {
        findPreference("help_preference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                String url = "https://guide.example/ohjeet";
                if( Locale.getDefault().getLanguage().equals("fi") ) {
                    url = "https://guide.example/ohjeet";
                }
                else {
                    url =  "https://guide.example/instructions";
                }

                Intent browse = new Intent( Intent.ACTION_VIEW, Uri.parse(url) );
                startActivity(browse);
                return true;
            }
        });

    }

    private void setupMapSourcePreference()
    {
        ListPreference pref = findPreference("map_source_preference");
    }


    /**
     * The slider's maximum is the total size of the configured storage volume in MiB, or 500 when
     * no volume path matches. For example, a 32 GiB volume gives 32768. The summary shows the
     * current cache use in whole MiB, rounded down, so 1.5 MiB reads as 1 MB.
     */
    private void updateTileCacheSizePreference()
    {
        SeekBarPreferenceCompat seekBarPreferenceCompat  = findPreference("tile_cache_size_preference");

        // The cache size preference may be missing from the current hierarchy.
        if(seekBarPreferenceCompat == null )
            return;

        int maxStorageMb = 500;
        for( int i = 0; i < StorageVolumes.paths.length; i++ )
        {
            if( StorageVolumes.paths[i].equalsIgnoreCase( MapApp.getInstance().getSession().getSettings().storageDirectory ) ) {
                maxStorageMb = (int) (StorageVolumes.totalBytes[i] / 1024L / 1024L);
                break;
            }
        }

        seekBarPreferenceCompat.setMaxValue(maxStorageMb);
        seekBarPreferenceCompat.setCurrentValue( (int) (MapApp.getInstance().getSession().getSettings().cacheSize / 1024L / 1024L) );

        int currentSizeMb = (int) (TileWriter.getCurrentCacheSize() / 1024 / 1024);
        String value = String.format("%s %d MB", getString(R.string.max_cache_size_summary), currentSizeMb);
        seekBarPreferenceCompat.setSummary(value);
    }

    /**
     * Entries show the volume label, its path and its free and total MiB, for example "label path
     * 2048/8192 MB", while the entry values are the index strings that getStorageDirectory parses
     * back.
     */
    private void setupStorageDirectoryPreference()
    {
        ListPreference pref = findPreference("storage_directory_preference");
        String entries [] = new String [ StorageVolumes.paths.length ];
        String entry_values [] = new String [ StorageVolumes.paths.length ];

        int initialValue = -1;

        // make valid list entries ( ie. valid storage directories )
        // initially the selected index is -1
        int firstNotPrimaryStorageDirectory = 0;

        new StringBuilder().append("configured dir = ").append( MapApp.getInstance().getSession().getSettings().storageDirectory );

        for( int i = 0; i < StorageVolumes.paths.length; i++ ) {

            new StringBuilder().append("path = ").append( StorageVolumes.paths[i] );
            entry_values[i] = Integer.toString(i);
            entries[i] = String.format("%s %s %d/%d MB", StorageVolumes.labels[i], StorageVolumes.paths[i], StorageVolumes.freeBytes[i]/1024L/1024L, StorageVolumes.totalBytes[i]/1024L/1024L );
            // Paths are compared without regard to case; if several match, the last one wins.
            if( StorageVolumes.paths[i].equalsIgnoreCase( MapApp.getInstance().getSession().getSettings().storageDirectory ) ) {
                initialValue = i;
            }
        }

        pref.setEntries(entries);
        pref.setEntryValues(entry_values);
        // Falls back to the first volume when the configured directory matches none; setValueIndex
        // also stores that choice as the preference value.
        pref.setValueIndex( initialValue != -1 ? initialValue : firstNotPrimaryStorageDirectory );

    }

    /**
     * Only list preferences get a summary, namely the label of their selected entry; every other
     * type is left unchanged.
     */
    private void updatePreferenceSummary( Preference pref, String key )
    {
        // findPreference returns null for keys not present on this screen, such as changes made
        // elsewhere in the shared preferences.
        if( pref == null )
            return;

        if( pref instanceof ListPreference ) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }

        else if( pref instanceof SeekBarPreferenceCompat ) {
        }

        else if( pref instanceof CheckBoxPreference ) {

        }

        else {
        }

    }


    /**
     * Reuses the about dialog with its license checkbox hidden, so only the OK button, which
     * dismisses it, remains.
     */
    void showAboutDialog()
    {
        final AboutDialog dialog = new AboutDialog(getContext());
        dialog.setTitle("About " + getString(R.string.app_name) + " 1.32.15" );
        dialog.show();
        Button okBtn = dialog.findViewById(R.id.ok);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        CheckBox checkAgreement = (CheckBox) dialog.findViewById(R.id.checkLicenseAgreement);
        checkAgreement.setVisibility(View.GONE);
    }

    /**
     * Does nothing when detached. The screen is cleared first because addPreferencesFromResource
     * adds to the current hierarchy, so loading again without clearing would duplicate every
     * preference.
     */
    public void reloadPreferences()
    {
        if( !isAdded() || getPreferenceManager() == null)
            return;

        setPreferenceScreen(null);

        addPreferencesFromResource( R.xml.prefs );
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }


    /**
     * Always returns true, after sending the host activity back to tab 0; the host must be a
     * MapViewActivity.
     */
    @Override
    public boolean isCancelled()
    {
        ((MapViewActivity)getActivity()).selectTab( 0 );
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate has already run onCreatePreferences, so the preference screen exists
        // here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no change callbacks reach the fragment after it
        // is destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // These run on every resume, so the storage list and the cache size reflect volumes and
        // cache use as they are now.
        setupMapSourcePreference();
        setupStorageDirectoryPreference();
        updateTileCacheSizePreference();

        setupHelpPreference();

        findPreference("about_preference").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAboutDialog();
                return true;
            }
        });

        findPreference("clear_tile_cache").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showClearCacheDialog();
                return true;
            }
        });

        Intent intent = getActivity().getIntent();
        // Both coordinates default to 0.0 when the launching intent lacks the extras.
        latitude = intent.getDoubleExtra("latitude", 0.0);
        longitude = intent.getDoubleExtra("longitude", 0.0);

        // Sets the summaries of top-level preferences and of the direct children of top-level
        // groups; deeper nesting is not visited.
        for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++ ) {
            Preference p = getPreferenceScreen().getPreference( i );
            if( p instanceof PreferenceGroup ) {
                PreferenceGroup pg = (PreferenceGroup) p;

                for( int i2 = 0; i2 < pg.getPreferenceCount(); i2++ ) {
                    Preference p2 = pg.getPreference(i2);
                    updatePreferenceSummary( p2, p2.getKey() );
                }
            }
            else {
                updatePreferenceSummary( p, p.getKey() );
            }
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keeps a list preference's summary in step with its new value.
        updatePreferenceSummary(findPreference(key), key);
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Loads the hierarchy once at creation; reloadPreferences repeats this after clearing the
        // screen.
        addPreferencesFromResource( R.xml.prefs );
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }


    /**
     * Coordinates taken from the activity intent in onResume.
     */
    double latitude;
    double longitude;
}
