/*
 * Fields are public and empty; whoever inflates the row fills them before tagging.
 */
package com.calvibex.ad.holders;

import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of a two-line list row, kept in the row's tag.
 */
public class TextPairHolder {

    public TextView first;
    public TextView second;
    public RelativeLayout layout;
}
