/*
 * Handles a shared-location link. The intent's https URI must have exactly one path segment that
 * matches one of three id forms, and two of those forms need an active pro purchase. A valid id is
 * passed to SharingManager to subscribe, and the outcome comes back through a MessageListener and
 * is shown in a dialog whose buttons finish the activity. A malformed link gets an error dialog
 * with no listener.
 */
package com.evbelor.jahtikartta;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evbelor.gpx.GpxFileImporterService;
import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.MessageListener;
import com.evbelor.locationSharing.SharingManager;
import com.jorma.jahtikartta.R;

import app.account.PurchaseManager;

import java.util.List;

public class ImportShareActivity extends Activity {

	protected void handleShareIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();
		Uri uri = intent.getData();
		if (uri == null) return;
		
		String scheme = uri.getScheme();
		List<String> pathSegments = uri.getPathSegments();
		
		String shareId;
		
		// matches tests the whole segment, so this form is exactly eight hex digits, e.g.
		// "0a1B2c3D"; a longer segment falls through to the next check.
		if (scheme != null && scheme.equals("https") && pathSegments != null && pathSegments.size() == 1
				&& pathSegments.get(0).matches("^[A-Fa-f0-9]{8}")) {
			
			shareId = pathSegments.get(0);
			
		} else if (scheme != null && scheme.equals("https") && pathSegments != null && pathSegments.size() == 1
				&& pathSegments.get(0).matches("^t-[A-Fa-f0-9]{8}")) {
			
			// This branch takes "t-" followed by eight hex digits, e.g. "t-0a1B2c3D".
			shareId = pathSegments.get(0);
			
		} else if (scheme != null && scheme.equals("https") && pathSegments != null && pathSegments.size() == 1
				&& pathSegments.get(0).matches("^dev-[A-Fa-f0-9\\-]{36}")) {
						
			// This branch takes "dev-" followed by 36 hex digits or hyphens, the length of a
			// hyphenated UUID.
			shareId = pathSegments.get(0);
		} else {
			AppUtils.showDialog(ImportShareActivity.this,
					getString(R.string.alert_error),
					getString(R.string.error_in_shared_location_content),
					getString(android.R.string.ok), null, null);
			
			return;
		}

		// A prefixed id without an active pro purchase starts the purchase flow instead and is not
		// subscribed.
		if (shareId.startsWith("dev-") && !PurchaseManager.getInstance().hasActivePro()) {
			PurchaseManager.getInstance().purchaseProFeature(this);
			return;
		}

		if (shareId.startsWith("t-") && !PurchaseManager.getInstance().hasActivePro()) {
			PurchaseManager.getInstance().purchaseProFeature(this);
			return;
		}
		

		// Both callbacks show a dialog in which either button finishes the activity, titled with
		// the share label for messages and the error label for failures.
		SharingManager.getInstance().subscribeShare(shareId, new MessageListener() {
			@Override
			public void onMessage(String message) {
				AppUtils.showDialog(ImportShareActivity.this,
						getString(R.string.func_share),
						message, getString(android.R.string.ok),
						null, new AppUtils.DialogListener() {

							@Override
							public void onPositive() {
								finish();
							}

							@Override
							public void onNegative() {
								finish();
							}
						});
			}

			@Override
			public void onError(String message) {
				AppUtils.showDialog(ImportShareActivity.this,
						getString(R.string.alert_error),
						message, getString(android.R.string.ok),
						null, new AppUtils.DialogListener() {

							@Override
							public void onPositive() {
								finish();
							}

							@Override
							public void onNegative() {
								finish();
							}
						});
			}
		});

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Going back also cancels any database import, as ImportActivity does.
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
		
		handleShareIntent(getIntent());
	}
}
