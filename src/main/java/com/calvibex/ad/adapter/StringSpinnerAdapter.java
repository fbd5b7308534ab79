/*
 * Spinner adapter over a fixed string array that builds its views in code: white text with a
 * drop-down arrow for the selected value, and grey centred rows for the open list.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calvibex.ad.R;

public class StringSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private String[] items;
    private final Context context;

    public StringSpinnerAdapter(Context context, String[] items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    /**
     * A new TextView is built on every call and convertView is ignored; setPadding takes pixels,
     * while setTextSize(16) is in scaled pixels.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setPadding(96, 24, 96, 24);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setText(items[position]);
        view.setTextColor(Color.parseColor("#757575"));
        return view;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids stay stable only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner shows a fresh RelativeLayout holding the label, with the arrow icon
        // drawn at the label's right end.
        RelativeLayout layout = new RelativeLayout(context);
        TextView label = new TextView(context);

        label.setGravity(Gravity.CENTER);
        label.setPadding(16, 16, 16, 16);
        label.setTextSize(16);
        label.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down, 0);
        label.setText(items[position]);
        label.setTextColor(Color.parseColor("#FFFFFF"));

        layout.addView(label);
        return layout;
    }
}
