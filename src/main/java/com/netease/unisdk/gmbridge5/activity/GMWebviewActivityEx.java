package com.netease.unisdk.gmbridge5.activity;

/**
 * Android 8.0 上 targetSdkVersion >= 27 时使用：半透明 Activity 在 8.0 上不能固定方向，
 * 所以本类不设置屏幕方向（GMWebviewActivity 中以 instanceof 判断）
 */
public class GMWebviewActivityEx extends GMWebviewActivity {
}
