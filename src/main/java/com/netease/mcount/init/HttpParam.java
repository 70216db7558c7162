/*
 * Immutable name/value pair for request parameters. The name must be non-null, and a null name
 * fails at construction with IllegalArgumentException.
 */
package com.netease.mcount.init;

import java.io.Serializable;

public class HttpParam implements NameValue, Serializable {

    private final String name;
    private final String value;

    public HttpParam(final String name, final String value) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
	public String getValue() {
        return this.value;
    }
}
