/*
 * Lays out two NumberPickers side by side in a centred LinearLayout, minutes first and then
 * seconds, each ranging from 0 to 59. Callers set and read the two values through the minute and
 * second accessors, which pass straight through to the pickers.
 */
package com.calvibex.ad.util.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Minutes and seconds picker that TimePickerDialog inflates from R.layout.time_picker_dialog. It
 * shows no hours, so getCurrentHour() is 0.
 */
public class TimePicker extends LinearLayout {
    private final NumberPicker minutePicker;
    private final NumberPicker secondPicker;

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        // The call order sets the on-screen order: minutes on the left, seconds on the right.
        minutePicker = addPicker(context);
        secondPicker = addPicker(context);
    }

    private NumberPicker addPicker(Context context) {
        NumberPicker picker = new NumberPicker(context);
        // Both pickers share the 0..59 range, so 5:07 is set as minute 5 and second 7.
        picker.setMinValue(0);
        picker.setMaxValue(59);
        addView(picker);
        return picker;
    }

    public void setCurrentMinute(int minute) {
        minutePicker.setValue(minute);
    }

    public void setCurrentSecond(int second) {
        secondPicker.setValue(second);
    }

    public int getCurrentHour() {
        return 0;
    }

    public int getCurrentMinute() {
        return minutePicker.getValue();
    }

    public int getCurrentSeconds() {
        return secondPicker.getValue();
    }
}
