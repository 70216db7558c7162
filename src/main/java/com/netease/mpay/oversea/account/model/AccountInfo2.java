/*
 * Holds account data in public mutable fields. The constructor fills most of them, and the two
 * chained setters fill currentType and tag afterwards.
 */
package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.data.ApiResult;
import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class AccountInfo2 extends ApiResult {
    public String id;
    public String account;
    public String loginToken;
    public String token;
    public String securityEmail = "";
    public LoginType loginType = LoginType.UNKNOWN;
    public ArrayList<LoginType> boundAccountTypes;
    public String boundAccountIds;
    public int flags;
    public LoginType currentType = LoginType.UNKNOWN;

    public String uid;
    public String extra;
    public String tag;

    public boolean quickLoginEnabled;
    public int minorStatus;
    public String isoCode;
    public int ageStatus;
    public int needBindEmail;
    public int deviceStatus;

    /**
     * loginType, currentType, uid and tag are not set here, so loginType and currentType stay
     * UNKNOWN and uid and tag stay null. securityEmail takes the argument as given, replacing the
     * "" default.
     */
    public AccountInfo2(String id, String account, String loginToken, String token, String securityEmail,
                        String extra, String boundAccountIds, int flags, ArrayList<LoginType> boundAccountTypes, boolean quickLoginEnabled,
                        int minorStatus, String isoCode, int ageStatus, int needBindEmail, int deviceStatus) {
        this.id = id;
        this.account = account;
        this.loginToken = loginToken;
        this.token = token;
        this.securityEmail = securityEmail;
        this.boundAccountTypes = boundAccountTypes;
        this.boundAccountIds = boundAccountIds;
        this.flags = flags;
        this.extra = extra;
        this.quickLoginEnabled = quickLoginEnabled;
        this.minorStatus = minorStatus;
        this.isoCode = isoCode;
        this.ageStatus = ageStatus;
        this.needBindEmail = needBindEmail;
        this.deviceStatus = deviceStatus;
    }

    public boolean isMinorAllowed() {
        // Only status 102 disallows; every other value, 0 included, allows.
        return minorStatus != 102;
    }

    public AccountInfo2 setLoginType(LoginType loginType) {
        // Sets currentType, leaving loginType as it was, and returns this so calls can chain.
        this.currentType = loginType;
        return this;
    }

    public AccountInfo2 setTag(String tag) {
        this.tag = tag;
        return this;
    }
}
