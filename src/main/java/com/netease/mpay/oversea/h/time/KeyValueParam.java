package com.netease.mpay.oversea.h.time;

import java.io.Serializable;

public class KeyValueParam implements RequestParam , Serializable {
    private final String name;
    private final String value;

    /**
     * Constructor with the name and value.
     *
     * @param name my name
     * @param value my value
     */
    public KeyValueParam(final String name, final String value) {
        super();
        // Name is required; value may be null.
        if (name == null) {
            throw new IllegalArgumentException("Name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.name;
    }
}
