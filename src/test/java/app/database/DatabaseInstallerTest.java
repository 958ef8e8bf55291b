/*
 * Checks the installer that unzips the place database into a given directory, by starting the map
 * screen, calling the installer and listening on the local bus for its progress and result
 * broadcasts. The install helper waits for the install the start itself queues, then registers a
 * receiver, runs a second install and pumps the main looper until a result arrives. The tests then
 * read the installed file, check that a current file is left untouched and check that a failed
 * install ends in the map's error dialog.
 */
package app.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.jahtikartta.Host;
import com.evbelor.jahtikartta.MapViewActivity;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The offline place database: unzipped from the asset into the app directory, with progress and result. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseInstallerTest {

    private final MapApp app = MapApp.getInstance();
    /**
     * Every progress and result broadcast the receiver gets, in arrival order; the helper reads
     * only the first and last entries.
     */
    private final List<Intent> heard = new ArrayList<>();
    private ActivityController<MapViewActivity> controller;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Installs into dir with the map screen running and returns the DB_INSTALL_RESULT. */
    private boolean install(String dir) throws InterruptedException {
        controller = Host.startMap();
        // The start's own install ends before the receiver listens.
        Host.awaitTasks();
        IntentFilter filter = new IntentFilter("DB_INSTALL_RESULT");
        filter.addAction("DB_INSTALL_PROGRESS");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        DatabaseInstaller.install(app, dir);
        // Pumps the main looper at most 100000 times, stopping once the newest broadcast is a
        // result; if nothing arrived the get below throws on the empty list, and if only progress
        // arrived the missing result extra reads as false.
        for (int i = 0; i < 100000 && (heard.isEmpty() || !heard.get(heard.size() - 1).getAction().equals("DB_INSTALL_RESULT")); i++)
            Host.idle();
        assertEquals("DB_INSTALL_PROGRESS", heard.get(0).getAction());
        return heard.get(heard.size() - 1).getBooleanExtra("result", false);
    }

    @Test
    public void installsThePlaceDatabaseFromTheAsset() throws InterruptedException {
        // The start installs it into the app directory.
        Host.awaitTasks();
        assertTrue(app.hasDatabase());

        File dir = new File(app.getFilesDir(), "other/Jahtikartta");
        // a folder path may end in a slash
        assertTrue(install(dir.getPath() + "/"));
        File installed = new File(dir, "jahtikartta.db");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(installed.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Opening the file read-only and counting rows shows the unzipped file is a usable SQLite
        // database; two of its places have names starting with Oulu.
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "geopoint", "name like ?", new String[] {"Oulu%"}));
        db.close();

        // a current database is left as it is
        assertTrue(installed.setLastModified(1000));
        // The modification time was set to 1000 ms; a rewrite of the file would change it, so an
        // unchanged 1000 shows that an existing database is skipped.
        new DatabaseInstaller().installInBackground(dir.getPath());
        assertEquals(1000, installed.lastModified());
    }

    @Test
    public void aFailedInstallIsReportedOnTheMap() throws Exception {
        File notADirectory = new File(app.getSession().getAppDirectory(), "file");
        // A plain file where the directory should be makes the install fail, which the map screen
        // shows as its installation-failed dialog.
        assertTrue(notADirectory.createNewFile());
        assertFalse(install(notADirectory.getPath()));
        assertEquals(app.getString(R.string.db_installation_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
