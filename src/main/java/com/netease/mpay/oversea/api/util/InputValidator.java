package com.netease.mpay.oversea.api.util;

import android.text.TextUtils;

public class InputValidator {
    /** a text the user typed is worth sending when it holds more than blanks */
    public static boolean isValid(String input) {
        return !TextUtils.isEmpty(input) && !TextUtils.isEmpty(input.trim());
    }
}
