package com.calvibex.ad.view;

import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;

/**
 * A line between the posts of a comments or questions list.
 */
public class CommentItemDecoration extends DividerItemDecoration {

    public CommentItemDecoration(Context context) {
        super(context, VERTICAL);
    }
}
