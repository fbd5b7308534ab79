/*
 * Shows a title and subtitle taken from two parallel lists at the same index; the row count comes
 * from titles alone.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.ad.R;

import java.util.List;

public class SingleChoiceAdapter extends BaseAdapter {

    Context context;

    private final List<String> titles;
    private final List<String> subtitles;

    LayoutInflater inflater;
    /**
     * Package-private, so only this package can create it. Subtitles must have at least as many
     * entries as titles, or getView throws on the extra rows.
     */
    SingleChoiceAdapter(Context context, List<String> titles, List<String> subtitles) {
        this.context = context;
        this.titles = titles;
        this.subtitles = subtitles;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        // Only the title is returned as the item.
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflating against the parent with attachToRoot false applies its layout params without
        // adding the view.
        if (convertView == null) view = inflater.inflate(R.layout.single_choice_items, parent, false);
        TextView title = (TextView) view.findViewById(R.id.text1);
        TextView subtitle = (TextView) view.findViewById(R.id.text2);
        title.setText(titles.get(position));
        subtitle.setText(subtitles.get(position));
        return view;
    }
}
