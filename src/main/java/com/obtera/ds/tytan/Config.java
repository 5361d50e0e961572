/*
 * Holds the names of the shared preferences files for configuration, park data and history.
 */
package com.obtera.ds.tytan;

public class Config
{
    public static String    configPrefsName = "com.obtera.ds.config";
    public static String    parkPrefsName = "com.obtera.ds.park";
    public static String    historyPrefsName = "com.obtera.ds.history";
}
