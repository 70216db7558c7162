/*
 * Holds one account's id, nickname, icon, in-game flag and remark, and the static obj2Json copies
 * them into a JSON object under matching keys; fields left unset serialize as empty strings or
 * false.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/** A player account (own or a friend's) a login channel reports */
public class AccountInfo {
    /**
     * Log tag passed to UniSdkUtils.e when building the JSON fails.
     */
    private static final String TAG = "UniSDK AccountInfo";

    private String accountId = "";
    private String nickname = "";
    private String icon = "";
    private boolean inGame = false;
    private String remark = "";

    public String getAccountId() { return accountId; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean isInGame() { return inGame; }
    public void setInGame(boolean inGame) { this.inGame = inGame; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }

    public static JSONObject obj2Json(AccountInfo a) {
        JSONObject json = new JSONObject();
        // A null account yields an empty JSON object instead of throwing.
        if (a == null) {
            return json;
        }
        try {
            json.put("accountId", a.accountId);
            json.put("nickname", a.nickname);
            json.put("icon", a.icon);
            json.put("inGame", a.inGame);
            json.put("remark", a.remark);
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "obj2Json: " + e.getMessage());
        }
        return json;
    }
}
