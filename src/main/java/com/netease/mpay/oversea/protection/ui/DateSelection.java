/*
 * Holds a picked date as three public options set by the constructor.
 */
package com.netease.mpay.oversea.protection.ui;

public class DateSelection {
    public DateOption year;
    public DateOption month;
    public DateOption day;

    /**
     * Argument order is day, year, month.
     */
    public DateSelection(DateOption day, DateOption year, DateOption month) {
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
