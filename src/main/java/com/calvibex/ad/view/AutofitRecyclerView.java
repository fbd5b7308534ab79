/*
 * Measures as a normal RecyclerView, then sets the GridLayoutManager's span count to the measured
 * width divided by the android:columnWidth attribute.
 */
package com.calvibex.ad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A grid that fits as many columns of android:columnWidth as its width holds.
 */
public class AutofitRecyclerView extends RecyclerView {

    private GridLayoutManager manager;
    private int columnWidth;

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        // Defaults to 1 px when the attribute is missing, which also keeps the division in
        // onMeasure away from zero.
        columnWidth = array.getDimensionPixelSize(0, 1);
        array.recycle();
        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Integer division rounds down, so 1080 px with 300 px columns gives 3 spans; the result
        // is at least 1 even when the view is narrower than one column.
        manager.setSpanCount(Math.max(1, getMeasuredWidth() / columnWidth));
    }
}
