/*
 * Holds the name of a settings table as a shared static string.
 */
package com.calvibex.ad.database;

public class SettingConstants {

    public static String settingTable = "Setting";

    public SettingConstants(){
    }
}
