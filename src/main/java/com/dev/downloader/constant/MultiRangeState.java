/*
 * Role a task plays in a combined multi-range request: none, parent or child.
 */
package com.dev.downloader.constant;

/**
 * 多段合并请求中的角色
 */
public enum MultiRangeState {
    None,
    Parent,
    Child,
}
