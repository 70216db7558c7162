/*
 * Empty subclass; every behavior comes from the inherited WeChatEntryActivity.
 */
package com.netease.ma100asia.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity {
}
