package com.heinrichreimersoftware.materialintro.view.parallax;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for material-intro's ParallaxLinearLayout (the library is not served): a plain
 * LinearLayout, the root of the intro slide layout.
 */
public class ParallaxLinearLayout extends LinearLayout {

    /**
     * There is no parallax here; the library's layout shifts its children with the page offset.
     */
    public ParallaxLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
