/*
 * A name/value pair that buildQuery encodes into query or form strings.
 */
package com.netease.mcount.init;

public interface NameValue {
    String getName();

    String getValue();
}
