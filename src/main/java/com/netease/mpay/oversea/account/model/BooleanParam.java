/*
 * Wraps one mutable boolean flag as an ApiResult.
 */
package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.data.ApiResult;

public class BooleanParam extends ApiResult {
    public boolean enabled;

    public BooleanParam(boolean enabled) {
        this.enabled = enabled;
    }
}
