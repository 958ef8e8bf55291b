/*
 * Shows a titled message dialog with one OK button. Pressing OK posts a local broadcast with the
 * action BG_LOCATION_NOTICE_SHOWN through LocalBroadcastManager, so receivers registered for that
 * action in this app react to it.
 */
package account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jorma.jahtikartta.R;

/**
 * Explains why location is needed in the background. OK sends "BG_LOCATION_NOTICE_SHOWN", on
 * which the activity asks for the background location permission; dismissing sends nothing.
 */
public class BackgroundLocationNoticeDialog {
    public void show(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.background_location_title));
        builder.setMessage(context.getString(R.string.background_location_message));

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent();
                i.setAction("BG_LOCATION_NOTICE_SHOWN");
                // The broadcast reaches only receivers inside this app process and carries no
                // extras; the action string alone is the signal.
                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
    }
}
