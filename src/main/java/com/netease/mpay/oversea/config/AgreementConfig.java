/*
 * Holds the terms and privacy text links attached to a login option.
 */
package com.netease.mpay.oversea.config;

public class AgreementConfig {
    public TextLink terms;
    public TextLink privacy;
}
