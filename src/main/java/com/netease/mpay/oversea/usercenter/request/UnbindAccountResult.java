/*
 * Carries an unbind response's account name, its bound ids as raw JSON text (null when absent) and
 * its remaining bound login types. The getters return the stored list itself, not a copy.
 */
package com.netease.mpay.oversea.usercenter.request;

import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class UnbindAccountResult extends ApiResult {
    private ArrayList<LoginType> boundTypes;
    private String account;
    private String boundIds;

    public UnbindAccountResult(String account, String boundIds,ArrayList<LoginType> boundTypes) {
        this.boundTypes = boundTypes;
        this.account = account;
        this.boundIds = boundIds;
    }

    public String getAccount() {
        return account;
    }

    public String getBoundIds() {
        return boundIds;
    }

    public ArrayList<LoginType> getBoundTypes() {
        return boundTypes;
    }
}
