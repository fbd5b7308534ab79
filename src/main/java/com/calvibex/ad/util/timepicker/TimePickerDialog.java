package com.calvibex.ad.util.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.calvibex.ad.R;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Shows the custom TimePicker seeded with minutes and seconds only. On confirm, the listener gets
 * hour, minute and seconds read back from the picker.
 */
public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (they clicked on the 'Set' button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view The view associated with this listener.
         * @param hour The hour that was set.
         * @param minute The minute that was set.
         * @param seconds The seconds that was set.
         */
        void onTimeSet(TimePicker view, int hour, int minute, int seconds);
    }

    private final OnTimeSetListener listener;
    private final Calendar calendar;
    private final DateFormat timeFormat;
    private final TimePicker timePicker;
    int minute;
    int second;

    /**
     * @param context Parent.
     * @param theme the theme to apply to this dialog
     * @param listener How parent is notified.
     * @param minute Initial value of the TimePicker.
     * @param seconds Initial values of the TimePicker.
     */
    public TimePickerDialog(Context context, int theme,
                                    OnTimeSetListener listener, int minute,
                                    int seconds) {
        super(context, theme);
        // Window features must be requested before content is added, so this has to stay ahead of
        // setView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.listener = listener;
        this.minute = minute;
        this.second = seconds;

        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        calendar = Calendar.getInstance();

        setTitle("Установите время");

        // This dialog handles its own positive button in onClick.
        setButton("Установить", this);
        // A null listener means cancel only dismisses the dialog.
        setButton2(context.getText(R.string.cancel), (OnClickListener) null);


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        timePicker.setCurrentMinute(this.minute);
        timePicker.setCurrentSecond(this.second);
    }

    /**
     * Creates a new time picker dialog with the default theme.
     *
     * @param context the parent context
     * @param listener the listener to call when the time is set
     * @param minute the initial minute
     * @param seconds the initial seconds
     */
    public TimePickerDialog(Context context,
                                   OnTimeSetListener listener, int minute, int seconds) {
        // Theme 0 selects the context's default dialog theme.
        this(context, 0, listener, minute, seconds);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is wired to this listener. Without a listener, confirming just
        // closes the dialog.
        if (listener != null) {
            timePicker.clearFocus();
            listener.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), timePicker.getCurrentSeconds());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        // The keys are "minute" and "seconds". Any code reading this state must use these exact
        // strings.
        state.putInt("minute", timePicker.getCurrentMinute());
        state.putInt("seconds", timePicker.getCurrentSeconds());
        return state;
    }
}
