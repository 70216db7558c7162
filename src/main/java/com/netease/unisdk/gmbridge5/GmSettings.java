/*
 * Holds mutable static settings that the host assigns before opening a page. GmBridge reads most
 * of them when it builds the webview intent and copies them into its extras. Fields without an
 * initializer start at 0 or null.
 */
package com.netease.unisdk.gmbridge5;

public class GmSettings {
	// 是否竖屏 0(默认)表示默认方向。1表示竖屏
    public static int ORIENTATION = 0;
    // 0(默认)表示从战网获取半透明属性。1表示强制半透明
    public static int THEME_TRANSLUCENT = 0;
    // 是否使用刘海短边模式（与角色无关）0：长边 1：短边
    public static int CUTOUT_MODE_SHORT_EDGES = 0;
    // 配合WithMargin参数使用，表示刘海方向上的margin值（dp）
    public static int CUTOUT_MARGIN;
    // 黑边刘海设置。（与角色无关）0取本地裁剪方案WebView不满屏；1（默认值）取本地默认方案WebView默认撑满屏。
    public static int CUTOUT_BLACK_BORDER = 1;
    // 配置CUTOUT_BLACK_BORDER=0时，背景色的颜色值。
    public static String CUTOUT_BLACK_BORDER_COLOR;
    // webview加载前的背景色
    public static String WEBVIEW_BACKGROUND_COLOR;
    // unisdk敏感权限提示弹窗的开关
    public static int ENABLE_UNISDK_PERMISSION_TIPS;
    // 业务方自定义的敏感权限弹窗提示文案
    public static String UNISDK_PERMISSION_TIPS = null;
    // 战网客户端录音权限的提示文案，此文案将会传至战网客户端显示
    public static String UNISDK_GM_PERMISSION_RECORD_TIPS = null;
    // 统计搜索时/同步获取登录信息时上报的渠道和扩展字段
    public static String USERAGENT_CHANNEL;
    /**
     * Sent together with USERAGENT_CHANNEL, as the comment above describes; if unset it stays
     * null.
     */
    public static String USERAGENT_EXTEND;
    // 统计搜索时/同步获取登录信息时上报的udid字段
    public static String USERAGENT_UDID;
    // 权限申请弹窗二次提示的文案，此文案将会传至战网客户端显示
    public static String UNISDK_PERMISSION_TIPS2;
    // 设置为1，来关闭调用getGenToken接口获得token这个过程的loading菊花效果，默认不关闭
    public static int DONT_SHOW_LOADING_DIALOG_WHEN_WAIT_TOKEN = 0;
    // 如果是1，播放视频时不设置固定横屏。如果不是1，默认行为
    public static int DONT_SET_SCREEN_ORIENTATION_SENSOR_WHEN_PLAY_VIDEO = 0;
    // 非0表示webview在一独立进程中启动。0-默认。表示webview在主进程中启动。
    public static int GM_WEBVIEW_SINGLE_PROCESS = 0;

    // scheme的前缀。内部用
    public static String GM_SCHEME_PFEFIX;
    // 是否显示加载loading
    public static int GM_SHOW_LOADING;
    // 活动页和帖子列表是否使用自定义字体。1表示使用自定义字体。
    public static int GM_USE_FONTS;
    // 如果设置为非0（比如1），说明游戏方希望启用游戏自己申请相机权限需求，游戏自己调用ActivityCompat.requestPermissions申请相机权限。
    // 如果未设置，或者设置为0，则战网sdk会自动申请。
    public static int CAMERA_PERMISSION;

    /**
     * The only final field; every other setting here can be reassigned at runtime.
     */
    public static final String VERSION = "5.1.8(1)";
	
}
