/*
 * Callback receiving page, target name and fields of tracked clicks.
 */
package com.netease.mcount;

import java.util.Map;

/**
 * 点击事件监听器，视图被点击并打点后回调onViewClicked
 */
public interface ViewClickListener {
    void onViewClicked(String pageName, String destName, Map<String, Object> segmentation);
}
