/*
 * Fetches, stores and loads dynamic text packs. loadRemoteHash asks the text server for a pack
 * hash and a download URL. downloadAndUpdateCache downloads the pack JSON and writes each
 * top-level entry as "<key>.txt" inside a directory named after that hash. parserCachedFile later
 * reads one such file and merges its pairs into the textHashMap held by the TextCache singleton.
 * getServerUrl picks the server base that callers prepend to, and strip from, request keys;
 * deleteDirectory clears stale or corrupt hash directories.
 */
package com.netease.ntunisdk.ngplugin.dynamic;

import android.text.TextUtils;

import com.netease.ntunisdk.ngplugin.common.PluginConstant;
import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.AesUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static.
 */
public class DynamicTextUtils {
    
    private static final String TAG = " DynamicTextUtils";

    /**
     * Parses cached file
     * */
    public static boolean parserCachedFile(String key, String textDir) {
        boolean ret = false;
        BufferedReader reader = null;
        try {

            // Read files
            reader = new BufferedReader(new FileReader(textDir + File.separator + key + ".txt"));
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which does not change the JSON, because raw
                // line breaks can only sit between tokens.
                stringBuilder.append(line);
            }
            String str = new String(stringBuilder);
            JSONObject jsonObject = new JSONObject(str);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String iteratorKey = iterator.next();
                String value = jsonObject.getString(iteratorKey);
                // Entries are added over the existing map contents, so keys missing from this file
                // keep older values, and pairs stored before a parse error stay in the map.
                TextCache.getInstance().textHashMap.put(iteratorKey, value);
            }
            ret = true;
        } catch (IOException | JSONException e) {
            // Any failure, including a missing file (FileNotFoundException is an IOException),
            // deletes the whole hash directory passed as textDir, so the next download starts from
            // an empty folder.
            deleteDirectory(new File(textDir));
            PluginLogger.detail("parserCachedFile Exception: " + e.getMessage());
            PluginLogger.detail("the dynamic text copy cache file failed to load, delete all files in directory ");
        } finally {
            closeStream(reader);
        }
        return ret;
    }

    /**
     * close flow
     * */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                // A failure on close is printed and swallowed, so it never changes the caller's
                // result.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pulls down hash.
     * Thought: If the request fails, the first load fails
     * */
    public static List<String> loadRemoteHash(String strURL) throws IOException, JSONException {
        BufferedReader reader = null;
        // Stays empty unless the server code is 200; otherwise it holds exactly [hash, url] in
        // that order, and callers check for size below 2.
        List<String> hashUrlList = new ArrayList<>();
        try {
            URL url = new URL(strURL);
            StringBuffer bufferStr = new StringBuffer();
            URLConnection conn = url.openConnection();
            // TIME_OUT is in milliseconds and applies to the connect and the read separately.
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                bufferStr.append(line);
            }
            String str = new String(bufferStr);
            JSONObject jsonObject = new JSONObject(str);
            // A missing "code", "data", "hash" or "url" field throws JSONException, which is
            // passed on to the caller with any IOException.
            int result = jsonObject.getInt(KEY_CODE);
            PluginLogger.detail("loadRemoteHash result code " + result);
            if (result == VALUE_CODE) {
                JSONObject jsonObject2 = jsonObject.getJSONObject(KEY_DATA);
                String hashValue = jsonObject2.getString(KEY_HASH);
                String urlValue = jsonObject2.getString(KEY_URL);
                hashUrlList.add(hashValue);
                hashUrlList.add(urlValue);
            }
        } finally {
            // Logs null when the connection or stream failed before the reader was built.
            PluginLogger.detail("loadRemoteHash: " + reader);
            closeStream(reader);
        }
        return hashUrlList;
    }

    /**
     * Loads and parses the text copy to the local area
     * @param  strURL     Address of the download text manual.
     *              Hash  The text corresponding to the download link is the file name of the cache file.
     * */
    public static boolean downloadAndUpdateCache(String strURL, String hashValue, String textDir, String textOldDir) {
        try {
            URL url = new URL(strURL);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            InputStream inputStream = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "utf-8");
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // The two-character sequence backslash-n in the downloaded text is turned into a
                // real line break before parsing.
                stringBuilder.append(line.replace("\\n", "\n"));
            }
            File textDirFile = new File(textDir);
            // If mkdirs fails, nothing stops here; the later file writes fail instead and only log
            // their errors.
            if (!textDirFile.isDirectory()) {
                boolean ret = textDirFile.mkdirs();
                if (ret) {
                    PluginLogger.detail("dynamic text create dir successfully " + textDirFile.getPath());
                }
            }
            String fileNameDir = textDir + File.separator;
            String str = new String(stringBuilder);
            
            JSONObject jsonObject = new JSONObject(str);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject textJsonObject = jsonObject.getJSONObject(key);
                // Each top-level key becomes one file, e.g. key "pt-pt" gives
                // "<textDir>/pt-pt.txt", which parserCachedFile later opens by passing the region
                // as its key.
                String saveFileName = fileNameDir + key + CACHE_FILE_SUFFIX;
                // A key that resolves outside textDir, such as one containing "../", is skipped
                // while the other keys are still written.
                if (!isInsideDirectory(textDirFile, new File(saveFileName))) {
                    PluginLogger.detail(saveFileName + " is outside the text directory, skipped");
                    continue;
                }
                // hashValue is passed through but saveCachedFile does not use it.
                if (saveCachedFile(hashValue, textJsonObject.toString(), saveFileName)) {
                    PluginLogger.detail(saveFileName + " create file successfully");
                }
            }
            // The old hash directory is removed only after every key has been processed, and only
            // when it differs from the new one.
            if (!TextUtils.isEmpty(textOldDir) && !textDir.equals(textOldDir)) {
                PluginLogger.detail("deleteDirectory textOldDir: " + textOldDir + " textDir: " + textDir);
                deleteDirectory(new File(textOldDir));
            }
            // Returns true even if some single files failed to save; false comes only from an
            // exception such as a network, JSON or canonical-path error.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        // A separator is appended to both paths so that a sibling such as "/x/text2" does not
        // match the base "/x/text/", while the base itself still matches.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // Canonical paths resolve ".." and links, e.g. base "/a/b" and target "/a/b/../c.txt" give
        // "/a/c.txt/", which does not start with "/a/b/", so the result is false.
        return (target.getCanonicalPath() + File.separator).startsWith(basePath);
    }

    /**
     * Saves the text file cache
     * @param  key  Hash of the text copy, not used for writing
     *             content  The json content written to the file
     *             textDir  Path of the file to write
     */
    public static boolean saveCachedFile(String key, String content, String textDir) {
        boolean ret = false;
        BufferedWriter writer = null;
        try {
            // textDir is the full file path here; an existing file is truncated and overwritten.
            FileOutputStream outputStream = new FileOutputStream(textDir);
            // Uses the platform default charset, which is UTF-8 on Android.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            writer = new BufferedWriter(outputStreamWriter);
            writer.write(content);
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered writer flushes it and closes the whole stream chain.
            closeStream(writer);
        }
        return ret;
    }

    /**
     * Check the file MD5
     * */
    public static boolean verifyMD5(String remoteHashValue, String realHashValue) {
        String cacheMD5Sign;
        try {
            // MessageDigest algorithm names are case-insensitive, so "md5" selects MD5.
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            // Hashes the bytes of the given string, not the contents of a file.
            messageDigest.update(realHashValue.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : bytes) {
                int number = b & 0xFF;
                String str = Integer.toHexString(number);
                // Pads single-digit bytes, e.g. 0x0A gives "a", stored as "0a", so the result is
                // always 32 lowercase hex characters.
                if (str.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(str);
            }
            cacheMD5Sign = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return false;
        }
        // The match is case-sensitive, so an uppercase remote hash never verifies.
        if (remoteHashValue.equals(cacheMD5Sign)) {
            PluginLogger.detail("the file MD5 verification is successful MD5 obtained from the network: " + remoteHashValue + " Calculated MD5: " + cacheMD5Sign);
        } else {
            PluginLogger.detail("file MD5 verification failed MD5 obtained from the network: " + remoteHashValue + " Calculated MD5: " + cacheMD5Sign);
        }
        return remoteHashValue.equals(cacheMD5Sign);
    }

    /**
     * Return the Url parsed by TEXT_SERVER_FLAG; a flag starting with "http" is used as the Url itself
     * */
    public static String getServerUrl() {
        String url;
        // Any flag other than these five values falls through to the last branch.
        if (PluginConstant.TEXT_SERVER_FLAG.equals(TEXT_SERVER_FLAG_PRE_10)) {
            url = AesUtils.decrypt("075B4E6FCFDA5188B1707211CA900D37C5181C4205451DA73D6B6D49EED39FB730D1055B9E0D2020B2AE129512427D06", KEY);
        } else if (PluginConstant.TEXT_SERVER_FLAG.equals(TEXT_SERVER_FLAG_PRE_11)) {
            url = AesUtils.decrypt("075B4E6FCFDA5188B1707211CA900D371DB2C7E13BC71AB2D06B4BDAE9ACD2003E358F48D4E62352E56B7CCB8F58616D", KEY);
        } else if (PluginConstant.TEXT_SERVER_FLAG.equals(TEXT_SERVER_FLAG_0)) {
            url = AesUtils.decrypt("B2158F25B30BB95278FAE05E87221A6CFCDACD17A1807E9C2E34EE2F005FC0F9", KEY);
        } else if (PluginConstant.TEXT_SERVER_FLAG.equals(TEXT_SERVER_FLAG_9)) {
            url = AesUtils.decrypt("B2158F25B30BB95278FAE05E87221A6C1E9E272B22E8CDDCF0B320B85FC090EE52AE626D637B7C678F986D3D6792F13F", KEY);
        } else if (PluginConstant.TEXT_SERVER_FLAG.equals(TEXT_SERVER_FLAG_8)) {
            url = AesUtils.decrypt("075B4E6FCFDA5188B1707211CA900D37AC59DD20D46F6C3B65FB61924AE78172DBA5D3F9FFF301170B3314F5B9AD3852", KEY);
        } else {
            url = AesUtils.decrypt("B2158F25B30BB95278FAE05E87221A6CB39F38493C0DBFF1992DE7F7B93BD9E08B8C770499CAABA8B4729BA9E55FA1DD", KEY);
        }
        // A flag beginning with "http" is itself used as the server base, replacing whatever the
        // branches above decrypted.
        if (PluginConstant.TEXT_SERVER_FLAG.startsWith("http")) {
            url = PluginConstant.TEXT_SERVER_FLAG;
        }
        PluginLogger.detail("the dynamic text domain: " + url);
        return url;
    }

    /**
     * Deletes iteratively with a stack instead of by recursion; true only if every file and
     * folder, the root included, was deleted.
     */
    public static boolean deleteDirectory(File directory) {
        Stack<File> fileStack = new Stack<>();
        fileStack.push(directory);
        // Example: root A holds file f and folder B with file g. A's pass deletes f and pushes B;
        // B's pass deletes g, B is still on top, so B is deleted and popped; A is revisited, now
        // empty, deleted and popped.
        while (fileStack.size() > 0) {
            File currentFile = fileStack.peek();
            File[] list = currentFile.listFiles();
            // listFiles is null for a plain file or a missing path; a missing root then fails its
            // delete and the method returns false.
            if (list != null) {
                for (File file : list) {
                    if (file.isFile()) {
                        if (!file.delete()) {
                            // Stops at the first failure, leaving the remaining entries in place.
                            return false;
                        }
                    } else {
                        fileStack.push(file);
                    }
                }
            }
            // Identity check: the top is unchanged only when no subfolder was pushed, which means
            // every child is gone and the folder can be deleted.
            if (currentFile == fileStack.peek()) {
                if (!currentFile.delete()) {
                    return false;
                }
                fileStack.pop();
            }
        }
        return true;
    }

    /**
     * Key passed to AesUtils.decrypt for every server address in getServerUrl.
     */
    private final static String KEY = "YOUR_AES_KEY";

    /**
     * These values are compared with PluginConstant.TEXT_SERVER_FLAG in getServerUrl.
     */
    private static final String TEXT_SERVER_FLAG_PRE_10 = "10";

    private static final String TEXT_SERVER_FLAG_PRE_11 = "11";

    private static final String TEXT_SERVER_FLAG_0 = "0";

    private static final String TEXT_SERVER_FLAG_9 = "9";

    private static final String TEXT_SERVER_FLAG_8 = "8";

    /**
     * Milliseconds.
     */
    private static final int TIME_OUT = 3000;

    /**
     * Field names in the hash response, shaped {"code":200,"data":{"hash":...,"url":...}}.
     */
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";

    private static final String KEY_HASH = "hash";

    private static final String KEY_URL = "url";

    /**
     * Only this code is treated as success; any other code yields an empty list.
     */
    private static final int VALUE_CODE = 200;

    /**
     * Used when writing files, while parserCachedFile builds the name with a literal ".txt", so
     * both must match.
     */
    private static final String CACHE_FILE_SUFFIX = ".txt";

}
