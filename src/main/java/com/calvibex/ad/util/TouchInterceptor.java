/*
 * Blocks touch input to a RecyclerView's items once registered as an item touch listener. It
 * claims each event at interception, and its handlers then drop it.
 */
package com.calvibex.ad.util;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class TouchInterceptor implements RecyclerView.OnItemTouchListener {
    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        /* Intercept every touch so the list's children never receive it */
        return true;
    }

    /**
     * Left empty: claimed events are consumed without any action.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
    }
}
