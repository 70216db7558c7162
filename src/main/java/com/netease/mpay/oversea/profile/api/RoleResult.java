/*
 * Result object that RoleQueryRequest returns after parsing the role map.
 */
package com.netease.mpay.oversea.profile.api;

import com.netease.mpay.oversea.data.ApiResult;

import java.util.HashMap;

public class RoleResult extends ApiResult {

    public RoleResult(HashMap<String,String> extra) {
    }
}
