/*
 * Returns false for the EditMediaFragment class name and true for any other fragment name.
 */
package com.netease.ntunisdk.piclib.utils;

public class FragmentSysStatusMap {
    public static boolean oriIsWhite (String oriFrag) {
        switch (oriFrag) {
            case "com.netease.ntunisdk.piclib.fragment.EditMediaFragment":
                return false;
            default:
                return true;
        }
    }
}
