/*
 * Fills a list widget with one title row per NameInfo entry. A row view is inflated only when none
 * is offered for reuse, and its title view is found once and kept in a holder stored as the view's
 * tag. Reused rows take that holder back from the tag.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.model.NameInfo;

import java.util.ArrayList;

public class RelatedAdapter extends BaseAdapter {

    private ArrayList<NameInfo> relatedItems;
    private LayoutInflater inflater;

    private Context context;

    public RelatedAdapter(Context context, ArrayList<NameInfo> relatedItems) {
        this.relatedItems = relatedItems;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return relatedItems.size();
    }

    @Override
    public Object getItem(int i) {
        return relatedItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions themselves.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // This holder is only filled on the inflate branch; the reuse branch replaces it with the
        // one from the tag.
        RelatedHolder holder = new RelatedHolder();

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_related, null);

            holder.title = (TextView) convertView.findViewById(R.id.title);

            convertView.setTag(holder);

        } else {
            holder = (RelatedHolder) convertView.getTag();
        }

        final NameInfo item = relatedItems.get(position);

        holder.title.setText(item.getTitle());

        return convertView;
    }

    static class RelatedHolder {
        TextView title;
    }
}
