/*
 * Builds the parameters for one download task from a JSON object and resolves the project
 * configuration that the task uses. newInstance is the only way to get an instance; it reads every
 * key with the org.json opt* calls, so a missing key falls back to a default instead of throwing.
 * After parsing, it marks whether the type is valid and drops a config URL that is not HTTPS.
 * fetchConfig then gets the per-project ConfigModel2, reusing the one in the static registry
 * unless there is none or needrefresh is set. The predicates at the end let callers branch on the
 * type, the encoding and the callback mode.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ThreadMode;
import com.dev.downloader.utils.CpuCoreUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 下载任务基础信息
 */
public class BaseModel {

    /**
     * Log tag for the warnings in newInstance and for the print output.
     */
    private static final String TAG = "BaseModel";

    // 上层对应的工程ID
    public String projectid;
    // 是否仅wifi下下载
    public boolean wifionly;
    // 日志
    public boolean logopen;
    // 是否海外
    public short oversea;
    // 上层传递的下载id
    public String downloadid;
    // 上层传递的线程数
    public short threadnum;
    // 是否强制直连下载
    public boolean notusecdn;
    // needrefresh时，是否对该单次任务强制刷新
    public boolean isrenew;
    // config文件静态地址
    public String configurl;
    // chf
    public String chf;
    // 下载类型
    protected String type;

    // 网络超时时间
    public int networkTimeout;
    // 连接超时时间
    public int connectTimeout;
    // 接受数据超时时间
    public int readTimeout;
    // dns超时时间
    public int dnsTimeout;
    // 任务优先级
    public short priority;

    // 保存文件夹路径
    public String rootpath;
    // 保存文件夹路径(SAF)
    public Uri rooturi;
    // 下载回调最小间隔时间(默认 500)
    public int callbackInterval;
    // 重试次数
    public short retry;
    // 失败转移次数
    public short failover;
    // 是否强制使用内存写入
    public boolean rammode;
    // 内存写入限制大小
    public int ramlimit;
    // 环境标签
    public String env;
    // 强制更新config
    public boolean needrefresh;
    // 多线程合并模式
    public boolean mergemode;
    // 合并文件预估大小
    public int mergespace;
    // 合并文件单文件大小限制
    public int mergemax;
    // 合并文件数量限制
    public int mergefile;
    // 下载完成时统一处理回调结果（用于合并模式）
    public boolean callbackFinishFilter;
    // 回调时间间隔
    public int callbackFinishInterval;
    // 回调数量间隔，比如下完10个回调一次
    public int callbackFinishCount;
    // 单文件：断点续传模式
    public boolean appendmode;
    // 落地文件列表做成文件
    public String dltFilelist = null;
    // 落地文件列表size
    public long dltSize = 0;
    // 落地文件列表数量
    public int dltCount = 0;
    // path偏移
    public int dltOffset = 0;
    // 下载列表是否有效 path无效会导致失败
    public boolean dltValid = true;
    // 类型为空或无效
    public boolean invalidInitType = false;
    // 网络限制配置
    public int netlimit = 0;
    // 返回的config配置
    public ConfigModel2 config = null;

    // Accept-Encoding RFC2616
    public String acceptEncodingTypeRaw; // 原始值
    /**
     * Equals acceptEncodingTypeRaw except when the raw value is "br"; newInstance then changes
     * only this copy to "identity", and isAetValid and acceptIdentity read this one.
     */
    public String acceptEncodingType; // 用户指定值 若为br 则fallback为 identity
    // 剩余空间大小
    public long availableSpaceLeft;

    /**
     * Private, so instances only come from newInstance, which fills every field.
     */
    private BaseModel() {

    }

    /**
     * A null jobject fails on the first optString call. A missing string key gives "" rather than
     * null. Boolean flags are true only when the string equals "true" ignoring case, so "1" or
     * "yes" leave them false. The callback-finish defaults depend on mergemode: with merge mode
     * and no explicit keys, the interval is 1000 and the count is 20, so useGroupCallback is on.
     * mergefile is capped at 100.
     */
    public static BaseModel newInstance(JSONObject jobject) {
        BaseModel model = new BaseModel();
        model.projectid = jobject.optString("projectid");
        model.wifionly = jobject.optString("wifionly").equalsIgnoreCase("true");
        model.logopen = jobject.optString("logopen").equalsIgnoreCase("true");
        // Defaults to -1; isOversea needs a value above 0, so a missing key, 0 and -1 all mean not
        // oversea.
        model.oversea = (short) jobject.optInt("oversea", -1);
        model.downloadid = jobject.optString("downloadid");
        // getGlobalThreadNum runs on every call, even when the key is present, because Java
        // evaluates the argument before optInt. The short cast truncates values above 32767.
        model.threadnum = (short) jobject.optInt("threadnum", getGlobalThreadNum());
        model.notusecdn = jobject.optString("notusecdn").equalsIgnoreCase("true");
        model.isrenew = jobject.optString("isrenew").equalsIgnoreCase("true");
        model.type = jobject.optString("type");
        model.configurl = jobject.optString("configurl");
        // Locale.US keeps the lowercasing independent of the device locale, so "MD5" always
        // becomes "md5".
        model.chf = jobject.optString("chf", "md5").toLowerCase(Locale.US);
        model.networkTimeout = jobject.optInt("network_timeout", 30000);
        model.connectTimeout = jobject.optInt("connect_timeout", 30000);
        model.readTimeout = jobject.optInt("read_timeout", 30000);
        model.dnsTimeout = jobject.optInt("dns_timeout", 5000);
        // Uses the package-level default of 5 when the key is absent.
        model.priority = (short) jobject.optInt("priority", getDefaultPriority());
        model.rootpath = jobject.optString("rootpath");
        String rooturl = jobject.optString("rooturl");
        // rooturi stays null when "rooturl" is missing or empty. It is parsed independently of
        // rootpath, so both can be set.
        if (!TextUtils.isEmpty(rooturl)) {
            model.rooturi = Uri.parse(rooturl);
        }
        // The default callback interval is 500.
        model.callbackInterval = jobject.optInt("callback_interval", 500);
        // The default is 2 when the key is absent.
        model.retry = (short) jobject.optInt("retry", 2);
        // Clamps retry to at least one attempt, so 0 or -3 both become 1.
        model.retry = (short) Math.max(1, model.retry);

        // 失败转移次数
        model.failover = (short) jobject.optInt("failover", 1);
        // 内存写入
        model.rammode = jobject.optString("rammode").equalsIgnoreCase("true");
        // 内存写入限制大小
        model.ramlimit = jobject.optInt("ramlimit", 1024 * 1024 * 32);
        // 环境标签
        model.env = jobject.optString("env");
        // 强制刷新
        model.needrefresh = jobject.optString("needrefresh").equalsIgnoreCase("true");
        // 单文件断点续传
        model.appendmode = jobject.optString("appendmode").equalsIgnoreCase("true");
        // 多线程合并模式
        model.mergemode = jobject.optString("mergemode").equalsIgnoreCase("true");
        // 多文件模式扩容用磁盘预估大小
        model.mergespace = jobject.optInt("mergespace", 0);
        // 多文件模式单文件大小限制
        model.mergemax = jobject.optInt("mergemax", 500 * 1024);
        // 合并文件数量限制 最多100个文件
        model.mergefile = Math.min(jobject.optInt("mergefile", 0), 100);
        // 下载完成时统一处理回调结果（用于合并模式）
        model.callbackFinishFilter = jobject.optString("callback_finish_filter").equalsIgnoreCase("true");
        // 回调时间间隔
        model.callbackFinishInterval = jobject.optInt("callback_finish_interval", model.mergemode ? 1000 : 0);
        // 回调数量间隔，比如下完10个回调一次
        model.callbackFinishCount = jobject.optInt("callback_finish_count", model.mergemode ? 20 : 0);
        // 落地文件列表
        JSONObject dlJson = jobject.optJSONObject("downlist");
        // The "downlist" object is optional. Without it, dltFilelist stays null and the size,
        // count and offset stay 0.
        if (dlJson != null) {
            // When "downlist" exists but has no "filelist", this gives "" rather than null.
            model.dltFilelist = dlJson.optString("filelist");
            model.dltSize = dlJson.optLong("size");
            model.dltCount = dlJson.optInt("count");
            model.dltOffset = dlJson.optInt("offset");
        }
        // accept-encoding
        model.acceptEncodingType = model.acceptEncodingTypeRaw = jobject.optString("accept_encoding_type").toLowerCase(Locale.US);
        // Only the working value changes. acceptEncodingTypeRaw still reads "br", so callers can
        // see what was asked for.
        if (TextUtils.equals("br", model.acceptEncodingType)) {
            LogUtil.e(TAG, "android platform not support [br] at this moment, fallback to [identity]");
            model.acceptEncodingType = "identity";
        }
        // Logs a warning and keeps the value. An empty value, meaning the key is absent, also
        // reaches this warning. For example, "deflate" is kept here and still passes isAetValid.
        if (!TextUtils.equals("gzip", model.acceptEncodingType)
                && !TextUtils.equals("system", model.acceptEncodingType) // system == gzip;
                && !TextUtils.equals("identity", model.acceptEncodingType)) {
            LogUtil.w(TAG, "android platform only support [gzip]([system]) and [identity]");
        }

        // -1 when the key is absent.
        model.availableSpaceLeft = jobject.optLong("available_space_left", -1);

        // An empty type, or one that DownloadTypeUtil rejects, only sets this flag; the model is
        // still returned.
        model.invalidInitType = TextUtils.isEmpty(model.type) || !DownloadTypeUtil.isValidBaseType(model.type);

        // Runs after configurl is read, so configurl ends up as "", null (a non-HTTPS value) or an
        // HTTPS URL.
        checkUrl(model);
        // The config field is still null here; fetchConfig fills it later.
        return model;
    }

    /**
     * Package-private so other model code can share the default priority of 5.
     */
    static short getDefaultPriority() {
        return 5;
    }

    /**
     * Maps GlobalOptions.mode to a ThreadMode for CpuCoreUtil: Low to Low, High to Good, Extreme
     * to Performance, and any other mode to Balance.
     */
    private static int getGlobalThreadNum() {
        switch (GlobalOptions.mode) {
            case Low:
                return CpuCoreUtil.getThreadNum(ThreadMode.Low);
            case High:
                return CpuCoreUtil.getThreadNum(ThreadMode.Good);
            case Extreme:
                return CpuCoreUtil.getThreadNum(ThreadMode.Performance);
            default:
                return CpuCoreUtil.getThreadNum(ThreadMode.Balance);
        }
    }

    /**
     * An empty configurl is left as "". Any non-empty value that Untitles.isHttpsUrl rejects is
     * logged and set to null.
     */
    private static void checkUrl(BaseModel model) {
        if (!TextUtils.isEmpty(model.configurl) && !Untitles.isHttpsUrl(model.configurl)) {
            LogUtil.e(TAG, "invalid configurl: " + model.configurl);
            model.configurl = null;
        }
    }

    // 获取这个任务的config
    public ConfigModel2 fetchConfig() {
        // When DownloadTypeUtil says no config is needed, the field is left as it was, which is
        // null for a new model.
        if (DownloadTypeUtil.shouldDoConfig(this)) {
            // The lookup is by projectid; an empty projectid or an empty registry gives null,
            // which forces a new fetch.
            config = ConfigModel2.getInstance(projectid);
            if (config == null || needrefresh) {
                // Builds a fresh instance and starts a ConfigTask2 on it before returning. This
                // object is not put in the registry here; only ConfigModel2.append does that.
                config = ConfigModel2.createAndFetch(this);
            } else {
                // 之前已经请求过，直接使用已有的config
                LogUtil.i(TAG, config.useDefault ? "user default config" : "user local config");
            }
        }
        return config;
    }

    /**
     * True when the type is Other, when direct connection is forced, or when there is no
     * projectid. A task without a projectid therefore counts as Other whatever its type.
     */
    public boolean isOtherType() {
        return (!TextUtils.isEmpty(type) && DownloadType.Other.value.equalsIgnoreCase(type))
                || notusecdn
                || TextUtils.isEmpty(projectid);
    }

    /**
     * True for the Update and List types, compared ignoring case.
     */
    public boolean isListType() {
        return !TextUtils.isEmpty(type)
                && (DownloadType.Update.value.equalsIgnoreCase(type)
                || DownloadType.List.value.equalsIgnoreCase(type));
    }

    /**
     * True for any of the Gdl, Gph, Gsf or Patch types, compared ignoring case.
     */
    public boolean isPatchType() {
        return !TextUtils.isEmpty(type)
                && (DownloadType.Gdl.value.equalsIgnoreCase(type)
                || DownloadType.Gph.value.equalsIgnoreCase(type)
                || DownloadType.Gsf.value.equalsIgnoreCase(type)
                || DownloadType.Patch.value.equalsIgnoreCase(type));
    }

    /**
     * True when the key was absent, because newInstance stores "" for a missing key.
     */
    public boolean noAcceptEncodingType() {
        return TextUtils.isEmpty(acceptEncodingType);
    }

    public boolean acceptIdentity() {
        return TextUtils.equals("identity", acceptEncodingType);
    }

    /**
     * Accepts "compress" and "deflate" besides the values newInstance warns about. "br" never
     * reaches this check, because newInstance turns it into "identity".
     */
    public boolean isAetValid() {
        return noAcceptEncodingType() || acceptIdentity()
                || TextUtils.equals("gzip", acceptEncodingType)
                || TextUtils.equals("system", acceptEncodingType)
                || TextUtils.equals("compress", acceptEncodingType)
                || TextUtils.equals("deflate", acceptEncodingType);
    }

    public boolean isOversea() {
        return oversea > 0;
    }

    /**
     * Either a positive count or a positive interval turns on grouped finish callbacks.
     */
    public boolean useGroupCallback() {
        return callbackFinishCount > 0 || callbackFinishInterval > 0;
    }

    public String getType() {
        return type;
    }

    /**
     * Logs the parsed fields in a single line. notusecdn, appendmode, netlimit, the encoding
     * fields, availableSpaceLeft and the validity flags are not included.
     */
    public void print() {
        StringBuilder builder = new StringBuilder();
        builder.append("Params")
                .append(" ")
                .append("projectid").append("=").append(projectid)
                .append(", ")
                .append("wifionly").append("=").append(wifionly)
                .append(", ")
                .append("logopen").append("=").append(logopen)
                .append(", ")
                .append("oversea").append("=").append(oversea)
                .append(", ")
                .append("downloadid").append("=").append(downloadid)
                .append(", ")
                .append("threadnum").append("=").append(threadnum)
                .append(", ")
                .append("isrenew").append("=").append(isrenew)
                .append(", ")
                .append("type").append("=").append(type)
                .append(", ")
                .append("configurl").append("=").append(configurl)
                .append(", ")
                .append("chf").append("=").append(chf)
                .append(", ")
                .append("networkTimeout").append("=").append(networkTimeout)
                .append(", ")
                .append("connectTimeout").append("=").append(connectTimeout)
                .append(", ")
                .append("readTimeout").append("=").append(readTimeout)
                .append(", ")
                .append("dnsTimeout").append("=").append(dnsTimeout)
                .append(", ")
                .append("priority").append("=").append(priority)
                .append(", ")
                .append("rootpath").append("=").append(rootpath)
                .append(", ")
                .append("rooturi").append("=").append(rooturi)
                .append(", ")
                .append("callbackInterval").append("=").append(callbackInterval)
                .append(", ")
                .append("retry").append("=").append(retry)
                .append(", ")
                .append("failover").append("=").append(failover)
                .append(", ")
                .append("rammode").append("=").append(rammode)
                .append(", ")
                .append("ramlimit").append("=").append(ramlimit)
                .append(", ")
                .append("env").append("=").append(env)
                .append(", ")
                .append("needrefresh").append("=").append(needrefresh)
                .append(", ")
                .append("callbackFinishFilter").append("=").append(callbackFinishFilter)
                .append(", ")
                .append("callbackFinishInterval").append("=").append(callbackFinishInterval)
                .append(", ")
                .append("callbackFinishCount").append("=").append(callbackFinishCount)
                .append(", ")
                .append("mergemode").append("=").append(mergemode)
                .append(", ")
                .append("mergespace").append("=").append(mergespace)
                .append(", ")
                .append("mergemax").append("=").append(mergemax)
                .append(", ")
                .append("mergefile").append("=").append(mergefile)
                .append(", ")
                .append("dltFilelist").append("=").append(dltFilelist)
                .append(", ")
                .append("dltSize").append("=").append(dltSize)
                .append(", ")
                .append("dltCount").append("=").append(dltCount)
                .append(", ")
                .append("dltOffset").append("=").append(dltOffset);

        LogUtil.i(TAG, builder.toString());
    }

}
