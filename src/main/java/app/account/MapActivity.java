package app.account;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the map screen. It keeps the helper of the item dialog that started an activity
 * for a result (the contact picker) and hands that result on to it.
 */
public class MapActivity extends AppCompatActivity {

    /**
     * Receives the results of activities started for a dialog.
     */
    public interface ActionListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private ActionListener viewHelper;

    public void setViewHelper(ActionListener helper) {
        viewHelper = helper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (viewHelper != null)
            viewHelper.onActivityResult(requestCode, resultCode, data);
    }
}
