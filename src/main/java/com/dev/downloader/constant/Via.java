/*
 * Where a file came from, each constant carrying a lowercase string form in value.
 */
package com.dev.downloader.constant;

/**
 * 文件来源
 */
public enum Via {
    Network("network"),
    Cache("cache"),
    Disk("disk"),
    ;

    public String value;

    Via(String value) {
        this.value = value;
    }
}
