/*
 * Adds a bottom offset of 8 dp under every item of a RecyclerView, converted to pixels once in the
 * constructor.
 */
package com.calvibex.ad.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space below each comment (or answer) of a list.
 */
public class CommentItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public CommentItemDecoration(Context context) {
        // At density 2.0 this is 16 px; the cast drops any fraction.
        space = (int) (8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = space;
    }
}
