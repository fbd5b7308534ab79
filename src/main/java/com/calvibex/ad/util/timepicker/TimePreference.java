/*
 * Stores a time as a single count of minutes in preferences, and opens a dialog built from the
 * pref_dialog_time layout. setMinutes keeps the field and the persisted int in step. The dialog
 * fragment reads getMinutes to fill its picker and writes the result back through setMinutes.
 */
package com.calvibex.ad.util.timepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.calvibex.ad.R;

public class TimePreference extends DialogPreference {
    private int dialogLayout = R.layout.pref_dialog_time;
    private int minutes;

    public TimePreference(Context ctxt, AttributeSet attrs){
        // Each shorter constructor forwards to the next, so all of them end in the four-argument
        // super call with the dialogPreferenceStyle attribute.
        this(ctxt, attrs, R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle){
        this(ctxt, attrs, defStyle, defStyle);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle, int defStyleRes){
        super(ctxt, attrs, defStyle, defStyleRes);
    }

    public int getMinutes() {
        return minutes;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // Default value from attribute. Fallback value is 0.
        return array.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Read the value. Use the default value if it is not possible.
        setMinutes(restoreValue ? getPersistedInt(minutes) : (Integer) defaultValue);
    }

    /**
     * Persists on every call, so callers never need to save separately.
     */
    public void setMinutes(int minutes) {
        this.minutes = minutes;

        persistInt(this.minutes);
    }

    @Override
    public int getDialogLayoutResource() {
        return dialogLayout;
    }
}
