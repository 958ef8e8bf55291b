/*
 * Runs a GPX import as a foreground IntentService. Callers start it with either a file path extra
 * or a string parked in the PendingImport slot, and onHandleIntent hands the work to MapDatabase's
 * async import. Progress and the final result go out as local "GPX_IMPORT" broadcasts with "done",
 * "markers", "routes" and "result" extras. The worker polls once a second until onFinished flags
 * completion, so intents are handled one after another.
 */
package com.evbelor.gpx;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.db.MapDatabase;
import com.evbelor.jahtikarttalibrary.AppUtils;

import java.io.File;

public class GpxFileImporterService extends IntentService {
	private static final String logTag = GpxFileImporterService.class
			.getSimpleName();
	private volatile boolean importDone = false;
	private boolean importSucceeded = false;
	private Thread importThread = null;

	/**
	 * Process-wide slot for GPX text passed outside the intent; a later setPending replaces a
	 * value not yet taken, and take clears it, so each string is imported at most once.
	 */
	private static enum PendingImport {
		INSTANCE;

		private String pending;

		public static String take() {
			PendingImport p = INSTANCE;
			String tmp = p.pending;
			p.pending = null;
			return tmp;
		}

		public static boolean hasPending() {
			PendingImport p = INSTANCE;
			return p.pending != null;
		}

		public static void setPending(String path) {
			PendingImport p = INSTANCE;
			p.pending = path;
		}
	};

	public static void startImport(Context context, File file) {
		Intent intent = new Intent(context, GpxFileImporterService.class);
		intent.putExtra("filepath", file.getAbsolutePath());
		intent.putExtra("name", file.getName());

		ContextCompat.startForegroundService(context.getApplicationContext(), intent);
	}

	/**
	 * The content goes through PendingImport, so only the name travels in the intent.
	 */
	public static void startPendingImport(Context context, String name,
			String path) {
		Intent intent = new Intent(context, GpxFileImporterService.class);
		intent.putExtra("name", name);

		PendingImport.setPending(path);

		ContextCompat.startForegroundService(context.getApplicationContext(), intent);
	}

	public static void cancelImport(Context context) {
		MapDatabase db = MapDatabase.peekInstance();
		if (db == null)
			return;
		db.cancelParsing();
	}

	@Override
	public void onDestroy() {
		// Stopping the service also stops any running parse and interrupts the import thread.
		MapDatabase db = MapDatabase.peekInstance();
		if (db != null)
			db.cancelParsing();

		if (importThread != null)
			importThread.interrupt();

		super.onDestroy();
	}

	public GpxFileImporterService() {
		super("GpxFileImporterService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filePath = intent.getStringExtra("filepath");
		String name = intent.getStringExtra("name");
		String fileString = null;

		// A pending string wins over a filepath extra when both are present.
		if (PendingImport.hasPending()) {
			fileString = PendingImport.take();
		}

		if ((fileString == null && filePath == null) || name == null) {
			Log.w(logTag, "Incomplete request");
			return;
		}

		// Without an open database the intent is dropped with no broadcast, so receivers see no
		// final result.
		MapDatabase db = MapDatabase.peekInstance();
		if (db == null)
			return;
		
		MapDatabase.ImportListener importListener = new MapDatabase.ImportListener() {
			@Override
			public void onProgress(int markers, int routes) {
				Intent broadcoastIntent = new Intent();
				broadcoastIntent.setAction("GPX_IMPORT");
				broadcoastIntent.putExtra("done", false);
				broadcoastIntent.putExtra("markers", markers);
				broadcoastIntent.putExtra("routes", routes);

				LocalBroadcastManager.getInstance(GpxFileImporterService.this).sendBroadcast(
						broadcoastIntent);
			}

			@Override
			public void onFinished(boolean success) {
				// The polling loop in onHandleIntent reads importDone, so setting it here ends the
				// wait.
				GpxFileImporterService.this.importDone = true;
				GpxFileImporterService.this.importSucceeded = success;
			}

			@Override
			public void onParsingStarted() {
				Intent broadcoastIntent = new Intent();
				broadcoastIntent.setAction("GPX_IMPORT");
				broadcoastIntent.putExtra("done", false);
				LocalBroadcastManager.getInstance(GpxFileImporterService.this).sendBroadcast(
						broadcoastIntent);
			}
		};
		
		// kick off import
		importDone = false;
		importSucceeded = false;
		if (fileString != null) {
			importThread = db.importStringAsync(name, fileString, importListener);
		} else {
			importThread = db.importFileAsync(new File(filePath), name, importListener);
		}
		// no thread was started (another import is running): report failure
		if (importThread == null)
			importDone = true;
		
		// keep thread alive until done
		while (!importDone) {
			// Blocking here keeps onHandleIntent from returning, so the service stays up and the
			// next queued intent waits until this import finishes.
			SystemClock.sleep(1000);
		}

		// A null importThread also reaches this point, with result false because importSucceeded
		// was reset before starting.
		Intent broadcoastIntent = new Intent();
		broadcoastIntent.setAction("GPX_IMPORT");
		broadcoastIntent.putExtra("done", true);
		broadcoastIntent.putExtra("result", importSucceeded);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcoastIntent);

		// stop foreground worker
		stopForeground(true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A service started through startForegroundService must call startForeground promptly, so
		// that happens here before the base class queues the intent; 4096 is the notification id.
		ServiceCompat.startForeground(this, 4096,
				AppUtils.buildLocationNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);

		return super.onStartCommand(intent, flags, startId);
	}
}
