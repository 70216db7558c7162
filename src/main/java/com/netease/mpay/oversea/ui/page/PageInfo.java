/*
 * Describes one entry of the user-center configuration. parse() reads a JSON node with defaults
 * for absent fields, passes its three icon URLs to the session cache, and recursively parses the
 * "entrance" array into child entries. Each child records its parent's key, and the parent lists
 * the keys of the children that parsed. Every valid node is appended to a shared list, and
 * displayName is resolved once from the key through PageRouter. The remaining helpers classify
 * entries by key, group and open method.
 */
package com.netease.mpay.oversea.ui.page;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import com.netease.mpay.oversea.config2.SdkContext;

public class PageInfo {
    public final String key;
    public final String icon;
    public final String iconPressed;
    public final String url;
    public final int status;
    public final int type;
    public final String text;
    public final String iconDisabled;
    public final boolean forceShow;
    public final int openMethod;
    /**
     * parse() sets parentKey on child entries, and PageItem.setGroup overwrites group, so these
     * two stay mutable.
     */
    public String parentKey;
    public String group;
    public final String displayName;
    /**
     * Holds only the keys of children that parsed to a non-null entry.
     */
    public ArrayList<String> childKeys;

    public PageInfo(String key, String group, int type, String text, int status,
                    int openMethod, String unableToText, String icon, String iconPressed, String iconDisabled,
                    String url, boolean forceShow) {
        this.key = key;
        this.icon = icon;
        this.iconPressed = iconPressed;
        this.url = url;
        this.type = type;
        this.group = group;
        this.status = status;
        this.text = text;
        this.iconDisabled = iconDisabled;
        this.forceShow = forceShow;
        this.openMethod = openMethod;
        this.childKeys = new ArrayList<>();
        // Computed once from the final key, so it never needs recomputing.
        this.displayName = this.resolveDisplayName();
    }

    /**
     * Children are appended to all before their parent. For {"key":"a","entrance":[{"key":"b"}]}
     * all becomes [b, a], b gets group "a" and parentKey "a", and a.childKeys is ["b"].
     */
    public static PageInfo parse(String groupKey, JSONObject jsonObject, ArrayList<PageInfo> all) {
        if (jsonObject == null) {
            return null;
        } else {
            String icon = jsonObject.optString("icon");
            // Icons are cached before the key check, so even a node dropped for an empty key has
            // its icons cached.
            SdkContext.getSessionState().cacheIcon(icon);
            String iconPressed = jsonObject.optString("icon_pressed");
            SdkContext.getSessionState().cacheIcon(iconPressed);
            String iconDisabled = jsonObject.optString("icon_disabled");
            SdkContext.getSessionState().cacheIcon(iconDisabled);
            String url = jsonObject.optString("url");
            int status = jsonObject.optInt("status");
            int type = jsonObject.optInt("type");
            // Defaults for absent fields: open_method 2, force_show true, and status and type 0.
            int openMethod = jsonObject.optInt("open_method", 2);
            String key = jsonObject.optString("key");
            String text = jsonObject.optString("text");
            String unableToText = jsonObject.optString("unable_prompt");
            boolean forceShow = jsonObject.optBoolean("force_show", true);
            if (TextUtils.isEmpty(key)) {
                return null;
            } else {
                PageInfo pageInfo = new PageInfo(key, groupKey, type, text, status, openMethod, unableToText, icon, iconPressed, iconDisabled, url, forceShow);

                try {
                    // A non-object element makes getJSONObject throw, which stops the loop.
                    // Children parsed before it are kept, and the parent is still returned.
                    JSONArray subItems = jsonObject.optJSONArray("entrance");
                    if (subItems != null) {
                        int count = subItems.length();

                        for(int i = 0; i < count; ++i) {
                            JSONObject subObj = subItems.getJSONObject(i);
                            PageInfo child = parse(key, subObj, all);
                            if (child != null) {
                                child.parentKey = pageInfo.key;
                                pageInfo.childKeys.add(child.key);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(key)) {
                    return null;
                } else {
                    all.add(pageInfo);
                    return pageInfo;
                }
            }
        }
    }

    public static PageInfo createLoading() {
        // Builds a synthetic entry with type -1, status 1, open method 2 and an empty group.
        return new PageInfo("loading", "", -1, "", 1, 2, "", "", "", "", "", true);
    }

    public static PageInfo createNavigation() {
        return new PageInfo("navigation", "", -1, "", 1, 2, "", "", "", "", "", true);
    }

    protected String resolveDisplayName() {
        return PageRouter.resolvePageClassName(this.key);
    }

    public boolean isHome() {
        return "home".equals(this.key);
    }

    public boolean isExternalOpen() {
        // PageManager.switchTo opens these entries' URL in a browser instead of loading a page.
        return this.openMethod == 3;
    }

    public boolean isLoginGate() {
        // True only for the logout and quick_login entries in the home group.
        return "home".equals(this.group) && ("logout".equals(this.key) || "quick_login".equals(this.key));
    }

    public static boolean isEmailKey(String value) {
        // True for a non-empty value starting with the hydra_email_ prefix.
        return !TextUtils.isEmpty(value) && value.startsWith("hydra_email_");
    }

    public String getGroup() {
        return this.group;
    }
}
