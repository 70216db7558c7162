/*
 * Callback interface with one method that hands back an OrderInfo.
 */
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo orderInfo);
}
