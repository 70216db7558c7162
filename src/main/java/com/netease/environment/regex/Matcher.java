/*
 * Abstract contract whose subclasses report the current match's bounds and text.
 */
package com.netease.environment.regex;

/**
 * 一次匹配的结果；find() 推进到下一处匹配
 */
public abstract class Matcher {
    public abstract int start();

    public abstract int end();

    public abstract boolean find();

    public abstract String group();
}
