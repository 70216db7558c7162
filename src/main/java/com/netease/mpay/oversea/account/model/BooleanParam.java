package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.core.result.ApiResult;

public class BooleanParam extends ApiResult {
    public boolean enabled;

    public BooleanParam(boolean enabled) {
        this.enabled = enabled;
    }
}
