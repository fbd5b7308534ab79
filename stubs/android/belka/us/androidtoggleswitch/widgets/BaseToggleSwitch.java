package belka.us.androidtoggleswitch.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Stand-in for androidtoggleswitch's BaseToggleSwitch (the library is not served): a row of
 * labelled toggles; a tap on another toggle checks it and tells the listener.
 */
public abstract class BaseToggleSwitch extends LinearLayout implements View.OnClickListener {

    public interface OnToggleSwitchChangeListener {
        void onToggleSwitchChangeListener(int position, boolean isChecked);
    }

    private OnToggleSwitchChangeListener listener;
    protected int checkedPosition = -1;

    /**
     * None of the library's custom layout attributes (labels, colours, toggle width) are read
     * here; only the plain LinearLayout ones reach super.
     */
    public BaseToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLabels(ArrayList<String> labels) {
        removeAllViews();
        for (String label : labels) {
            TextView toggle = new TextView(getContext());
            toggle.setText(label);
            toggle.setGravity(Gravity.CENTER);
            toggle.setPadding(8, 16, 8, 16);
            toggle.setOnClickListener(this);
            addView(toggle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        showChecked();
    }

    public void setOnToggleSwitchChangeListener(OnToggleSwitchChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int position = indexOfChild(v);
        if (position != checkedPosition) {
            checkedPosition = position;
            showChecked();
            if (listener != null) {
                listener.onToggleSwitchChangeListener(position, true);
            }
        }
    }

    protected void showChecked() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView toggle = (TextView) getChildAt(i);
            // The colours here are fixed, while the library takes active and inactive colours from
            // its layout attributes.
            toggle.setBackgroundColor(i == checkedPosition ? Color.parseColor("#3F51B5") : Color.parseColor("#E0E0E0"));
            toggle.setTextColor(i == checkedPosition ? Color.WHITE : Color.parseColor("#424242"));
        }
    }
}
