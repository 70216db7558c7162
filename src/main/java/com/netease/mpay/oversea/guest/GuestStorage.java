/*
 * Persists a Store's JSON text and loads it back, choosing the location by API level at init. From
 * API 18 the current record goes to UniSDK/guest.json under the external files directory, with a
 * copy in the "ModelStorage" preference; earlier levels use only preferences. Saves are encoded
 * through GuestCodec with the Base64 package name as key, and loads decode anything that is not
 * already a JSON object. init must run before any load, save or archive.
 */
package com.netease.mpay.oversea.guest;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.mpay.oversea.widget.LogUtil2.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

class GuestStorage {
    interface Store {
        String read();

        void write(String data);
    }

    /**
     * This is the GuestCodec key, set by init and passed untrimmed, so any trailing line break
     * from Base64.DEFAULT is part of it.
     */
    private static String encodedPackageName;
    /**
     * A relative path, which prepareStorage resolves under the external files directory.
     */
    private static File guestFile = new File("UniSDK", "guest.json");
    private static File storageFile;

    private enum StorageType {
        SP,
        ANDROID_DATA
    }

    private static StorageType storageType = StorageType.SP;

    static void init(Context context) {
        Logger.debug("ModelStorage", "init");
        try {
            // If UTF-8 is reported as unsupported, the platform default charset is used instead.
            encodedPackageName = Base64.encodeToString(context.getPackageName().getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            encodedPackageName = Base64.encodeToString(context.getPackageName().getBytes(), Base64.DEFAULT);
        }
        chooseStorageType(context);
    }

    private static void prepareStorage(Context context) {
        switch (storageType) {
            case ANDROID_DATA:
                storageFile = new File(context.getExternalFilesDir(null), guestFile.getPath());
                ensureDir(storageFile.getParentFile());
                break;
            case SP:
            default:
                break;
        }
    }

    private static void chooseStorageType(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            storageType = StorageType.ANDROID_DATA;
        } else {
            storageType = StorageType.SP;
        }
        Logger.debug("ModelStorage", "guest storage type: " + storageType);
        prepareStorage(context);
        GuestPrefs.init(context);
    }

    /**
     * Recurses to the highest missing ancestor first, so folders are created from the top down. A
     * failed mkdir is only logged.
     */
    private static void ensureDir(File folder) {
        if (folder == null || folder.exists()) {
            return;
        }
        ensureDir(folder.getParentFile());
        boolean created = folder.mkdir();
        Logger.debug("ModelStorage", "mkdir " + folder + "-" + created);
    }

    private static void writeFile(String name, String content) {
        try {
            File saveFile = new File(name);
            FileWriter writer = new FileWriter(saveFile);
            writer.write(content);
            writer.close();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Lines are joined without separators, so line breaks in the stored text are dropped. A
     * missing file or a read error gives null.
     */
    private static String readFile(String name) {
        String result = null;
        try {
            File loadFile = new File(name);
            if (!loadFile.exists()) return null;
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(loadFile), "UTF-8"));
            String temp;
            while ((temp = reader.readLine()) != null) {
                sb.append(temp);
            }
            result = sb.toString();
            reader.close();
        } catch (Exception e) {
            Logger.logException(e);
        }
        return result;
    }

    private static void writeCurrent(String content) {
        switch (storageType) {
            case ANDROID_DATA:
                // There is no break, so the file case falls through and the preference copy is
                // written too.
                writeFile(storageFile.getPath(), content);
            case SP:
                GuestPrefs.put("ModelStorage", content);
            default:
                break;
        }
    }

    private static String readCurrent() {
        // A missing, unreadable or empty file falls back to the preference copy, and then to "{}".
        String content = storageFile != null ? readFile(storageFile.getPath()) : null;
        if (TextUtils.isEmpty(content)) {
            content = GuestPrefs.get("ModelStorage", "{}");
        }
        return TextUtils.isEmpty(content) ? "{}" : content;
    }

    private static void writeHistory(String content) {
        // The archive name depends only on the current millisecond. The file case falls through to
        // store the archive in preferences as well.
        String timeStamp = "history-" + System.currentTimeMillis();
        switch (storageType) {
            case ANDROID_DATA:
                File historyFile = new File(storageFile.getParentFile(), timeStamp + ".json");
                writeFile(historyFile.getPath(), content);
            case SP:
                GuestPrefs.put(timeStamp, content);
                break;
            default:
                break;
        }
    }

    static void loadTo(Store store) {
        String content = readCurrent();
        Logger.debug("ModelStorage", "length: " + content.length());
        Logger.debug("ModelStorage", "" + encodedPackageName);
        // Plain JSON, such as the "{}" default, is passed on unchanged; anything else is decoded
        // by GuestCodec.decrypt before store.write parses it.
        if (!isJson(content)) {
            content = GuestCodec.decrypt(content, encodedPackageName);
            Logger.debug("ModelStorage", "length: " + (content == null ? 0 : content.length()));
        }
        store.write(content);
    }

    static void saveFrom(Store store) {
        // Every save is encoded, even though loadTo also accepts plain JSON.
        String content = GuestCodec.encrypt(store.read(), encodedPackageName);
        Logger.debug("ModelStorage", "length: " + (content == null ? 0 : content.length()));
        Logger.debug("ModelStorage", "" + encodedPackageName);
        writeCurrent(content);
    }

    static void archiveFrom(Store store) {
        writeHistory(store.read());
    }

    private static boolean isJson(String string) {
        boolean valid = false;
        try {
            new JSONObject(string);
            valid = true;
        } catch (JSONException e) {
        }
        Logger.debug("ModelStorage", "likeJson: " + valid);
        return valid;
    }
}
