/*
 * ImageView with a text tag that loaders set before starting and compare on completion; the tag
 * starts empty.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 记录当前显示内容标签（uri + 尺寸类型）的 ImageView，异步加载完成时据此判断结果是否仍属于该控件
 */
public class TagImageView extends ImageView {
    private String customTag = "";

    public TagImageView(Context context) {
        super(context);
    }

    public TagImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCustomTag() {
        return customTag;
    }

    public void setCustomTag(String customTag) {
        this.customTag = customTag;
    }

    /**
     * 加载失败时清除标签，再次绑定同一内容时会重新加载
     */
    public void resetCustomTag(String tag) {
        // Only a matching tag is cleared, so a failure from an older load cannot wipe the tag of
        // newer content.
        if (customTag.equals(tag)) {
            customTag = "";
        }
    }
}
