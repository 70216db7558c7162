/*
 * One part of a date: a numeric value used for age and validity checks, a display label, and a
 * code used in the submitted birthday string.
 */
package com.netease.mpay.oversea.protection.ui;

public class DateOption {

    public int value;
    public String label;
    public String code;
    public DateOption(int index, int value, String label, String code) {
        this.value = value;
        this.label = label;
        this.code = code;
    }
}
