/*
 * Callback interface with one method that receives an integer code.
 */
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}
