/*
 * Turns an incoming URI into a local file and then imports it. File and content URIs are copied
 * into the cache directory; http and https links are downloaded into the app directory, either by
 * plain GET or, when an "areaId" extra is present, by a form POST with Basic authentication. Every
 * successful copy ends in copyStream, which starts GpxFileImporterService on the written file. The
 * activity listens for the service's "GPX_IMPORT" broadcasts to update a progress line, and when
 * the import is done it shows a dialog whose dismissal finishes the activity.
 */
package com.evbelor.jahtikartta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evbelor.gpx.GpxFileImporterService;
import com.evbelor.jahtikarttalibrary.TrackerLog;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.main.MapApp;
import com.jorma.jahtikartta.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ImportActivity extends Activity {
	private final static String logTag = ImportActivity.class.getSimpleName();
	private IntentFilter importFilter;

	/**
	 * Sends postData as a form body and writes the response into file through copyStream, which
	 * then starts the import. extraHeader holds String[] pairs of name and value, applied after
	 * the fixed headers, so a pair with the same name replaces Content-Type or Authorization.
	 * timeout is in milliseconds and covers both connecting and reading.
	 */
	private void postToFile(String url, String username, String password,
			String postData, ArrayList extraHeader, int timeout, File file)
			throws IOException {

		HttpURLConnection con = (HttpURLConnection) (new URL(url))
				.openConnection();

		// For https a fresh TLS context with the default key and trust managers is installed; if
		// that fails, an error dialog is shown but the request still goes ahead with the
		// connection's default factory.
		if (url.startsWith("https")) {
			try {
				SSLContext sslContext;
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, new SecureRandom());
				((HttpsURLConnection) con).setSSLSocketFactory(sslContext
						.getSocketFactory());
			} catch (Exception e) {
				showError(String.format("%s %s",
						getString(R.string.alert_error),
						e.getLocalizedMessage()));
			}
		}
		if (username != null && password != null) {
			// The header value is "Basic " plus the Base64 of "username:password", with no line
			// breaks.
			String credentials = username + ":" + password;

			String basicAuth = "Basic "
					+ Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			con.setRequestProperty("Authorization", basicAuth);
		}
		con.addRequestProperty("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		con.setReadTimeout(timeout);
		con.setConnectTimeout(timeout);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		// extra request headers
		if (extraHeader != null) {
			for (int i = 0; i < extraHeader.size(); i++) {
				con.setRequestProperty(((String[]) extraHeader.get(i))[0],
						((String[]) extraHeader.get(i))[1]);
			}
		}

		// Send POST output.
		if (postData != null) {
			// Fixed-length mode needs the byte count before the output stream opens, and every
			// header must be set by then as well.
			int len = 0;
			len = postData.getBytes().length;
			con.setFixedLengthStreamingMode(len);
			OutputStream printout = con.getOutputStream();

			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(printout, "UTF-8"));
			writer.write(postData);
			writer.flush();
			writer.close();

			printout.close();

		}
		try {

			// HttpURLConnection throws IOException here for error statuses such as 404, and this
			// catch reports them as an area not found.
			InputStream responseStream = con.getInputStream();

			BufferedInputStream reader = new BufferedInputStream(responseStream,
					8192);

			copyStream(reader, file);

		} catch (IOException e) {
			showError(String.format("%s %s", getString(R.string.alert_error),
					getString(R.string.alert_area_not_found)));
		}

	}

	/**
	 * Rebuilding the URL with the multi-argument URI constructor quotes characters that are
	 * illegal in a URI; for example, a path ending in "a b.gpx" comes back ending in "a%20b.gpx".
	 */
	public static String normalizeUrl(String urlString)
			throws MalformedURLException, URISyntaxException {
		URL url = new URL(urlString);
		URI uri = new URI(url.getProtocol(), url.getAuthority(), url.getPath(),
				url.getQuery(), url.getRef());
		return uri.toString();
	}

	/**
	 * Copies the content stream into the cache directory under the sanitised name, or under
	 * "import" when no name remains; a null stream from the resolver ends the method quietly.
	 */
	void importFromUri(String filename, Uri uri) {
		InputStream is;
		try {
			is = getContentResolver().openInputStream(uri);
			if (is == null)
				return;

			String name = fileNameOf(filename);
			File dest = new File(getCacheDir(),
					name == null ? "import" : name);
			copyStream(is, dest);

		} catch (IOException e) {
			showError(String.format("%s %s", getString(R.string.alert_error),
					e.getLocalizedMessage()));
		}

	}

	/**
	 * Keeps only the last path component, so "../dir/track.gpx" gives "track.gpx" and the result
	 * is a single name inside the target directory; null, empty, "." and ".." give null.
	 */
	private static String fileNameOf(String name) {
		if (name == null)
			return null;
		String base = new File(name).getName();
		if (base.isEmpty() || ".".equals(base) || "..".equals(base))
			return null;
		return base;
	}

	/**
	 * Every error and the final import result pass through this dialog, and either button finishes
	 * the activity.
	 */
	void showError(String message) {
		AppUtils.showDialog(ImportActivity.this,
				getString(R.string.import_category), message,
				getString(android.R.string.ok), null,
				new AppUtils.DialogListener() {

					@Override
					public void onPositive() {
						ImportActivity.this.finish();
					}

					@Override
					public void onNegative() {
						ImportActivity.this.finish();
					}
				});
	}

	/**
	 * Reads the file on a new thread and copies it into the cache directory under its own name
	 * before the import; any failure, not only a missing file, becomes an error dialog.
	 */
	void importFile(final File file) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream ins;

					TrackerLog.info(logTag, "Importting " + file.toString());
					ins = new FileInputStream(file);

					File tmpFile = new File(getCacheDir(), file.getName());
					copyStream(ins, tmpFile);

				} catch (FileNotFoundException e) {
					String message = String.format("%s %s",
							getString(R.string.alert_error),
							e.getLocalizedMessage());
					showError(message);
				} catch (Exception e) {
					String message = String.format("%s %s",
							getString(R.string.alert_error),
							e.getLocalizedMessage());
					showError(message);
				}
			}
		})).start();
	}

	void downloadUrl(final URL url, final File file) {
		try {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream is;
					try {

						URLConnection connection = url.openConnection();
						connection.connect();
						is = url.openStream();

						BufferedInputStream in = new BufferedInputStream(is,
								8192);
						copyStream(in, file);
					} catch (Exception e) {
						String message = String.format("%s %s",
								getString(R.string.alert_error),
								e.getLocalizedMessage());
						showError(message);

						TrackerLog.info(logTag, "error " + e.getMessage());
					}
				}
			})).start();
		} catch (Exception e) {
			showError(String.format("%s %s", getString(R.string.alert_error),
					e.getLocalizedMessage()));
		}
	}

	void downloadArea(final String url, final File file, final String areaId) {
		try {
			(new Thread(new Runnable() {
				@Override
				public void run() {

					// The form body carries the area id and the session's unique id, e.g.
					// "id=42&applicationId=abc", with both values inserted without URL encoding.
					String applicationId = ((MapApp) getApplication()).getSession()
							.getUniqueId();

					String data = String.format(
							"id=%s&applicationId=%s",
							new Object[] { areaId, applicationId });
					try {
						postToFile(url, "API_USERNAME",
								"API_PASSWORD", data, null, 15000, file);

					} catch (Exception e) {
						TrackerLog.info(logTag, "error " + e.getMessage());
						String message = String.format("%s %s",
								getString(R.string.alert_error),
								e.getLocalizedMessage());
						showError(message);
					}

				}
			})).start();
		} catch (Exception e) {
			TrackerLog.debug(logTag, "caught error " + e.getMessage());
			String message = String.format("%s %s",
					getString(R.string.alert_error), e.getLocalizedMessage());
			showError(message);
		}
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1, then closes both streams before starting
	 * the import, so the service gets the complete file. A null argument returns with no import,
	 * and an IOException shows an error instead of importing.
	 */
	void copyStream(InputStream is, File dest) {
		if (is == null || dest == null)
			return;

		OutputStream os;
		try {
			os = new FileOutputStream(dest);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				os.write(buffer, 0, len);
			}
			is.close();
			os.close();

			GpxFileImporterService.startImport(getApplicationContext(), dest);

		} catch (IOException e) {
			showError(String.format("%s %s", getString(R.string.alert_error),
					e.getLocalizedMessage()));
		}
	}

	/**
	 * Dispatches on the URI scheme: "file" reads the path directly, "content" copies through the
	 * resolver, and http or https either downloads plainly or posts for an area, depending on the
	 * "areaId" extra.
	 */
	void handleUri(final Uri uri) {
		String scheme = uri.getScheme();

		if ("file".equals(scheme)) {
			File file = new File(uri.getPath());
			importFile(file);

		} else if ("content".equals(scheme)) {
			try {
				Cursor cursor = getContentResolver().query(uri, null, null,
						null, null);
				String displayName = null;
				try {
					if (cursor != null && cursor.moveToFirst()) {
						int nameIndex = cursor
								.getColumnIndex(OpenableColumns.DISPLAY_NAME);

						// The display name is passed through fileNameOf; a missing or unusable
						// name falls back to a timestamp in the pattern dd.MM.yyyy HH.mm.
						displayName = fileNameOf(cursor.getString(nameIndex));
					}
				} finally {
					if (cursor != null)
						cursor.close();
				}

				// This copy runs on the calling thread, unlike the other branches, which start
				// their own threads.
				InputStream is = getContentResolver().openInputStream(uri);
				String filenameUsed = (displayName == null) ? new SimpleDateFormat(
						"dd.MM.yyyy HH.mm").format(new Date()) : displayName;
				File tmpFile = new File(getCacheDir(), filenameUsed);

				copyStream(is, tmpFile);
			} catch (FileNotFoundException e) {
				showError(String.format("%s %s",
						getString(R.string.alert_error),
						e.getLocalizedMessage()));
			}

		} else {
			// getExtras returns null when the intent has no extras; the exception that follows
			// propagates out of handleUri, and onCreate reports it.
			String areaId = getIntent().getExtras().getString("areaId");
			URL url;
			// Without an areaId the link is normalised and fetched with a plain GET into the app
			// directory, under the sanitised "filename" extra.
			if ((scheme.equals("http") || scheme.equals("https")) && areaId == null) {
				try {
					String normalized = ImportActivity.normalizeUrl(uri
							.toString());

					url = new URL(normalized);
					File file = new File(MapApp.getInstance().getSession().getAppDirectory(),
							fileNameOf(getIntent().getExtras().getString("filename")));
					downloadUrl(url, file);
				} catch (Exception e) {
					TrackerLog.debug(logTag,
							"Caught error :" + e.getMessage());
					String message = String.format("%s %s",
							getString(R.string.alert_error),
							e.getLocalizedMessage());
					showError(message);
				}
			} else if (scheme.equals("https") || scheme.equals("http")) {

				try {
					url = new URL(uri.toString());

					if (areaId == null) {
						showError(getString(R.string.alert_error));
						return;
					}

					File file = new File(MapApp.getInstance().getSession().getAppDirectory(),
							fileNameOf(getIntent().getExtras().getString("filename")));
					downloadArea(uri.toString(), file, 
							getIntent().getExtras().getString("areaId"));
				} catch (MalformedURLException e) {
					TrackerLog.debug(logTag,
							"Caught error :" + e.getMessage());
					String message = String.format("%s %s",
							getString(R.string.alert_error),
							e.getLocalizedMessage());
					showError(message);
				}
			} else if ("content".equals(scheme)) {
				Cursor cursor = getContentResolver().query(uri,
						new String[] { OpenableColumns.DISPLAY_NAME }, null,
						null, null);

				cursor.moveToFirst();
				int nameIndex = 0;

				String filename = "";
				if (!cursor.isAfterLast())
					filename = cursor.getString(nameIndex);
				else
					filename = "import";
				cursor.close();
				final String fileName = filename;

				(new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							importFromUri(fileName, uri);
						} catch (Exception e) {
							TrackerLog.info(logTag,
									"error " + e.getMessage());
							String message = String.format("%s %s",
									getString(R.string.alert_error),
									e.getLocalizedMessage());
							showError(message);
						}
					}
				})).start();
			}
		}
	}

	private BroadcastReceiver importReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo("GPX_IMPORT") == 0) {
				showProgress(intent);
			}
		}
	};

	void showProgress(Intent intent) {
		// Both outcomes of a finished import go through showError, so dismissing the message
		// closes the activity.
		if (intent.getBooleanExtra("done", false)) {

			boolean result = intent.getBooleanExtra("result", false);

			if (!result) {
				showError(getString(R.string.import_failed));
			} else {
				showError(getString(R.string.import_complete));
			}
		} else {
			int markers = intent.getIntExtra("markers", 0);
			int routes = intent.getIntExtra("routes", 0);

			String text;
			// The parsing-started broadcast has no count extras, so it arrives here as zero
			// markers and routes and shows the started text.
			if (markers == 0 && routes == 0) {
				text = getString(R.string.import_started);
			} else {
				text = String.format(
						getString(R.string.imported_markers_routes), markers,
						routes);
			}

			TextView count = (TextView) findViewById(R.id.text_imported);
			count.setText(text);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Leaving the screen also cancels any parse the database is already running.
		GpxFileImporterService.cancelImport(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_activity);

		TextView count = (TextView) findViewById(R.id.text_imported);
		count.setText("");

		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.setIndeterminate(true);

		// The receiver is registered before handleUri starts any import, so the first progress
		// broadcast can reach it; onDestroy unregisters it.
		importFilter = new IntentFilter();
		importFilter.addAction("GPX_IMPORT");
		LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver,
				importFilter);

		Uri uri = getIntent().getData();

		if (uri != null) {
			// Clearing the URI from the intent means a later read of this intent's data gets null,
			// so the URI is not handled a second time.
			getIntent().setData(null);

			try {
				// Exceptions thrown on this thread by handleUri end here as an error dialog; the
				// worker threads report their own failures.
				handleUri(uri);
			} catch (Exception e) {
				String message = String.format("%s %s",
						getString(R.string.alert_error),
						e.getLocalizedMessage());
				TrackerLog.debug(logTag,
						"Error during import " + e.getMessage());
				showError(message);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
	}
}
