package com.netease.unisdk.gmbridge5;

/**
 * 向游戏请求 GM token（游戏收到 genToken 后回调 ntSetGenTokenResponse）
 */
public interface ITokenRequest {
    void doRequest();
}
