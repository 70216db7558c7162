/*
 * Formats a boolean as "1" for true or "0" for false.
 */
package com.netease.mpay.oversea.platform;

public class BoolFormatter {

    public static String toIntString(boolean b) {
        return "" + (b ? 1 : 0);
    }

}
