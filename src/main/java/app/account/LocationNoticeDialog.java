/*
 * Shows a notice about location use unless the user has opted out. When either button is pressed,
 * or when the opt-out is already saved, it sends a local "LOCATION_NOTICE_SHOWN" broadcast so
 * listening code can carry on.
 */
package app.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.jorma.jahtikartta.R;

public class LocationNoticeDialog {
    void notifyNoticeShown(Context context) {
        Intent i = new Intent();
        i.setAction("LOCATION_NOTICE_SHOWN");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public void showLocationNotice(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // With the opt-out saved, no dialog appears, but the broadcast is still sent, so listeners
        // get the same signal as after the dialog.
        if (prefs.getBoolean("do_not_show_location_notice", false)) {
            notifyNoticeShown(context);
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(context.getString(R.string.use_your_location));

        // Android 10 (Q) and older get one message text; Android 11 and newer get another.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            builder.setMessage(context.getString(R.string.location_in_use_message));
        }
        else {
            builder.setMessage(context.getString(R.string.location_in_use_message_new));
        }

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                notifyNoticeShown(context);
            }
        });

        builder.setNegativeButton(context.getString(R.string.dont_show_again), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("do_not_show_location_notice", true);
                // commit() writes synchronously, so the opt-out is stored before the broadcast
                // goes out.
                editor.commit();
                notifyNoticeShown(context);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dialog.show();
    }
}
