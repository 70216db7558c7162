package com.netease.download.config;

/**
 * 旧版配置参数
 */
public class ConfigParams {
    // 大文件切片阈值，与 v3 配置 FileSplit.threshold 的默认值一致
    public long mSplitThreshold = 104857600;
}
