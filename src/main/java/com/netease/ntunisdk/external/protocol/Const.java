/*
 * Holds the protocol library's shared string constants: the library version, two remote endpoints,
 * asset and file names, JSON field keys, placeholder tags, string resource names, HTTP header
 * names and two HTML page templates. Every member is a static final String set from a literal, so
 * it is a compile-time constant that Java copies into calling classes, and a changed value only
 * takes effect once those callers are recompiled. The class keeps no state.
 */
package com.netease.ntunisdk.external.protocol;

/**
 *
 * 协议库常量
 */

@SuppressWarnings("unused")
public final class Const {
    /** 协议版本 */
    public static final String VERSION = "4.2.1";
    /** 协议配置接口地址 */
    public static final String PROTOCOL_CONFIG = "https://terms-config.example/api/config";
    /**
     * Second remote endpoint, a bare https origin with no path, unlike PROTOCOL_CONFIG.
     */
    public static final String WHO_AM_I = "https://client-address.example";

    /** 默认协议文件名 */
    public static final String PROTOCOL_DEFAULT_FILE_NAME = "unisdk_protocol_default_txt";
    public static final String PROTOCOL_DEFAULT = "";
    /** 协议加载和展示的 html 模版 */
    public static final String HTML_TEMPLATE = "<!DOCTYPE html>\n<html %s><head><meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=%d\"/></head><body style=\"word-wrap:break-word;\">%s</body></html>";
    /** 协议加载 html 从目录读取 */
    public static final String HTML_LOCAL_PATH = "file:///android_asset/";

    public static final String PROTOCOL_CLASS_DOWNLOAD = "";
    public static final String PROTOCOL_CLASS_UPLOAD = "";

    // 协议中的占位符
    /** 游戏名 */
    public static final String GAME_NAME_TAG = "{game_name}";
    /** 平台名 */
    public static final String ISSUER_TAG = "{issuer}";

    /**
     * This value and the next five are key or resource names, not data, so callers read settings
     * under exactly these spellings.
     */
    public static final String PROTOCOL_LAUNCHER_ACTIVITY = "gameLauncherActivity";
    public static final String PROTOCOL_APP_CHANNEL = "protocolAppChannel";
    public static final String PROTOCOL_PUBLISH = "protocolPublishArea";
    public static final String PROTOCOL_JF_GAME_ID = "protocolJFGameId";
    public static final String LAUNCHER_LOCAL_PROTOCOL_DEFAULT = "default_protocol";
    /**
     * A file name with a .json extension, next to the zip name in LAUNCHER_LOCAL_PROTOCOL.
     */
    public static final String LAUNCHER_LOCAL_DEFAULT_PROP = "protocol_launcher.json";

    /** 启动器本地默认协议压缩包 */
    public static final String LAUNCHER_LOCAL_PROTOCOL = "local_protocol_default.zip";

    /** 启动器文件 BASE64 */
    public static final String FULL_TEXT_BASE64_HTTPS_URL = "FullTextBase64HttpsUrl";
    /** 启动器 tip 文件 BASE64 */
    public static final String FULL_TEXT_THANKS_BASE64_HTTPS_URL = "FullTextThanksBase64HttpsUrl";
    /** 启动器待更新文件 BASE64 */
    public static final String FULL_TEXT_UPDATE_BASE64_HTTPS_URL = "FullTextUpdateBase64HttpsUrl";

    /**
     * Key name only; the host list itself is read from data under this key.
     */
    public static final String ADD_PARAMS_HOSTS = "AddParamsHosts";
    /** @param APP_KEY app key */
    public static final String APP_KEY = "app_key";
    /** @param APP_CHANNEL 渠道名称 */
    public static final String APP_CHANNEL = "app_channel";
    /** @param CHANNEL_ID 渠道 ID */
    public static final String CHANNEL_ID = "channel_id";
    /** @param PLATFORM 平台 */
    public static final String PLATFORM = "platform";
    /** @param GAMEID 游戏 id */
    public static final String GAMEID = "gameid";
    /** @param PROTOCOL_NAME 协议类型 名称 */
    public static final String PROTOCOL_NAME = "ProtocolName";
    /** @param PROTOCOL_URL 协议地址 */
    public static final String PROTOCOL_URL = "ProtocolUrl";
    /** @param PROTOCOL 协议内容 */
    public static final String PROTOCOL = "protocol";

    /**
     * Lower-case key, while most protocol record keys below are capitalised (Id, Hash, VersionId);
     * org.json key lookups are case-sensitive, so keep each spelling exact.
     */
    public static final String BASE_PROTOCOL = "base_protocol";

    /** 国别 */
    public static final String COUNTRY = "country";
    /**
     * Capitalised like the record fields that follow.
     */
    public static final String SCENES = "Scenes";
    /** id */
    public static final String ID = "Id";
    /** 版本 id */
    public static final String VERSION_ID = "VersionId";
    /** 父级协议 id */
    public static final String PARENT_ID = "ParentId";
    /** hash 值 */
    public static final String HASH = "Hash";
    /** hash 值 */
    public static final String HASH_THANKS = "HashThanks";
    /** hash 值 */
    public static final String HASH_UPDATE = "HashUpdate";
    /** 上一个重大版本 id */
    public static final String PREV_MAJOR_CHANGE_ID = "PrevMajorChangeId";
    /** 是否为小变更 */
    public static final String IS_MINOR_CHANGE = "IsMinorChange";
    /** 协议类型 唯一标识 */
    public static final String IDENTIFIER = "Identifier";
    /** 协议类型 别名 */
    public static final String ALIAS = "Alias";
    /** 子协议 */
    public static final String SUB_PROTOCOL = "SubProtocol";

    /**
     * Lower-case, like BASE_PROTOCOL and COUNTRY, unlike the capitalised record keys around it.
     */
    public static final String DATA = "data";
    /** 主要为多语言 */
    public static final String I18N = "i18n";
    /** 显示名称 */
    public static final String DISPLAY_NAME = "DisplayName";
    /** 界面样式 */
    public static final String UI_STYLE = "UiStyle";
    /** 文字位置 */
    public static final String TEXT_ALIGN = "TextAlign";

    /** 是否隐藏启动器 logo */
    public static final String HIDE_LOGO = "hide_logo";


    // ---------------- protocol string

    public static final String UNISDK_PROTOCOL_MISSING_REQUIRED = "unisdk_protocol_missing_required";
    /**
     * Each UNISDK_PROTOCOL_* value is its constant's name in lower case, as with
     * UNISDK_PROTOCOL_MISSING_REQUIRED, so a new entry should follow the same pattern.
     */
    public static final String UNISDK_PROTOCOL_CONFIRM = "unisdk_protocol_confirm";
    public static final String UNISDK_PROTOCOL_TITLE = "unisdk_protocol_title";
    public static final String UNISDK_PROTOCOL_REQUIRED = "unisdk_protocol_required";
    public static final String UNISDK_PROTOCOL_OPTIONAL = "unisdk_protocol_optional";
    public static final String UNISDK_PROTOCOL_ACCEPT = "unisdk_protocol_accept";
    public static final String UNISDK_PROTOCOL_ACCEPT_ALL = "unisdk_protocol_accept_all";
    public static final String UNISDK_PROTOCOL_REJECT = "unisdk_protocol_reject";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_MSG = "unisdk_protocol_reject_confirm_msg";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_OK = "unisdk_protocol_reject_confirm_ok";
    public static final String UNISDK_PROTOCOL_REJECT_CONFIRM_BACK = "unisdk_protocol_reject_confirm_back";

    /**
     * Takes two %s arguments, html attributes and then body, while HTML_TEMPLATE takes three, %s,
     * %d and %s; here the viewport is fixed to device width with zoom disabled. For example,
     * String.format(HTML_TEMPLATE, HTML_RTL, 360, body) gives <html dir="rtl" lang=""> with
     * width=360.
     */
    public static final String HTML_TEMPLATE_OLD = "<!DOCTYPE html >\n" +
            "<html %s>\n" +
            "<head>\n" +
            "<meta charset=\"UTF-8\"/><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=0\"/></head><body style=\"word-wrap:break-word;\">%s</body></html>";
    /**
     * Fills the first %s of either template to lay the page out right to left.
     */
    public static final String HTML_RTL = "dir=\"rtl\" lang=\"\"";

    // ---------------- http

    public static final String CLASS_LIST = "class_list";

    /**
     * Standard HTTP header names and values: gzip is the value sent under Accept-Encoding, and the
     * conditional headers If-None-Match and If-Modified-Since carry back a stored ETag or
     * Last-Modified value.
     */
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    public static final String HTML_CONTENT_TYPE = "text/html";
    public static final String ACCEPT_ENCODING_GZIP = "gzip";
    public static final String WEB_URL = "webURL";
    public static final String PROJECT = "project";
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String LAST_MODIFIED = "Last-Modified";
    public static final String ETAG = "ETag";
    /**
     * The word empty, not an empty string, so compare it with equals against this literal.
     */
    public static final String EMPTY = "empty";


    /**
     * Key string in camel case; its exact spelling must match wherever it is read.
     */
    public static final String ON_PAGE_ERROR = "onPageError";

}
