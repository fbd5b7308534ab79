/*
 * Adds no behaviour to Preference and has only the constructor used when inflating preference XML.
 */
package com.calvibex.ad.view;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * The sign-out entry of the account page (key "logout" in R.xml.preferences_account); Account
 * handles its click.
 */
public class UserLogoutPref extends Preference {

    public UserLogoutPref(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
