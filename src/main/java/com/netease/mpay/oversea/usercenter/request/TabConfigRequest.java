/*
 * Fetches the user center's tab layout for a device and parses it into a TabConfig. It sends a
 * writable flag that is "1" only for a logged-in, valid user who holds storage write permission.
 * User credentials are attached only when both uid and token are present. Parsing walks the
 * user_center.tab array and hands each entry to PageInfo.parse together with the config's own tab
 * list.
 */
package com.netease.mpay.oversea.usercenter.request;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.h.time.KeyValueParam;
import com.netease.mpay.oversea.h.time.RequestParam;
import com.netease.mpay.oversea.net.ApiRequest;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.page.PageInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabConfigRequest extends ApiRequest<TabConfig> {

    String deviceId;
    private LoginInfo userInfo;

    public TabConfigRequest(String deviceId, LoginInfo userInfo){
        super(0, "/api/games/user_center/tab_config");
        this.deviceId = deviceId;
        this.userInfo = userInfo;
    }

    @Override
    protected TabConfig parseResponse(Context context, JSONObject resp) throws JSONException {
        JSONArray tabsJSONArray = null;
        // getJSONObject throws JSONException when user_center is missing. A response without it
        // therefore fails to parse rather than yielding an empty config.
        JSONObject ucObjectJSON = resp.getJSONObject("user_center");
        if (ucObjectJSON != null) {
            tabsJSONArray = ucObjectJSON.optJSONArray("tab");
        }

        // This is built even without a tab array, in which case the result holds only the
        // constructor's loading page.
        TabConfig tabConfig = new TabConfig();

        if (tabsJSONArray != null) {
            int tabCount = tabsJSONArray.length();
            for (int i = 0; i < tabCount; i++) {
                // The config's live tabs list is passed into PageInfo.parse. A tab whose parse
                // returns non-null gets its parentKey set to its own key, and its key appended to
                // tabNames.
                PageInfo tabPage = PageInfo.parse("", tabsJSONArray.getJSONObject(i), tabConfig.tabs);
                if (tabPage != null) {
                    tabPage.parentKey = tabPage.key;
                    tabConfig.addTabName(tabPage.key);
                }
            }
        }

        return tabConfig;
    }

    @Override
    protected ArrayList<RequestParam> buildParams(Context context) {
        ArrayList<RequestParam> params = new ArrayList<RequestParam>();
        // The user counts as a guest when there is no LoginInfo or when it reports itself invalid.
        boolean isGuestLogin = userInfo == null ||(userInfo != null && !userInfo.isValid());
        // writable is "1" only when all three hold: WRITE_EXTERNAL_STORAGE is granted, userInfo
        // exists, and it is not a guest. For example, permission granted but isValid false gives
        // "0".
        params.add(new KeyValueParam("writable", (NetworkUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && userInfo != null && !isGuestLogin) ? "1" : "0"));
        params.add(new KeyValueParam("device_id", deviceId));
        // Credentials depend on non-empty uid and token, not on isValid. An invalid user with both
        // fields set still sends them while writable stays "0".
        if (userInfo != null && !TextUtils.isEmpty(userInfo.uid) && !TextUtils.isEmpty(userInfo.token)) {
            params.add(new KeyValueParam("user_id", userInfo.uid));
            params.add(new KeyValueParam("token", userInfo.token));
        }
        return params;
    }
}
