/*
 * Single no-argument callback, fired as the GM web page goes away.
 */
package com.netease.unisdk.gmbridge5;

/**
 * GM 网页界面关闭时回调
 */
public interface IWebCloseListener {
    void onWebClose();
}
