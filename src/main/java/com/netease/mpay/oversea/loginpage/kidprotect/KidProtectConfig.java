/*
 * Holds the kid-protection settings parsed from the server: country entries, a map from key to
 * minor type, privacy text and a default birthday.
 */
package com.netease.mpay.oversea.loginpage.kidprotect;

import android.text.TextUtils;

import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.loginpage.CountryCode;

import java.util.ArrayList;
import java.util.HashMap;

public class KidProtectConfig extends ApiResult {
    public ArrayList<CountryCode> countryCodes;
    public HashMap<String, Integer> minorMapping;
    public String privacyText;
    public String defaultBirthday = "01012000";

    public KidProtectConfig(ArrayList<CountryCode> countryCodes, HashMap<String, Integer> minorMapping,
                            String privacyText, String defaultBirthday) {
        this.countryCodes = countryCodes;
        this.privacyText = privacyText;
        this.minorMapping = minorMapping;
        // A null or empty argument keeps the field's "01012000" default.
        if (!TextUtils.isEmpty(defaultBirthday)) {
            this.defaultBirthday = defaultBirthday;
        }
    }

}
