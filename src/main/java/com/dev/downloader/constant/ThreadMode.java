/*
 * Tiers that CpuCoreUtil turns into a default download thread count, scaled by CPU cores.
 */
package com.dev.downloader.constant;

/**
 * 默认线程数的档位
 */
public enum ThreadMode {
    Low,
    Balance,
    Good,
    Performance,
}
