// Stand-in for SeekBarPreferenceCompat of material-seekbar-preference (com.pavelsikun), which is
// not served for androidx. It is a stand-in: it hands on to androidx.preference.SeekBarPreference,
// which shows the bar and persists the value as an int.
package com.pavelsikun.seekbarpreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SeekBarPreference;

public class SeekBarPreferenceCompat extends SeekBarPreference {
    public SeekBarPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxValue(int maxValue) {
        setMax(maxValue);
    }

    public void setCurrentValue(int value) {
        setValue(value);
    }
}
