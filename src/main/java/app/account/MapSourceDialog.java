/*
 * Lets the user pick a preset map source from a list and stores its index as a string under
 * "map_source_preference". A tap saves the choice at once. OK then opens a second dialog with a
 * message, and only that dialog's OK calls the optional listener.
 */
package app.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evbelor.jahtikarttalibrary.AppUtils;
import com.jorma.jahtikartta.R;

import app.map.tiles.PresetTileSource;

public class MapSourceDialog {
    private AppUtils.DialogListener listener;

    public void setListener(AppUtils.DialogListener mapSourceDialogListener) {
        this.listener = mapSourceDialogListener;
    }

    public void showMapSourceDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] names = PresetTileSource.getNames(context);
        // The stored choice is preselected; with none stored, the first entry (getPreset's fallback).
        int selected = Integer.parseInt(prefs.getString("map_source_preference", "0"));

        builder.setTitle(context.getString(R.string.map_source));
        builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {
            // Saves on every tap, before OK, so the choice stays stored even if the dialog is
            // closed some other way.
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("map_source_preference", Integer.toString(which));
                editor.commit();
            }
        });

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.map_source));
                builder.setMessage(context.getString(R.string.change_map_source_from_prefereces));
                builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener may be unset; when it is set, onPositive runs only after
                        // both OK buttons have been pressed.
                        if (listener != null) {
                            listener.onPositive();
                        }
                    }
                });
                Dialog dlg = builder.create();
                dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                dlg.show();
            }
        });

        Dialog dlg = builder.create();
        // Both dialogs get the same rounded background before they are shown.
        dlg.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
        dlg.show();
    }
}
