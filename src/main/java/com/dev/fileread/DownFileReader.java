/*
 * Lets a user pick a "downfile" text file, or browse into a subfolder, inside the app's external
 * "orbit" folder through a dialog. It then reads the file on a background worker, rewrites package
 * and storage paths, and hands each JSON job either to the SDK downloader or to DownloadManager.
 * The copy methods fill that folder from the "orbit" assets: copy writes the top-level files and
 * copyTypes writes the fixed subfolders named in folderSet. Listing runs on the calling thread,
 * while the dialog is posted through Worker.getMainInstance and parsing through
 * Worker.getWorkerInstance.
 */
package com.dev.fileread;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.widget.Toast;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.thread.Worker;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/*
* read file download txt
*/
public class DownFileReader {

    /**
     * Asset subfolder names under "orbit". copy skips these entries so that it writes only plain
     * files, and copyTypes mirrors each one as a subfolder.
     */
    private static final HashSet<String> folderSet = new HashSet<>();

    static {
        folderSet.add("other");
        folderSet.add("list");
        folderSet.add("patch");
        folderSet.add("options");
        folderSet.add("append");
        folderSet.add("special");
        folderSet.add("series");
    }

    public static void show(final Context context, final DownloadJobCallback callback) {
        File folder = new File(context.getExternalFilesDir(null), "orbit");
        show(context, folder, callback);
    }

    /**
     * Recursive: choosing a bracketed directory entry calls this again with that directory, so the
     * user can walk down nested folders. Choosing a file initialises DownloadManager before
     * parsing it.
     */
    public static void show(final Context context, final File folder, final DownloadJobCallback callback) {
        final File[] files = getCaseFiles(folder);
        // getCaseFiles returns null when the folder is absent, and listFiles can also return null,
        // so both cases and an empty match end with a toast.
        if (files == null || files.length == 0) {
            Toast.makeText(context, "no download txt found", Toast.LENGTH_SHORT).show();
            return;
        }
        // Each label keeps the same index as its file, so the clicked position "which" maps
        // straight back to files[which]. Directories are shown as "[name]".
        String[] list = new String[files.length];
        for (int i = 0; i != list.length; i++) {
            String file = files[i].getName();
            if (files[i].isDirectory()) {
                file = "[" + file + "]";
            }
            list[i] = file;
        }
        Worker.getMainInstance().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setItems(list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (files[which].isDirectory()) {
                            show(context, files[which], callback);
                        } else {
                            DownloadManager.init(context, true);
                            parseTxtAndDo(context, new File(folder, files[which].getName()), callback);
                        }
                    }
                }).create().show();
            }
        });
    }

    // copy orbit files to external files folder
    public static void copy(final Context context) {
        Worker.getWorkerInstance().post(new Runnable() {
            @Override
            public void run() {
                File folder = new File(context.getExternalFilesDir(null), "orbit");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                try {
                    AssetManager manager = context.getAssets();
                    for (String file : manager.list("orbit")) {
                        if (!folderSet.contains(file)) {
                            File out = new File(folder, file);
                            // A missing file, or one of at most 2 bytes, is rewritten from the
                            // asset, while an existing copy larger than 2 bytes is kept. The same
                            // 2-byte limit appears in getCaseFiles, which hides such files from
                            // the list.
                            if (!out.exists() || out.length() <= 2) {
                                FileWriter writer = new FileWriter(out);
                                // Copying goes line by line, so every output line, including the
                                // last, ends with '\n' whatever line endings the asset had.
                                BufferedReader br = new BufferedReader(new InputStreamReader(manager.open("orbit/" + file)));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    writer.write(line);
                                    writer.append('\n');
                                }
                                br.close();
                                writer.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // copyTypes posts its own job, so subfolder copying is queued as a second task after the
        // top-level one.
        copyTypes(context);
    }

    public static void copyTypes(final Context context) {
        Worker.getWorkerInstance().post(new Runnable() {
            @Override
            public void run() {
                File folder = new File(context.getExternalFilesDir(null), "orbit");
                if (!folder.exists()) {
                    folder.mkdir();
                }
                // Each type folder is created even when its asset folder has no entries.
                // Exceptions are caught inside the loop, so a failure in one type does not stop
                // the others.
                for (String type : folderSet) {
                    File typeFolder = new File(folder, type);
                    if (!typeFolder.exists()) {
                        typeFolder.mkdir();
                    }
                    try {
                        AssetManager manager = context.getAssets();
                        for (String file : manager.list("orbit/" + type)) {
                            File out = new File(typeFolder, file);
                            if (!out.exists() || out.length() <= 2) {
                                FileWriter writer = new FileWriter(out);
                                BufferedReader br = new BufferedReader(new InputStreamReader(manager.open("orbit/" + type + "/" + file)));
                                String line;
                                while ((line = br.readLine()) != null) {
                                    writer.write(line);
                                    writer.append('\n');
                                }
                                br.close();
                                writer.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // replaces [PACKAGE] and the fixed storage paths with the real external files path
    private static void parseTxtAndDo(final Context context, File file, final DownloadJobCallback callback) {
        final File inputFile = file;
        Worker.getWorkerInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    String packageName = context.getPackageName();
                    String extrnalPath = context.getExternalFilesDir(null).getPath();
                    String sPath = "/sdcard/Android/data/" + packageName + "/files";
                    String mPath = "/storage/emulated/0/Android/data/" + packageName + "/files";

                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
                    String line;
                    StringBuilder sb = new StringBuilder();
                    while ( (line = br.readLine()) != null) {
                        // [PACKAGE] is replaced first so that a path written with it is then
                        // caught by the path replacements. For package com.a,
                        // "/sdcard/Android/data/[PACKAGE]/files/x" becomes
                        // "/sdcard/Android/data/com.a/files/x" and then the external files path
                        // plus "/x". Lines are joined without separators, so a line break inside a
                        // JSON string is lost.
                        line = line.replace("[PACKAGE]", packageName).replace(sPath, extrnalPath).replace(mPath, extrnalPath);
                        sb.append(line);
                    }
                    br.close();

                    String json = sb.toString().trim();
                    // A top-level array is split, and each element is sent as its own JSON string
                    // in order; any other text is passed whole.
                    if (json.startsWith("[")&&json.endsWith("]")) {
                        JSONArray array = new JSONArray(json);
                        for (int i = 0; i != array.length(); i++) {
                            JSONObject obj = array.optJSONObject(i);
                            String s = obj.toString();
                            // Without a callback the job goes to the SDK downloader's extendFunc.
                            // With a callback, DownloadManager.process receives both the job and
                            // the callback.
                            if (null == callback) {
                                SdkMgr.getDLInst().extendFunc(s);
                            } else {
                                DownloadManager.process(s, callback);
                            }
                        }
                    } else {
                        if (null == callback) {
                            SdkMgr.getDLInst().extendFunc(json);
                        } else {
                            DownloadManager.process(json, callback);
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, such as bad JSON or an unreadable file, is only printed, and
                    // array elements after the failing one are not sent.
                    t.printStackTrace();
                }
            }
        });
    }

    private static File[] getCaseFiles(File folder) {
        if (!folder.exists()) {
            return null;
        }
        return folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File file = new File(dir, name);

                // A file is listed only if its name starts with "downfile" and it is larger than 2
                // bytes; every subdirectory is listed whatever its name.
                boolean b1 = name.startsWith("downfile") && file.isFile() && file.length() > 2;
                boolean b2 = file.isDirectory();
                return b1 || b2;
            }
        });
    }
}
