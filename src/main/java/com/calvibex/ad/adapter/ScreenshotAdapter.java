/*
 * Shows screenshots in a RecyclerView. Each LinkInfo URL is loaded by Picasso into the image of a
 * ScrollImageViewHolder and scaled to a fixed size. Tapping the image starts the ImageFull screen
 * with the same URL in the "url" extra. The create and bind overrides only forward to the public
 * helper methods.
 */
package com.calvibex.ad.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.holders.ScrollImageViewHolder;
import com.calvibex.ad.model.LinkInfo;
import com.calvibex.ad.ui.activity.ImageFull;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ScreenshotAdapter extends RecyclerView.Adapter {
    private List<LinkInfo> screenItems;
    private Context context;

    public ScreenshotAdapter(Context context, List<LinkInfo> screenItems) {
        this.screenItems = screenItems;
        this.context = context;
    }

    public ScrollImageViewHolder createScreenHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_screen, null);
        return new ScrollImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createScreenHolder is the only source of holders for this
        // adapter.
        bindScreenHolder((ScrollImageViewHolder) holder, position);
    }

    public void bindScreenHolder(ScrollImageViewHolder holder, int position) {
        final LinkInfo link = screenItems.get(position);

        // The size passed here is 220 by 123 dp, each value going through AppUtils.dpToPx with the
        // context. The placeholder drawable is given twice, as error and as placeholder.
        Picasso.with(context)
                .load(link.getUrl())
                .error(R.drawable.placeholder)
                .placeholder(R.drawable.placeholder)
                .resize(AppUtils.dpToPx(context, 220.0F), AppUtils.dpToPx(context, 123.0F))
                .into(holder.scrollingVerticalImage);

        // The listener is set again on every bind, replacing the one from the holder's earlier
        // item, so a tap opens the URL of the entry now shown.
        holder.scrollingVerticalImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ImageFull.class);
                intent.putExtra("url", link.getUrl());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createScreenHolder(viewGroup, viewType);
    }

    @Override
    public int getItemCount() {
        // Unlike RecommendAdapter, there is no null check here, so the list must not be null.
        return screenItems.size();
    }
}
