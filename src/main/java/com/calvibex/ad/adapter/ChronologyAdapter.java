/*
 * Shows a numbered list of chronology entries, and tapping a row opens the Details screen with
 * that entry's id. Entries whose id is the text "null" get the card color instead of the text
 * color and ignore taps. Rows are recycled through a ViewHolder stored in the row's tag.
 */
package com.calvibex.ad.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.UserInfo;
import com.calvibex.ad.ui.activity.Details;

import java.util.ArrayList;

public class ChronologyAdapter extends BaseAdapter {
    private ArrayList<UserInfo> items;
    private Context context;

    /**
     * The list is kept by reference, not copied. The context must be an Activity, because getView
     * casts it to one for the theme colors.
     */
    public ChronologyAdapter(Context context, ArrayList<UserInfo> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chronology, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.ruTitle);
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserInfo info = items.get(position);

        // A new listener is set on every bind, so a recycled row opens the entry it now shows
        // rather than the one it was first built for.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!info.getId().equals("null")){
                    Intent intent = new Intent(context, Details.class);
                    intent.putExtra("id", info.getId());
                    context.startActivity(intent);
                }
            }
        });

        if(!info.getId().equals("null")){
            holder.title.setTextColor(context.getResources().getColor(ThemeUtils.getTextColorRes((Activity) context)));
            // Numbering is 1-based from the position: position 0 with title T reads '#1 T'.
            holder.title.setText("#" + (position + 1) + " " + info.getTitle());
        }

        else{
            holder.title.setTextColor(context.getResources().getColor(ThemeUtils.getCardColorRes((Activity) context)));
            holder.title.setText("#" + (position + 1) + " " + info.getTitle());
        }
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        RelativeLayout layout;
    }
}
