/*
 * Loads a skin plugin package on a background thread and caches the result by file name. Both init
 * overloads reuse the stored PluginInfo when the same name was loaded before; otherwise they start
 * InitFileRunnable. That runnable unzips either a file path or an assets entry into the skin
 * directory and parses it through PluginCore. It accepts the package only if checkPluginFile
 * approves it and the force-shutdown flag is off. Fresh loads report to the caller's
 * PluginFileCallBack on the worker thread, while cached and null-context cases report on the
 * calling thread. PluginCore.init must run first, because the worker calls
 * PluginCore.getInstance().
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.common.skin.SkinCheckInfo;
import com.netease.ntunisdk.ngplugin.utils.PluginFileUtils;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 皮肤信息
 */

public class PluginFile {
    private String packageName = "";
    /**
     * Compared with the requested name to choose between reload and reuse; it is reset to empty
     * whenever mPluginInfo is null, so a failed load is tried again.
     */
    private String pluginName = "";
    private PluginInfo mPluginInfo;
    /**
     * True only when the last load reported success with a non-null PluginInfo; it is handed back
     * to callers on a cache hit.
     */
    private boolean isLoadPluginOK = false;
    private final String pluginKey;

    /**
     * Internal result hook that lets the worker update this object's fields before the caller's
     * callback runs.
     */
    private interface Callback {
        void onResult(boolean result, PluginInfo pluginInfo);
    }

    public PluginFile(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    /**
     * 初始化文件
     *
     * @param context       上下文
     * @param pluginName    文件名
     * @param skinCheckInfo 黑白名单
     * @param callback      回调
     */
    public void init(Context context, String pluginName, PluginLanguage pluginLanguage, SkinCheckInfo skinCheckInfo, PluginFileCallBack callback) {
        // Without a stored result, the name cache is cleared, which forces the load below even
        // when the same name is requested.
        if (mPluginInfo == null) {
            isLoadPluginOK = false;
            this.pluginName = "";
            PluginLogger.d("pluginInfo is null. need to be reloaded");
        }
        // A cache hit needs an equal name and a stored result. For example, after skin.zip loads
        // successfully, a second init with skin.zip gets the stored info at once on the caller's
        // thread.
        if (!this.pluginName.equals(pluginName)) {
            isLoadPluginOK = false;
            mPluginInfo = null;
            if (context != null) {
                new Thread(new InitFileRunnable(context, pluginName, null, pluginLanguage, new Callback() {
                    @Override
                    public synchronized void onResult(boolean result, PluginInfo pluginInfo) {
                        // A true result with null info still counts as not loaded here, but the
                        // caller is told the raw result.
                        isLoadPluginOK = result && null != pluginInfo;
                        mPluginInfo = pluginInfo;
                        callback.onFinish(result, pluginInfo);
                        // The worker may already have stored the name before parsing; either way,
                        // the next init clears it if mPluginInfo is null.
                        if (result) {
                            PluginFile.this.pluginName = pluginName;
                        }
                    }
                }, skinCheckInfo), "plugin-loading-file-thread").start();
            } else {
                // Without a context there is nowhere to unzip, so the call fails at once on the
                // calling thread.
                callback.onFinish(false, null);
                PluginLogger.detail("init plugin file. input that context is null");
            }
        } else {
            PluginLogger.detail("load skin pack resources in memory");
            callback.onFinish(isLoadPluginOK, mPluginInfo);
        }
    }

    /**
     * 初始化文件
     *
     * @param context       上下文
     * @param pluginName    文件名
     * @param packageName   皮肤包名
     * @param skinCheckInfo 黑白名单
     * @param pluginLanguage 语言/区域/字体路径
     * @param callback      回调
     */
    public void init(Context context, String pluginName, String packageName, PluginLanguage pluginLanguage, SkinCheckInfo skinCheckInfo, PluginFileCallBack callback) {
        if (mPluginInfo == null) {
            isLoadPluginOK = false;
            this.pluginName = "";
            PluginLogger.d("pluginInfo is null. need to be reloaded");
        }
        if (!this.pluginName.equals(pluginName)) {
            isLoadPluginOK = false;
            mPluginInfo = null;
            if (context != null) {
                new Thread(new InitFileRunnable(context, pluginName, packageName, pluginLanguage, new Callback() {
                    @Override
                    public synchronized void onResult(boolean result, PluginInfo pluginInfo) {
                        isLoadPluginOK = result && null != pluginInfo;
                        mPluginInfo = pluginInfo;
                        callback.onFinish(result, pluginInfo);
                    }
                }, skinCheckInfo), "plugin-loading-file-thread").start();
            } else {
                callback.onFinish(false, null);
                PluginLogger.detail("init plugin file. input that context is null");
            }
        } else {
            PluginLogger.detail("load skin pack resources in memory");
            callback.onFinish(isLoadPluginOK, mPluginInfo);
        }
    }

    /**
     * 检查皮肤包
     *
     * @param pluginInfo    皮肤包
     * @param skinCheckInfo 白黑名单
     * @return 检查是否成功
     */
    public boolean checkPluginFile(PluginInfo pluginInfo, SkinCheckInfo skinCheckInfo) {
        // 1. 没有传入白黑名单时，不做检验。
        if (null == skinCheckInfo) {
            return true;
        }

        try {
            // 2. 皮肤包不能为空
            if (null == pluginInfo || null == pluginInfo.mPackageInfo) {
                return false;
            }

            // 3.支持的兼容容器
            // 3.1 验证白名单是否支持
            boolean isSupport = false;
            PluginLogger.detail("isStrictCheckMode: " + skinCheckInfo.isStrictCheckMode());
            // Strict mode needs versionName to equal the supported version exactly. Otherwise
            // versionCode must be at least the minimum, so code 12 against minimum 10 passes. If
            // the chosen check throws, the other check is used instead and the stack trace is
            // logged.
            try {
                if (skinCheckInfo.isStrictCheckMode()) {
                    isSupport = TextUtils.equals(skinCheckInfo.getSkinSupportVersion(), pluginInfo.mPackageInfo.versionName);
                    PluginLogger.detail("skin isSupport: " + isSupport + ",SkinSupportVersion: " + skinCheckInfo.getSkinSupportVersion());
                } else {
                    isSupport = pluginInfo.mPackageInfo.versionCode >= skinCheckInfo.getMinVersion();
                    PluginLogger.detail("skin isSupport: " + isSupport + ",minVersionCode: " + skinCheckInfo.getMinVersion());
                }
            }catch (Throwable e){
                if (!skinCheckInfo.isStrictCheckMode()) {
                    isSupport = TextUtils.equals(skinCheckInfo.getSkinSupportVersion(), pluginInfo.mPackageInfo.versionName);
                    PluginLogger.detail("skin isSupport: " + isSupport + ",SkinSupportVersion: " + skinCheckInfo.getSkinSupportVersion());
                } else {
                    isSupport = pluginInfo.mPackageInfo.versionCode >= skinCheckInfo.getMinVersion();
                    PluginLogger.detail("skin isSupport: " + isSupport + ",minVersionCode: " + skinCheckInfo.getMinVersion());
                }
                PluginLogger.logStackTrace(e);
            }
            if (isSupport) {
                // 3.2 需要在皮肤签名中，能找到相同的签名
                boolean isSame;
                ArrayList<String> signatureList1 = pluginInfo.mSignatures; //皮肤包中的签名
                ArrayList<String> signatureList2 = skinCheckInfo.getSignatures(); //native中配置的签名
                // The package is accepted if any one of its signatures equals any configured
                // signature, ignoring case. An empty list on either side rejects it, and a null
                // list throws, which the outer catch turns into false.
                for (String signature : signatureList1) {
                    for (String str : signatureList2) {
                        PluginLogger.detail("signature: " + signature);
                        PluginLogger.detail("whileList: " + str);
                        isSame = signature.equalsIgnoreCase(str);
                        if (isSame) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                PluginLogger.detail("skin noSupport ");
                return false;
            }
        } catch (Exception e) {
            PluginLogger.detail("checkPluginFile throw : " + e.getMessage());
        }
        return false;
    }

    /**
     * True means skins are switched off, so run() reports failure even for a package that passed
     * the checks.
     */
    public boolean checkForceShutdownSkin(Context context) {
        return SkinUtils.getForceShutdownSkin(context);
    }

    /**
     * 异步读取皮肤
     */
    private class InitFileRunnable implements Runnable {
        Context context;
        Callback callback;
        private SkinCheckInfo skinCheckInfo;
        private String pluginName = "";

        private String packageName = "";

        private PluginLanguage pluginLanguage;

        InitFileRunnable(Context context, String fileName, String packageName, PluginLanguage pluginLanguage, Callback callBack, SkinCheckInfo skinCheckInfo) {
            this.context = context;
            this.callback = callBack;
            this.pluginName = fileName;
            this.packageName = packageName;
            this.pluginLanguage = pluginLanguage;
            this.skinCheckInfo = skinCheckInfo;
        }

        @Override
        public void run() {
            try {
                File f = new File(pluginName);
                String pluginPath;
                // 1. 外部传入的是文件，直接解压文件内容
                if (f.getParent() != null) {
                    // Without a callback, this branch does nothing at all, not even unzipping.
                    if (callback != null) {
                        setPluginFileName(pluginName);
                        PluginLogger.d("pluginFile: " + pluginName);
                        PluginInfo pkgInfo = null;
                        String pluginPath1 = null;
                        String unzipPath = PluginFileUtils.spliceSkinPath(context);
                        pluginPath1 = PluginFileUtils.unzip(pluginName, unzipPath, packageName);
                        // If unzip returns no path, pkgInfo stays null and checkPluginFile rejects
                        // it. With no check list, though, success is reported with null info.
                        if (pluginPath1 != null && !TextUtils.isEmpty(pluginPath1)) {
                            File file = new File(pluginPath1);
                            pkgInfo = PluginCore.getInstance().loadPlugin(file, context, pluginLanguage);
                        }
                        if (checkPluginFile(pkgInfo, skinCheckInfo)) {
                            if (!checkForceShutdownSkin(context)) {
                                callback.onResult(true, pkgInfo);
                            } else {
                                callback.onResult(false, null);
                            }
                        } else {
                            callback.onResult(false, null);
                        }
                    }
                    return;
                }
                // 2. 外部传入的是 assets 中的文件名
                // 2.1 先从 assets 复制并解压到外部存储
                String unzipPath = PluginFileUtils.spliceSkinPath(context);
                // Copies the asset entry out and unzips it, both into the directory from
                // spliceSkinPath.
                pluginPath = PluginFileUtils.unzipCopyFromAssets(context, pluginName, unzipPath, packageName);
                // 2.2 复制不成功，则进入默认皮肤
                if (pluginPath == null || TextUtils.isEmpty(pluginPath)) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                    return;
                }
                // Checked only after the copy, so the unzip still happens when no callback was
                // given.
                if (callback == null) {
                    return;
                }

                // 3. 将解压后的内容，读取到内存中

                setPluginFileName(pluginName);
                PluginLogger.d("pluginFile: " + pluginName);
                PluginInfo pluginInfo;
                File file = new File(pluginPath);
                // If the unzipped path does not exist, the method returns with no callback at all.
                if (file.exists()) {
                    pluginInfo = PluginCore.getInstance().loadPlugin(file, context, pluginLanguage);
                } else {
                    return;
                }
                if (checkPluginFile(pluginInfo, skinCheckInfo)) {
                    if (!checkForceShutdownSkin(context)) {
                        callback.onResult(true, pluginInfo);
                    } else {
                        callback.onResult(false, null);
                    }
                } else {
                    callback.onResult(false, null);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(false, null);
                }
                PluginLogger.detail("error when copying the skin package file, use the default skin");
            } finally {
                context = null;
            }
        }
    }

    /**
     * 设置皮肤包名
     */
    public synchronized void setPluginFileName(String pluginName) {
        this.pluginName = pluginName;
    }
}
