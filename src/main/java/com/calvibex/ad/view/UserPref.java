/*
 * A plain Preference with no behaviour of its own, created only through the XML inflation
 * constructor.
 */
package com.calvibex.ad.view;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * The account entry at the top of the settings (key "user" in R.xml.preferences); Settings
 * handles its click.
 */
public class UserPref extends Preference {

    public UserPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
