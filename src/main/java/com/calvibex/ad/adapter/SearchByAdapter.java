/*
 * Lists MediaInfo entries as name and description pairs using the shared TextPairHolder. The
 * holder is kept in each row's tag, so its views are found only when the row is first inflated.
 * Tapping a row starts the Main screen and passes the entry's name as the "search_by_query" extra.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.holders.TextPairHolder;
import com.calvibex.ad.model.MediaInfo;
import com.calvibex.ad.ui.activity.Main;

import java.util.ArrayList;

public class SearchByAdapter extends BaseAdapter {

    private ArrayList<MediaInfo> searchItems;

    private Context context;

    public SearchByAdapter(Context context, ArrayList<MediaInfo> searchItems) {
        this.searchItems = searchItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return searchItems.size();
    }

    @Override
    public Object getItem(int i) {
        return searchItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TextPairHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_by, null);

            holder = new TextPairHolder();

            holder.first = (TextView) convertView.findViewById(R.id.name);
            holder.second = (TextView) convertView.findViewById(R.id.desc);

            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item);

            convertView.setTag(holder);

        } else {
            // Rows reaching this branch were inflated above, so their tag holds a TextPairHolder.
            holder = (TextPairHolder) convertView.getTag();
        }

        // The item is final so the click listener below can capture it. The listener is rebuilt on
        // each call, so a reused row opens the entry it now shows.
        final MediaInfo item = searchItems.get(position);

        holder.first.setText(item.getName());
        holder.second.setText(item.getDescription());

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Main.class);
                intent.putExtra("search_by_query", item.getName());
                context.startActivity(intent);
            }
        });

        return convertView;
    }
}
