package com.netease.ntunisdk.ngplugin.skin;

import androidx.fragment.app.FragmentActivity;

/**
 * 包装 FragmentActivity 的皮肤代理（PluginManager 只判断类型）
 */
public class ProxyFragmentActivity extends FragmentActivity {
}
