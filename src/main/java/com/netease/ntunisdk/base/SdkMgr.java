package com.netease.ntunisdk.base;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Starts UniSDK: makes the channels the app ships (its channel list in assets) through their (Context)
 * constructor. The main one is getInst(); the others sit in its sdkInstMap / loginSdkInstMap by channel id.
 */
public class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    private static final String BASE_VERSION = "1.0.0";
    /** the app's channel list: "<role> <class>" a line, role main / login / second / application */
    static final String CHANNEL_LIST = "unisdk_channels";
    /** the app's UniSDK config: a JSON object of props */
    static final String CONFIG = "ntunisdk_config";

    private static volatile GamerInterface inst;
    private static volatile SdkDownload dlInst;
    private static volatile Context sContext;

    public static GamerInterface getInst() {
        return inst;
    }

    public static SdkDownload getDLInst() {
        if (dlInst == null) {
            dlInst = new SdkDownload();
        }
        return dlInst;
    }

    /** the application context of the app UniSDK runs in */
    public static Context getContext() {
        return sContext;
    }

    public static String getBaseVersion() {
        return BASE_VERSION;
    }

    public static void init(Context ctx) {
        sContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        ModulesManager.getInst().reInit(ctx);
        SdkBase main = null;
        List<SdkBase> login = new ArrayList<SdkBase>();
        List<SdkBase> second = new ArrayList<SdkBase>();
        for (String[] entry : readChannelList(ctx)) {
            String role = entry[0];
            if (!"main".equals(role) && !"login".equals(role) && !"second".equals(role)) {
                continue;
            }
            SdkBase sdk = create(entry[1], ctx);
            if (sdk == null) {
                continue;
            }
            if ("main".equals(role) && main == null) {
                main = sdk;
            } else if ("login".equals(role)) {
                login.add(sdk);
            } else {
                second.add(sdk);
            }
        }
        if (main == null) {
            // the main channel is not in the build: the first channel made stands in for it
            if (!login.isEmpty()) {
                main = login.remove(0);
            } else if (!second.isEmpty()) {
                main = second.remove(0);
            } else {
                UniSdkUtils.e(TAG, "init: no channel could be made");
                inst = null;
                return;
            }
        }
        for (SdkBase sdk : login) {
            main.loginSdkInstMap.put(sdk.getChannel(), sdk);
        }
        for (SdkBase sdk : second) {
            main.sdkInstMap.put(sdk.getChannel(), sdk);
        }
        JSONObject config = readConfig(ctx);
        for (Iterator<String> it = config.keys(); it.hasNext(); ) {
            main.doConfigVal(config, it.next());
        }
        for (SdkBase sdk : main.allChannels()) {
            sdk.doSepcialConfigVal(config);
        }
        inst = main;
        UniSdkUtils.i(TAG, "init: main=" + main.getChannel() + ", second=" + main.sdkInstMap.keySet()
                + ", login=" + main.loginSdkInstMap.keySet());
    }

    private static SdkBase create(String className, Context ctx) {
        try {
            return (SdkBase) Class.forName(className).getConstructor(Context.class).newInstance(ctx);
        } catch (ClassNotFoundException e) {
            UniSdkUtils.w(TAG, "channel not in the build: " + className);
        } catch (Throwable e) {
            UniSdkUtils.e(TAG, "channel " + className + " failed: " + e);
        }
        return null;
    }

    private static JSONObject readConfig(Context ctx) {
        try {
            InputStream in = ctx.getAssets().open(CONFIG);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "no config " + CONFIG + ": " + e);
            return new JSONObject();
        }
    }

    /** the lines of the app's channel list as {role, class}; # starts a comment */
    static List<String[]> readChannelList(Context ctx) {
        List<String[]> list = new ArrayList<String[]>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(ctx.getAssets().open(CHANNEL_LIST), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2 && !TextUtils.isEmpty(parts[0])) {
                    list.add(parts);
                }
            }
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "read " + CHANNEL_LIST + ": " + e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }
}
