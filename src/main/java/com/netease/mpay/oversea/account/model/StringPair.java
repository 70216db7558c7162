/*
 * Immutable key and value strings carried together as an ApiResult.
 */
package com.netease.mpay.oversea.account.model;

import com.netease.mpay.oversea.data.ApiResult;

public class StringPair extends ApiResult {
    public final String key;
    public final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
