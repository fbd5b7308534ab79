package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for androidtoggleswitch's ToggleSwitch (the library is not served): one toggle of the
 * row is checked at a time.
 */
public class ToggleSwitch extends BaseToggleSwitch {

    public ToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCheckedTogglePosition(int position) {
        checkedPosition = position;
        showChecked();
    }
}
