/*
 * Pairs a display text with its URL; neither can change once built.
 */
package com.netease.mpay.oversea.config;

public class TextLink {
    public final String text;
    public final String url;

    public TextLink(String text, String url) {
        this.text = text;
        this.url = url;
    }
}
