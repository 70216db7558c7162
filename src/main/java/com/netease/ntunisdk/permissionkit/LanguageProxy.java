/*
 * Turns a short language code into a language and region pair and hands both to
 * PermissionTextUtils; getString then looks up permission texts through the same utility class.
 * Matching ignores case. Several codes give the same pair: ZH_HANS and ZH_CN both give zh/CN, and
 * ZH_HANT and ZH_HK both give zh/HK.
 */
package com.netease.ntunisdk.permissionkit;

import android.content.Context;

import com.netease.ntunisdk.modules.permission.utils.PermissionTextUtils;

public class LanguageProxy {
    /**
     * A null code returns at once and leaves the current setting untouched. An unrecognised code,
     * such as "it", falls through every branch and still calls setLanguageAndRegion, with both
     * values null.
     */
    public static void setLanguageCode(String language) {
        if (language == null) {
            return;
        }
        String lang = null;
        String region = null;
        if ("ZH_HANS".equalsIgnoreCase(language)) {
            lang = "zh";
            region = "CN";
        } else if ("ZH_CN".equalsIgnoreCase(language)) {
            lang = "zh";
            region = "CN";
        } else if ("ZH_HANT".equalsIgnoreCase(language)) {
            lang = "zh";
            region = "HK";
        } else if ("ZH_HK".equalsIgnoreCase(language)) {
            lang = "zh";
            region = "HK";
        } else if ("ZH_TW".equalsIgnoreCase(language)) {
            lang = "zh";
            region = "TW";
        } else if ("EN".equalsIgnoreCase(language)) {
            lang = "en";
            region = "US";
        } else if ("JA".equalsIgnoreCase(language)) {
            lang = "ja";
            region = "JP";
        } else if ("KO".equalsIgnoreCase(language)) {
            lang = "ko";
            region = "KR";
        } else if ("PT".equalsIgnoreCase(language)) { // Portuguese
            lang = "pt";
            region = "PT";
        } else if ("RU".equalsIgnoreCase(language)) {
            lang = "ru";
            region = "RU";
        } else if ("DE".equalsIgnoreCase(language)) {
            lang = "de";
            region = "DE";
        } else if ("ES".equalsIgnoreCase(language)) {
            lang = "es";
            region = "ES";
        } else if ("TH".equalsIgnoreCase(language)) {
            lang = "th";
            region = "TH";
        } else if ("VI".equalsIgnoreCase(language)) {
            lang = "vi";
            region = "VN";
        } else if ("TR".equalsIgnoreCase(language)) {
            lang = "tr";
            region = "TR";
        } else if ("HI".equalsIgnoreCase(language)) {
            lang = "hi";
            region = "IN";
        } else if ("IN".equalsIgnoreCase(language)) {
            lang = "in";
            region = "ID";
        } else if ("FR".equalsIgnoreCase(language)) {
            lang = "fr";
            region = "FR";
        }
        PermissionTextUtils.setLanguageAndRegion(lang, region);
    }

    /**
     * Passes the context and text id straight through to PermissionTextUtils.
     */
    public static String getString(Context context, int textId) {
        return PermissionTextUtils.getString(context, textId);
    }
}
