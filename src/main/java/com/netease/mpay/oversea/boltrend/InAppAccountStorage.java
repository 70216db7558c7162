/*
 * Reads history accounts from a file in the app-private "neshusers" directory and keeps the
 * transferred flag as a boolean in private SharedPreferences. The file name is the app id followed
 * by "neshhistoryaccounts.dat". A missing file, or a failure before parsing, yields an empty list.
 */
package com.netease.mpay.oversea.boltrend;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

class InAppAccountStorage {
    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("sp_nesh_auto_account", Context.MODE_PRIVATE);
    }

    public List<BoltrendUtils.UserInfo> getHistoryAccounts(Context context) {
        Logger.log("Boltrend_InApp Enter getHistoryAccounts...");

        List<BoltrendUtils.UserInfo> mAccountInfoInApp = new ArrayList<>();
        // getDir creates the directory if it is absent.
        String mAltusersDir = context.getDir("neshusers", Context.MODE_PRIVATE).getAbsolutePath();

        // With app id 1234 the file is neshusers/1234neshhistoryaccounts.dat; with no app id it is
        // 0neshhistoryaccounts.dat.
        File inAppFile = new File(mAltusersDir, BoltrendUtils.getAppId(context) + "neshhistoryaccounts.dat");
        if (!inAppFile.exists()) {
            return mAccountInfoInApp;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inAppFile);
            // The buffer is sized from the file length and its contents are decoded as UTF-8.
            byte[] data = new byte[(int) inAppFile.length()];
            fis.read(data);
            String json = new String(data, "UTF-8");
            mAccountInfoInApp = BoltrendUtils.parseHistoryUsers(json);
        } catch (Throwable t) {
            Logger.log(t);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return mAccountInfoInApp;
    }

    public boolean hasTransferred(Context context) {
        boolean transferred = getPreferences(context).getBoolean("__has_transferred", false);
        Logger.log("Boltrend_InApp Enter hasTransferred... " + transferred);
        return transferred;
    }

    public void markTransferred(Context context) {
        Logger.log("Boltrend_InApp Enter setTransferred...");
        // apply writes to disk asynchronously, but hasTransferred sees the in-memory value at
        // once.
        getPreferences(context).edit().putBoolean("__has_transferred", true).apply();
    }
}
