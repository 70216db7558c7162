/*
 * Holds whether the minor-area feature is on; it defaults to true.
 */
package com.netease.mpay.oversea.config;

public class MinorAreaConfig {
    public boolean enabled = true;
}
