/*
 * Edits a TimePreference's minute count with a platform TimePicker. newInstance stores the
 * preference key as an argument. onBindDialogView splits the stored minutes into hours and minutes
 * for the picker. onDialogClosed joins them back and saves the total only if the preference's
 * change listener accepts it. The picker field is set during binding and read on close, so binding
 * must happen first.
 */
package com.calvibex.ad.util.timepicker;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.text.format.DateFormat;
import android.view.View;

import com.calvibex.ad.R;

public class TimePreferenceDialogFragment extends PreferenceDialogFragmentCompat{
    public static TimePreferenceDialogFragment newInstance(String key) {
        final TimePreferenceDialogFragment fragment = new TimePreferenceDialogFragment();
        final Bundle b = new Bundle(1);
        // "key" is the argument name the compat base class reads to look up the preference.
        b.putString("key", key);
        fragment.setArguments(b);
        return fragment;
    }

    private android.widget.TimePicker timePicker;

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        timePicker = (android.widget.TimePicker) view.findViewById(R.id.edit);

        // The layout must supply this view; failing fast avoids a null picker later in
        // onDialogClosed.
        if (timePicker == null) {
            throw new IllegalStateException("Dialog view must contain a TimePicker with id 'edit'");
        }

        Integer minutes = null;
        DialogPreference preference = getPreference();
        if (preference instanceof TimePreference) {
            minutes = ((TimePreference) preference).getMinutes();
        }

        // Only a TimePreference yields a value; otherwise the picker keeps its own initial time.
        // For example, 135 minutes becomes hours 2 and minutes 15.
        if (minutes != null) {
            int hours = minutes/60;
            minutes = minutes%60;

            // Follows the device's 12/24-hour setting, so the picker shows the hour the way the
            // user expects.
            boolean is24hour = DateFormat.is24HourFormat(getContext());
            timePicker.setIs24HourView(is24hour);
            timePicker.setCurrentHour(hours);
            timePicker.setCurrentMinute(minutes);
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            final int hours;
            final int minutes;
            // Android M added getHour and getMinute; older versions only offer the current-hour
            // and current-minute getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hours = timePicker.getHour();
                minutes = timePicker.getMinute();
            } else {
                hours = timePicker.getCurrentHour();
                minutes = timePicker.getCurrentMinute();
            }

            // Reverses the split, so 2 hours and 15 minutes gives 135.
            final int totalMinutes = 60 * hours + minutes;

            final DialogPreference preference = getPreference();
            if (preference instanceof TimePreference) {
                final TimePreference timePreference = ((TimePreference) preference);
                // This allows the client to ignore the user value.
                if (timePreference.callChangeListener(Integer.valueOf(totalMinutes))) {
                    // Save the value
                    timePreference.setMinutes(totalMinutes);
                }
            }
        }
    }
}
