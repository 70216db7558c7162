/*
 * Turns a JSON array of account records into AccountInfo2 objects and, on request, into LoginInfo
 * entries for those accounts that have at least one bound login type. The constructor parses
 * eagerly into a private list. toAuthAccounts only reads that list, so it can be called repeatedly
 * and builds fresh LoginInfo objects each time.
 */
package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountListParser extends ApiResult{
    private final List<AccountInfo2> accounts;

    /**
     * A null array leaves the list empty instead of failing, so toAuthAccounts then returns an
     * empty list.
     */
    public AccountListParser(JSONArray data) {
        accounts = new ArrayList<AccountInfo2>();
        parseAccounts(data);
    }

    private void parseAccounts(JSONArray data) {
        if (null == data) {
            return;
        }
        // One try block covers the whole loop. An exception partway through, such as getJSONObject
        // throwing on a non-object element, is logged and ends parsing. Records added before it
        // are kept and later elements are dropped.
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);
                if (item != null) {
                    // Missing fields fall back to the opt defaults: empty string for strings, 0
                    // for ints and false for the boolean. A missing bound_account_types array
                    // yields an empty type list.
                    ArrayList<LoginType> boundAccountTypes = parseAccountTypes(item.optJSONArray("bound_account_types"));
                    accounts.add(new AccountInfo2(
                            item.optString("id"),
                            item.optString("account"),
                            item.optString("login_token"),
                            item.optString("token"),
                            item.optString("security_email"),
                            "",
                            item.optString("bound_account_ids"),
                            0,
                            boundAccountTypes,
                            item.optBoolean("quick_login_enable"),
                            item.optInt("minor_status"),
                            item.optString("iso_code"),
                            item.optInt("age_status"),
                            item.optInt("need_bind_email"),
                            item.optInt("device_status")));
                }
            }
        }catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Order is preserved, which matters because toAuthAccounts treats element 0 as the primary
     * type. A non-integer entry is read by optInt as 0 and passed to fromCode as that code.
     */
    private static ArrayList<LoginType> parseAccountTypes(JSONArray jsonArray) {
        ArrayList<LoginType> result = new ArrayList<LoginType>();
        if (null == jsonArray){
            return result;
        }
        for(int i=0; i<jsonArray.length(); ++i) {
            result.add(LoginType.fromCode(jsonArray.optInt(i)));
        }
        return result;
    }

    public List<LoginInfo> toAuthAccounts() {
        List<LoginInfo> authAccounts = new ArrayList<>();
        for (AccountInfo2 tmp : accounts) {
            // Accounts with no bound type are left out entirely. For types [x, y], x becomes the
            // login type while both stay in the bound list.
            if (tmp.boundAccountTypes.isEmpty()) {
                continue;
            }
            LoginType type = tmp.boundAccountTypes.get(0);

            LoginInfo log = new LoginInfo.LoginInfoBuilder(tmp.id, tmp.token, tmp.loginToken, tmp.account, type, tmp.boundAccountIds,
                    tmp.boundAccountTypes, tmp.quickLoginEnabled).setSecurityEmail(tmp.securityEmail).setAgeStatus(tmp.ageStatus).setMinorStatus(tmp.minorStatus).setIsoCode(tmp.isoCode).setDeviceStatus(tmp.deviceStatus).build();
            authAccounts.add(log);
        }
        return authAccounts;
    }
}
