/*
 * Holds the GM session the game hands over and builds the GM page address from it. setRoleId and
 * setGenTokenResponse fill the role id, host, token and menu list in memory, and getWholeUrl and
 * getMenus read them back. Red-dot menu ids live in SharedPreferences instead, so they survive
 * restarts. Every public method is synchronized on the instance, so UI and callback threads see
 * one consistent state.
 */
package com.netease.unisdk.gmbridge5.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.netease.unisdk.gmbridge5.log.NgLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GM 数据：游戏 genToken 的结果（host、token、悬浮窗菜单）、角色 id，以及有新消息（红点）的菜单 id（存在 SharedPreferences）
 */
public class DataManager {
    private static final String TAG = "gm_bridge#data";
    private static final String SP_NAME = "gm_bridge_data";
    private static final String KEY_RED_IDS = "red_ids";

    private final SharedPreferences mPrefs;
    private String mRoleId;
    private String mHost;
    private String mToken;
    /**
     * Replaced only when a genToken response carries a "menus" array; callers only ever get
     * copies.
     */
    private final List<Menu> mMenus = new ArrayList<Menu>();

    public static class Menu {
        public String id;
        public String name;
        public String refer;
    }

    public DataManager(Context context) {
        mPrefs = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * token 是给某个角色生成的，换角色后需重新向游戏请求
     */
    public synchronized void setRoleId(String roleId) {
        // Switching to a different role, including to or from null, drops the token, so
        // getWholeUrl returns "" until a new response arrives; setting the same role keeps it.
        if (!TextUtils.equals(mRoleId, roleId)) {
            mToken = null;
        }
        mRoleId = roleId;
    }

    /**
     * genToken 的结果：{"host":"https://..","token":"..","menus":[{"menu_id":"1","name":"..","refer":".."}]}
     */
    public synchronized void setGenTokenResponse(String response) {
        // Cleared first, so a response that is not valid JSON leaves no token and getWholeUrl
        // returns "". Missing keys become "" through optString, with the same effect.
        mHost = null;
        mToken = null;
        try {
            JSONObject json = new JSONObject(response);
            mHost = json.optString("host");
            mToken = json.optString("token");
            JSONArray menus = json.optJSONArray("menus");
            // Without a "menus" array the previous menu list stays as it was.
            if (menus != null) {
                mMenus.clear();
                for (int i = 0; i < menus.length(); i++) {
                    JSONObject item = menus.optJSONObject(i);
                    if (item != null) {
                        Menu menu = new Menu();
                        menu.id = item.optString("menu_id");
                        menu.name = item.optString("name");
                        menu.refer = item.optString("refer");
                        mMenus.add(menu);
                    }
                }
            }
        } catch (Exception e) {
            NgLog.e(TAG, "setGenTokenResponse error : " + e.getMessage());
        }
    }

    /**
     * GM 页面的完整地址：host?token=..&roleid=..&refer=..；还没有可用的 token 时返回 ""
     */
    public synchronized String getWholeUrl(String refer) {
        if (TextUtils.isEmpty(mHost) || TextUtils.isEmpty(mToken)) {
            return "";
        }
        // With host H, token T, role R and refer F this yields H?token=T&roleid=R&refer=F, each
        // value URL-encoded; an empty role or refer is left out.
        Uri.Builder builder = Uri.parse(mHost).buildUpon().appendQueryParameter("token", mToken);
        if (!TextUtils.isEmpty(mRoleId)) {
            builder.appendQueryParameter("roleid", mRoleId);
        }
        if (!TextUtils.isEmpty(refer)) {
            builder.appendQueryParameter("refer", refer);
        }
        String url = builder.build().toString();
        NgLog.d(TAG, "getWholeUrl : " + url);
        return url;
    }

    public synchronized List<Menu> getMenus() {
        return new ArrayList<Menu>(mMenus);
    }

    public synchronized void addRedIds(String menuId) {
        if (TextUtils.isEmpty(menuId)) {
            return;
        }
        // Works on a copy and writes the whole set back; re-adding an existing id still rewrites
        // it.
        Set<String> ids = getRedIds();
        ids.add(menuId);
        mPrefs.edit().putStringSet(KEY_RED_IDS, ids).apply();
    }

    public synchronized void removeRedId(String menuId) {
        Set<String> ids = getRedIds();
        if (ids.remove(menuId)) {
            mPrefs.edit().putStringSet(KEY_RED_IDS, ids).apply();
        }
    }

    public synchronized Set<String> getRedIds() {
        // Copied because the set SharedPreferences returns must not be modified; callers may
        // change the result freely.
        return new HashSet<String>(mPrefs.getStringSet(KEY_RED_IDS, Collections.<String>emptySet()));
    }
}
