/*
 * Name/value pair used to build query strings and form bodies.
 */
package com.netease.mpay.oversea.h.time;

public interface RequestParam {
    public String getName();

    public String getValue();

}
