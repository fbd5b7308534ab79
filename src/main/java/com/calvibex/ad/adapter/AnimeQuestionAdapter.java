/*
 * Shows a list of ItemDetail entries, one row per entry with only its title, in a row layout
 * inflated from item_question_anime. Rows are recycled: a new row stores a ViewHolder in its tag
 * so later binds skip the findViewById lookup.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.model.ItemDetail;

import java.util.List;

public class AnimeQuestionAdapter extends BaseAdapter {

    private List<ItemDetail> questions;
    private LayoutInflater inflater;
    private Context context;

    public AnimeQuestionAdapter(Context context, List<ItemDetail> questions) {
        this.questions = questions;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int location) {
        return questions.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the id, so an entry's id changes whenever entries before it
        // are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Only a brand-new row is inflated and given a holder; a recycled row takes the else
            // branch and reuses the holder already stored in its tag.
            convertView = inflater.inflate(R.layout.item_question_anime, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ItemDetail item = questions.get(position);
        holder.titleView.setText(item.getTitle());
        return convertView;
    }

    static class ViewHolder {
        TextView titleView;
    }
}
