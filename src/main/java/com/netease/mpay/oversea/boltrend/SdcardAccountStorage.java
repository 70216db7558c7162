/*
 * Mirrors InAppAccountStorage on external storage. History accounts are read from a file named by
 * the app id inside .Android/data/npsdk/<appId> under the external storage root. The transferred
 * flag is an empty marker file in that same directory. Every method goes through getBoltrendDir,
 * which creates the directory when it is missing, so even a read or a flag check can create it.
 * Failures are logged and show up as no accounts or, when marking, as a flag left unset.
 */
package com.netease.mpay.oversea.boltrend;

import android.content.Context;
import android.os.Environment;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class SdcardAccountStorage {
    private static File getBoltrendDir(Context context) {
        File directory = new File(Environment.getExternalStorageDirectory(), ".Android/data/npsdk/" + BoltrendUtils.getAppId(context));
        if (!directory.exists()) {
            // If mkdirs fails, later lookups find no file, and the methods report no accounts and
            // no flag.
            directory.mkdirs();
        }
        return directory;
    }

    public List<BoltrendUtils.UserInfo> getHistoryAccounts(Context context) {
        Logger.log("Boltrend_InSdcard Enter getHistoryAccounts...");

        List<BoltrendUtils.UserInfo> mAccountInfoInSdcard = new ArrayList<>();
        File boltrendDir = getBoltrendDir(context);
        String sdcardUserDir = boltrendDir.getAbsolutePath();

        // Uses the same file name pattern as the in-app store, so for app id 1234 this reads
        // .Android/data/npsdk/1234/1234neshhistoryaccounts.dat.
        File sdcardFile = new File(sdcardUserDir, BoltrendUtils.getAppId(context) + "neshhistoryaccounts.dat");
        if (!sdcardFile.exists()) {
            Logger.log("Boltrend_InSdcard Exit getHistoryAccounts, sdcardFile not exist.");
            return mAccountInfoInSdcard;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(sdcardFile);
            byte[] fbuffer = new byte[(int) sdcardFile.length()];
            fis.read(fbuffer);
            String jsonStr = new String(fbuffer, "UTF-8");
            mAccountInfoInSdcard = BoltrendUtils.parseHistoryUsers(jsonStr);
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
        return mAccountInfoInSdcard;
    }

    public boolean hasTransferred(Context context) {
        // Only the marker file's presence matters; it is created empty.
        boolean hasHasTransferredFlag = new File(getBoltrendDir(context), "X19oYXNfdHJhbnNmZXJyZWQ=").exists();
        Logger.log("Boltrend_InSdcard Enter hasTransferred... " + hasHasTransferredFlag);
        return hasHasTransferredFlag;
    }

    public void markTransferred(Context context) {
        Logger.log("Boltrend_InSdcard Enter setTransferred...");
        try {
            File flagFile = new File(getBoltrendDir(context), "X19oYXNfdHJhbnNmZXJyZWQ=");
            // An existing marker is left as it is, so marking twice has no further effect; a false
            // return from createNewFile is only logged.
            if (!flagFile.exists()) {
                boolean success = flagFile.createNewFile();
                Logger.log("Boltrend_InSdcard create file success: " + success);
            }
        } catch (IOException e) {
            Logger.log(e);
        }
    }

}
