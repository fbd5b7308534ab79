/*
 * An alias: PREFS_NAME and SettingConstants.settingTable name the same SharedPreferences file.
 */
package com.calvibex.ad.data;

import com.calvibex.ad.database.SettingConstants;

/**
 * The app's settings file, as the episode picker names it.
 */
public class Config {

    public static final String PREFS_NAME = SettingConstants.settingTable;
}
