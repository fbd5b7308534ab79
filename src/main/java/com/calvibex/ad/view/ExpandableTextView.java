/*
 * toggle switches maxLines, measures the new height at the current width, and animates the layout
 * height from the old value to the new one. At the end it returns the height to WRAP_CONTENT.
 * collapsedMaxLines is captured on each expand, so collapsing restores whatever maxLines was in
 * effect before.
 */
package com.calvibex.ad.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A TextView that toggle() opens to all its lines and closes back to the lines it had, the height
 * change animated with the given interpolator.
 */
public class ExpandableTextView extends TextView {

    private TimeInterpolator interpolator;
    private int collapsedMaxLines;
    private boolean expanded;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void toggle() {
        int startHeight = getHeight();
        if (expanded) {
            setMaxLines(collapsedMaxLines);
        } else {
            // Captured only here, so a collapse restores the line count that was in effect when
            // the text was opened.
            collapsedMaxLines = getMaxLines();
            setMaxLines(Integer.MAX_VALUE);
        }
        expanded = !expanded;

        // The width is fixed at the current one so the lines wrap as on screen; the unspecified
        // height lets the view report its full height for the new line count.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // For example, from 120 px at 3 lines to 400 px with every line shown; collapsing runs the
        // same path in reverse.
        ValueAnimator animator = ValueAnimator.ofInt(startHeight, getMeasuredHeight());
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Needs layout params, so the view must already sit in a parent when toggle is
                // called.
                getLayoutParams().height = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Returning to WRAP_CONTENT lets later text or width changes size the view,
                // instead of it keeping the last animated pixel height.
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                requestLayout();
            }
        });
        animator.start();
    }
}
