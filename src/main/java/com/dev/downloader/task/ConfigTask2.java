/*
 * Fetches a project's JSON config over HTTP on the calling thread and loads it into the shared
 * ConfigModel2. The url is configurl, or else a template filled with projectid, with env spliced
 * into the update domain. On a successful response the etag is compared with the one stored beside
 * the cached copy: a match reuses the cache, otherwise the body is parsed and cached with its MD5
 * and etag. Failures fall back to the cached config, then to a built-in default, and useDefault
 * records which source was used.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ConfigConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ConfigTask2 {

    private static final String TAG = ConfigTask2.class.getSimpleName();

    private final ConfigModel2 config;
    private final String projectid;
    private final short oversea;
    private final String url;
    private final String configurl;

    public ConfigTask2(ConfigModel2 config, BaseModel data) {
        this(config, data.projectid, data.oversea, data.configurl, data.env);
    }

    public ConfigTask2(ConfigModel2 config, String projectid, short oversea, String configurl, String env) {
        this.config = config;
        this.projectid = projectid;
        this.oversea = oversea;
        this.configurl = configurl;
        url = getUrl(env);
    }

    private String getUrl(String env) {
        String url = configurl;
        if (TextUtils.isEmpty(url))
            url = String.format(Untitles.getUrl(oversea, "https://impression.update.example/orbit/v3/%s.cfg"), projectid);
        if (!TextUtils.isEmpty(env)) {
            String domain = Untitles.getDlDomain(oversea);
            // Inserts env as a subdomain: with env "test" and domain "d.com", "update.d.com"
            // becomes "update.test.d.com"; a url without that exact text is left unchanged.
            url = url.replace("update." + domain, "update." + env + "." + domain);
        }
        return url;
    }

    public void start() {
        LogUtil.i(TAG, "download config File");
        // execute() blocks until the response arrives, so start() holds the calling thread for the
        // whole request.
        Request request = new Request.Builder().url(url).get().tag(ConfigTask2.class, this).build();
        Call call = DownloadClient.getClient(null).newCall(request);
        try {
            Response response = call.execute();
            LogUtil.i(TAG, "onResponse: " + response);
            onResponse(response);
            response.close();
        } catch (IOException e) {
            LogUtil.e(TAG, "" + e);
            // Network failures skip the etag check and go straight to the cached or default
            // config.
            failFallback(e.getMessage());
        }
    }

    public void onResponse(Response response) throws IOException {
        String reason = null;
        boolean result = false;
        if (response.isSuccessful()) {
            String newETag = response.header("etag");
            if (newETag == null)
                newETag = "";
            // A missing etag header is treated as an empty string so it can still be encoded,
            // compared and stored.
            newETag = Base64.encodeToString(newETag.getBytes(), Base64.NO_WRAP);
            String localMD5 = null;
            String localETag = null;
            String localConfig = SpUtil.getString(projectid + "_config", null);
            // The cached etag is used only if the stored MD5 still matches the decoded cached
            // text; a changed cache yields no etag and forces the remote body to be parsed.
            if (!TextUtils.isEmpty(localConfig)) {
                localConfig = new String(Base64.decode(localConfig, Base64.NO_WRAP));
                String curMD5 = HashUtil.calculateMd5(localConfig);
                localMD5 = SpUtil.getString(projectid + "_config_md5", null);
                if (TextUtils.equals(curMD5, localMD5)) {
                    // The etag is keyed by the MD5 rather than the project, tying it to that exact
                    // content.
                    localETag = SpUtil.getString(localMD5 + "_etag", null);
                }
            }

            // An equal etag means the server copy is unchanged, so the cached text is used and the
            // body is not read.
            if (!TextUtils.isEmpty(localETag) && TextUtils.equals(newETag, localETag)) {
                try {
                    JSONObject result2 = new JSONObject(localConfig);
                    config.copy(result2);
                    config.md5 = localMD5;
                    config.etag = newETag;
                    config.append();
                    config.useDefault = false;
                    result = true;
                    LogUtil.i(TAG, "Local Config File. With the same etag. Info: " + result2);
                } catch (Exception e) {
                    reason = "Parse local config content exception";
                    LogUtil.w(TAG, reason + " : " + e);
                }
            }
            // Also reached when the cached copy failed to parse, so a bad cache can still be
            // replaced from the response body.
            if (!result) {
                try {
                    String s = response.body().string();
                    JSONObject result2 = new JSONObject(s);
                    LogUtil.i(TAG, "Remote Config File. Info: " + result2);
                    config.copy(result2);
                    config.md5 = HashUtil.calculateMd5(s);
                    config.etag = newETag;
                    config.append();
                    // Writes the three cache entries together: the Base64 text, its MD5, and the
                    // etag under the MD5 key, which the next response's comparison reads.
                    SpUtil.append(projectid + "_config", Base64.encodeToString(s.getBytes(), Base64.NO_WRAP),
                            projectid + "_config_md5", config.md5,
                            config.md5 + "_etag", newETag);
                    response.body().close();
                    config.useDefault = false;
                    result = true;
                } catch (Exception e) {
                    reason = "Parse remote config content exception";
                    LogUtil.w(TAG, reason + " : " + e);
                }
            }
        } else {
            reason = "Request remote config error: " + response.code() + "/" + response.message();
        }
        // Non-2xx responses and parse failures of both sources reach the fallback with the last
        // reason set.
        if (!result)
            failFallback(reason);
        // oversea is set on every path, including after the fallback, which sets it too.
        config.oversea = oversea;
    }

    private void failFallback(String reason) {
        try {
            String result;
            String localConfig = SpUtil.getString(projectid + "_config", null);
            // The fallback prefers the cached copy; only when none is stored is the built-in
            // default for projectid and oversea used, and then useDefault is true.
            if (!TextUtils.isEmpty(localConfig)) {
                result = new String(Base64.decode(localConfig, Base64.NO_WRAP));
                LogUtil.w(TAG, "Local Config File. Error: " + reason + ", Info: " + result);
                config.useDefault = false;
                config.copy(new JSONObject(result));
            } else {
                result = ConfigConst.getConfig(projectid, oversea);
                LogUtil.w(TAG, "Default Config File. " + reason + ", Info: " + result);
                config.useDefault = true;
                config.copy(new JSONObject(result));
            }
            config.append();
            config.oversea = oversea;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
