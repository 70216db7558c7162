/*
 * Holds the shared default state string "NONE" in a public static field that is not final.
 */
package com.netease.mpay.oversea.platform;

public class PlatformConstants {
    public static String defaultState = "NONE";
}
