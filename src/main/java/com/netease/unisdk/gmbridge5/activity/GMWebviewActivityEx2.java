package com.netease.unisdk.gmbridge5.activity;

/**
 * THEME_TRANSLUCENT != 0 时使用，在 manifest 中以半透明主题声明
 */
public class GMWebviewActivityEx2 extends GMWebviewActivity {
}
