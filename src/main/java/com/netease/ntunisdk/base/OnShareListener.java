/*
 * Callback interface that reports one boolean result through one method.
 */
package com.netease.ntunisdk.base;

public interface OnShareListener {
    void onShareFinished(boolean success);
}
