/*
 * Serializable base type for API result objects; only subclasses can instantiate it.
 */
package com.netease.mpay.oversea.data;

import java.io.Serializable;

public class ApiResult implements Serializable {
    protected ApiResult() {}
}
