/*
 * Builds and shows an alert dialog for one tracker command: a checkbox for toggle commands,
 * otherwise a signed numeric field, prefilled from the command's value. OK turns the widget's
 * state into a string and passes it to the tracker item's sendCommand, shows any returned error,
 * and then tells the listener. Both Cancel and cancelling the dialog tell the listener onNegative.
 */
package app.areas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evbelor.jahtikarttalibrary.AppUtils;
import com.evbelor.jahtikarttalibrary.TrackerCommand;
import com.jorma.jahtikartta.R;

/**
 * Asks for the value of one tracker command and sends it to the tracker. The caller sets the
 * command's current value first. Numeric commands take a number (the range shown as the hint);
 * toggle commands are on (1) or off (0).
 */
public class CommandDialogHelper {

    public void showCommandDialog(final Context context, final TrackerItem trackerItem, final TrackerCommand cmd, final AppUtils.DialogListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(cmd.getLabel());
        builder.setMessage(cmd.getDesc());
        final boolean toggle = cmd.getType() == TrackerCommand.ValueType.TypeToggle;
        // Both widgets are created up front so the final references exist for the OK handler; only
        // the one that matches the command type is put in the dialog.
        final CheckBox checkBox = new CheckBox(context);
        final EditText input = new EditText(context);
        String value = cmd.getValue();
        if (toggle) {
            checkBox.setText(cmd.getLabel());
            // Only the exact string "1" counts as on; null, "0" or anything else leaves the box
            // unchecked.
            checkBox.setChecked("1".equals(value));
            builder.setView(checkBox);
        } else {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // A null or empty current value falls back to the default when there is one, so a
            // command that was never set opens with its default filled in.
            if ((value == null || value.isEmpty()) && cmd.getDefaultValue() != null)
                value = cmd.getDefaultValue().toString();
            input.setText(value);
            if (cmd.getMinValue() != null && cmd.getMaxValue() != null)
                input.setHint(cmd.getMinValue() + " - " + cmd.getMaxValue());
            builder.setView(input);
        }
        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newValue = toggle ? (checkBox.isChecked() ? "1" : "0") : input.getText().toString();
                // sendCommand returns null when the value was accepted, otherwise the error.
                String error = trackerItem.sendCommand(cmd, newValue);
                if (error != null)
                    AppUtils.showDialog(context, context.getString(R.string.alert_error), error, context.getString(android.R.string.ok), null, null);
                // The listener hears onPositive even when sendCommand returned an error.
                if (listener != null)
                    listener.onPositive();
            }
        });
        builder.setNegativeButton(context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null)
                    listener.onNegative();
            }
        });
        // Back or a touch outside cancels the dialog without any button click, and this is
        // reported as onNegative, like Cancel.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onNegative();
            }
        });
        builder.show();
    }
}
