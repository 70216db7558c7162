/*
 * Mutable holder of dialog texts and flags. The two-argument constructor sets a title, and the
 * one-argument constructor leaves the title null and sets noTitle to true.
 */
package com.netease.mpay.oversea.widget;

public class DialogParams {
    public String message;
    public boolean noTitle = false;
    public String title;
    public String tip;
    public String positiveText;
    public String negativeText;
    public String subtitle;
    public String hint;
    public boolean passwordMode;
    public boolean editable;

    public DialogParams(String message, String title) {
        this.message = message;
        this.title = title;
        noTitle = false;
    }

    public DialogParams(String message) {
        this.message = message;
        noTitle = true;
    }
}
