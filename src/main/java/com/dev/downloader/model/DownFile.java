/*
 * Describes one file to download: its source URL, its destination path, a temp path derived from
 * its identity, an optional byte range (first/last) or size, and an expected hash. Both
 * newInstance overloads resolve relative URLs against base.rooturi and relative paths against
 * base.rootpath, place the temp file beside the destination, and infer subType (possibly also
 * setting base.type). During a download, onDlStart prepares the directory, data is written to
 * tmpfilepath, and onDlFinish renames it to filepath. dlFinished checks an existing file's size
 * and hash once and caches the answer in ogDownloaded until resetDlState clears it. split cuts a
 * range into contiguous slices, each with its own temp file.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.io.DigestIo;
import com.dev.downloader.io.ParamFileIo;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownFile implements Cloneable {
    private static final String TAG = DownFile.class.getSimpleName();

    public String targeturl;            //文件在服务器上的url
    public String filepath;             //硬盘上的文件路径
    public String tmpfilepath;
    private long size;                  //文件大小
    public long first;                  //文件内的第一个字节偏移位
    public long last;                   //文件内的最后一个字节偏移位, first-last
    public String hash;                 //文件hash值
    public long woffset;                //写入位置
    public String subType;              //服务器下发文件类型

    public String filepathOrigin;

    public BaseModel base;

    public String lastHost;
    /**
     * 镜像源的index
     */
    private short mirrorIndex = -1;
    /**
     * 记录文件的源下载情况
     * [1] 0: 未检查(默认值)
     * [2] 1: 文件存在，大小和hash验证通过
     * [3] 2: 文件不存在或验证不通过
     */
    private int ogDownloaded = 0;

    public MirrorBit mirrorBit = null;

    private int simpleHashCode = 0;

    public List<DownFile> originals = null;

    //删除前临时文件的长度
    public long cachedTmpLength;
    public String cachedLocalOgHash;

    private DigestIo digest;
    public String cachedLocalDlHash;
    /**
     * Memo for simpleHashCode(); 0 doubles as "not computed", so a real hash of 0 is recomputed on
     * every call.
     */
    public int cachedHashCode;

    /**
     * Numeric fields are read as strings with a default of "-1" and parsed by Untitles.get; the
     * field order matters because tmpFileName() reads filepath, targeturl, size, first and last.
     */
    public static DownFile newInstance(BaseModel base, JSONObject obj) {
        DownFile file = new DownFile(base);
        String urlStr = obj.optString("targeturl");
        if (base.rooturi != null && !urlStr.contains(base.rooturi.toString()) && !urlStr.startsWith("http")) {
            Uri targetUri = Uri.withAppendedPath(base.rooturi, urlStr);
            file.targeturl = targetUri.toString();
        } else {
            file.targeturl = obj.optString("targeturl");
        }
        file.targeturl = Untitles.getEncodedUrl(file.targeturl);
        file.filepath = obj.optString("filepath");
        file.size = Untitles.get(obj.optString("size", "-1"));
        file.first = Untitles.get(obj.optString("first", "-1"));
        file.last = Untitles.get(obj.optString("last", "-1"));
        file.woffset = Untitles.get(obj.optString("woffset", "-1"));

        // Falls back to the "md5" key when "hash" is absent.
        file.hash = obj.optString("hash", obj.optString("md5"));
        file.filepathOrigin = file.filepath;
        File f;
        // Substring test: a path containing rootpath anywhere is used as is; otherwise, for
        // example, rootpath /data/r and "a/b.zip" become /data/r/a/b.zip.
        if (!file.filepathOrigin.contains(base.rootpath)) {
            f = new File(base.rootpath, file.filepathOrigin);
        } else {
            f = new File(file.filepathOrigin);
        }
        file.filepath = f.getPath();
        // Must run after filepath is resolved, because the temp name hashes the final path, and it
        // places the temp file in the same directory.
        f = new File(f.getParentFile(), file.tmpFileName());
        file.tmpfilepath = f.getPath();
        file.subType = DownloadTypeUtil.parseType(file.targeturl);

        // The first file whose subType is not Other fixes base.type when it is still empty; later
        // files never change it.
        if (TextUtils.isEmpty(base.type)) {
            if (!DownloadType.Other.value.equalsIgnoreCase(file.subType)) {
                base.type = file.subType;
            }
        }

        return file;
    }

    public DownFile(BaseModel base) {
        this.base = base;
    }

    /**
     * Creates the temp file's parent directory; for list types it also deletes any leftover temp
     * file, so list downloads never resume.
     */
    public void onDlStart() {
        //内存模式下不创建父目录
        if (!base.rammode) {
            File parentFolder = new File(tmpfilepath);
            Untitles.mkdir(parentFolder.getParentFile());
            if (isListType()) {
                parentFolder.delete();
            }
        } else {
            LogUtil.i(TAG, "no mkdir in rammode");
        }
    }

    public void onDlError() {

    }

    /**
     * An existing non-empty destination is only logged, so the rename is still attempted;
     * ogDownloaded becomes 1 whatever the rename result or mode, so a later dlFinished skips its
     * disk check.
     */
    public void onDlFinish() {
        //内存模式下不做rename
        if (!base.rammode) {
            File actualFile = new File(filepath);
            File tmplFile = new File(tmpfilepath);

            if (actualFile.exists() && actualFile.isFile() && actualFile.length() > 0) {
                LogUtil.i(TAG, "[" + actualFile + "] already exist");
            }

            if (tmplFile.exists() && tmplFile.isFile()) {
                tmplFile.renameTo(actualFile);
            }
        } else {
            LogUtil.i(TAG, "no rename in rammode");
        }
        ogDownloaded = 1;
    }

    /**
     * Forces the next dlFinished to re-examine the file on disk.
     */
    public void resetDlState() {
        ogDownloaded = 0;
    }

    /**
     * @return 返回空串，则表示合法，其它则不合法
     */
    public String check() {
        // Each failing rule overwrites errorInfo, so only the last failing rule's message is
        // returned; later rules take precedence.
        String errorInfo = "";
        if (first > last) {
            errorInfo = "invalid param [first], [first] must be smaller than [last]";
        }
        if (last > 0 && first < 0) {
            errorInfo = "invalid param [first], [first] and [last] should not be less than 0 either";
        }
        // Side effect: when both a range and a size are given, the range wins; for example,
        // first=0, last=500, size=800 leaves size=-1 and size() returns 500.
        if (last > 0 && size > 0) {
            LogUtil.i(TAG, "invalid param [last], [first-last] mode should not work with [size]");
            size = -1;
        }
        if (TextUtils.isEmpty(targeturl) || !Untitles.isHttpsUrl(targeturl)) {
            errorInfo = "invalid param [targeturl]: " + targeturl + " must be a valid url";
        }
        if (!isOtherType() && targeturl.startsWith("http:")) {
            errorInfo = "invalid param [targeturl]: list/patch mode do not support http, https is required";
        }
        if (!targeturl.startsWith("http")) {
            errorInfo = "invalid param [targeturl]: url https is required";
        }
        if (TextUtils.isEmpty(filepath) && !base.rammode) {
            errorInfo = "invalid param [filepath]: filepath";
        }
        if (isListType() && isFirstLastType()) {
            errorInfo = "invalid param [first/last], list mode not support [first/last] mode";
        }
        if (isFirstLastType() && TextUtils.equals(subType, DownloadType.Update.value)) {
            errorInfo = "[" + targeturl + "] may be list type url, but first/last set";
        }
        // The 200-character limit applies to both the temp file name and the final file name.
        File tmp = new File(tmpfilepath);
        if (tmp.getName().length() > 200 || new File(filepath).getName().length() > 200) {
            errorInfo = "please shorten the file name, its length's been too long: " + filepath;
        }
        if (!TextUtils.isEmpty(errorInfo)) {
            errorInfo += ": " + this;
            LogUtil.e(TAG, errorInfo);
        }
        return errorInfo;
    }

    public long size() {
        // The range length is last - first; for example, first=100 and last=600 give 500,
        // otherwise the stored size is used.
        if (last > first) {
            return last - first;
        } else {
            return size;
        }
    }

    public void setSize(long size) {
        this.size = size;
    }

    public short getMirrorIndex() {
        return mirrorIndex;
    }

    public void setMirrorIndex(short mirrorIndex) {
        // Only a changed index is recorded, and mirrorBit is created lazily; a negative index
        // changes mirrorIndex without setting any bit.
        if (mirrorIndex != this.mirrorIndex) {
            this.mirrorIndex = mirrorIndex;
            if (mirrorBit == null) {
                mirrorBit = new MirrorBit();
            }
            if (this.mirrorIndex >= 0) {
                mirrorBit.set(this.mirrorIndex);
            }
        }
    }

    public boolean isFirstLastType() {
        // Range mode requires no positive size; check() clears size when both a range and a size
        // are present.
        return size <= 0 && last > first;
    }

    /**
     * 通过长度分割
     */
    public DownFile[] split(int count, long chunkSize) {
        DownFile[] files = new DownFile[count];

        long total = size();
        long splitSize = chunkSize / count;
        long offset = Math.max(0, first);
        int lastIndex = count - 1;
        //第一段承担余下的长度，写入原临时文件
        long start = total - lastIndex * splitSize + offset;
        files[0] = DownFile.newInstance(base, new String[]{targeturl, "" + offset, "" + start, "-1", "NotMD5", tmpfilepath});
        int i = 1;
        while (i < lastIndex) {
            long sliceEnd = start + splitSize;

            files[i] = DownFile.newInstance(base, new String[]{targeturl, "" + start, "" + sliceEnd, "-1", "NotMD5", filepath + "-slice-" + start + "-" + sliceEnd + ".orbit.tmp"});
            i += 1;
            start = sliceEnd;
        }
        long end = offset + total;

        files[lastIndex] = DownFile.newInstance(base, new String[]{targeturl, "" + start, "" + end, "-1", "NotMD5", filepath + "-slice-" + start + "-" + end + ".orbit.tmp"});

        for (DownFile f : files) {
            // Copies the field directly rather than calling setMirrorIndex, so the slices'
            // mirrorBit stays null.
            f.mirrorIndex = mirrorIndex;
        }
        return files;
    }

    /**
     * A temp file with any bytes counts as a partial download.
     */
    public boolean dlParted() {
        return tmpFileLength() > 0;
    }

    /**
     * Renew cases (list type, base.isrenew, RAM mode) always report unfinished, so they are
     * redownloaded.
     */
    public boolean dlFinished() {
        if (isRenew()) {
            return false;
        }
        //只在未检查过时校验一次本地文件的大小和hash
        if (ogDownloaded == 0) {
            File file = new File(filepath);
            if (file.exists()) {
                boolean sizeCorrect = true;
                long origin = size();
                if (0 < origin && origin != file.length()) {
                    sizeCorrect = false;
                }

                // Because of the && chain, the file is hashed only after its size matches; an
                // empty or "NotMD5" expected hash skips hashing altogether.
                boolean md5Right = sizeCorrect && (TextUtils.isEmpty(hash) || "NotMD5".equalsIgnoreCase(hash) || isHashEquals(localOgHash()));

                // 2 is also sticky: a failed check is not repeated until resetDlState.
                ogDownloaded = sizeCorrect && md5Right ? 1 : 2;
            } else {
                ogDownloaded = 2;
            }
        }
        return 1 == ogDownloaded;
    }

    public boolean isHashEquals(String actual) {
        // The comparison ignores case (Locale.US); an empty or "NotMD5" expected hash always
        // matches, and an empty actual hash never matches a real one.
        return TextUtils.isEmpty(hash) || "NotMD5".equalsIgnoreCase(hash) || (!TextUtils.isEmpty(actual) && TextUtils.equals(hash.toLowerCase(Locale.US), actual.toLowerCase(Locale.US)));
    }

    private boolean isSizeEqual(String filepath) {
        long origin = size();
        long now = new File(filepath).length();
        // An unknown size (size() <= 0) counts as equal whatever the file length.
        return !((origin > 0 && origin != now));
    }

    /**
     * 文件大小是否正确
     */
    public boolean isDlSizeEqual() {
        return isSizeEqual(tmpfilepath);
    }

    public boolean isRenew() {
        return isListType() || base.isrenew || base.rammode;
    }

    /**
     * Keeps the last non-zero length in cachedTmpLength; a missing or empty temp file leaves the
     * previous value in place.
     */
    public void tryDeleteTmp() {
        File tmp = new File(tmpfilepath);
        long len = tmp.length();
        if (0 < len) {
            cachedTmpLength = len;
        }
        boolean r = tmp.delete();
        LogUtil.i(TAG, "del tmp file:" + tmpfilepath + ":" + r);
    }

    public long tmpFileLength() {
        File file = new File(tmpfilepath);
        if (file.exists() && file.isFile()) {
            return file.length();
        }
        return 0;
    }

    /**
     * 正式文件的长度，不存在时为0
     */
    public long fmFileLength() {
        File actualFile = new File(filepath);
        if (actualFile.exists() && actualFile.isFile()) {
            return actualFile.length();
        }
        return 0;
    }

    public String localOgHash() {
        // One DigestIo is created lazily and shared with localDlHash; each call recomputes the
        // hash and refreshes the cached field.
        if (digest == null) {
            digest = new DigestIo(this);
        }
        cachedLocalOgHash = digest.digestOg();
        return cachedLocalOgHash;
    }

    public String localDlHash() {
        if (digest == null) {
            digest = new DigestIo(this);
        }
        cachedLocalDlHash = digest.digestDl();
        return cachedLocalDlHash;
    }

    @Override
    public String toString() {
        return "[" +
                "targeturl='" + targeturl + '\'' +
                ", filepath='" + filepath + '\'' +
                ", size=" + size +
                ", first=" + first +
                ", last=" + last +
                ", hash='" + hash + '\'' +
                ", mirrorIndex=" + mirrorIndex +
                ']';
    }

    private String tmpFileName() {
        return simpleHash() + ".orbit.tmp";
    }

    public String simpleHash() {
        // Combines the hash of path+URL, the hash of size/first/last and the sum of the path and
        // URL lengths, so slices of the same file get different temp names. It reads current field
        // values, but tmpfilepath is fixed at construction.
        return (filepath + "_" + targeturl).hashCode() + "_" + (size + "_" + first + "_" + last).hashCode() + "_" + (filepath.length() + targeturl.length());
    }

    /**
     * 简单hashCode
     */
    public int simpleHashCode() {
        if (cachedHashCode == 0) {
            cachedHashCode = simpleHash().hashCode();
        }
        return cachedHashCode;
    }

    public boolean isOtherType() {
        return DownloadType.Other.value.equalsIgnoreCase(subType) || base.isOtherType();
    }

    public boolean isListType() {
        // Because && binds tighter than ||, a declared list base wins; subType is only consulted
        // when base is neither Other nor patch. isPatchType mirrors this logic.
        return base.isListType() || (!base.isOtherType() && !base.isPatchType()) && (TextUtils.equals(subType, DownloadType.Update.value)
                || TextUtils.equals(subType, DownloadType.List.value));
    }

    public boolean isPatchType() {
        return base.isPatchType() || (!base.isOtherType() && !base.isListType()) && (TextUtils.equals(subType, DownloadType.Gdl.value)
                || TextUtils.equals(subType, DownloadType.Gph.value) || TextUtils.equals(subType, DownloadType.Gsf.value)
                || TextUtils.equals(subType, DownloadType.Patch.value));
    }

    /**
     * 将一行字段转换为DownFile
     */
    public static DownFile newInstance(BaseModel base, String[] columns) {
        DownFile file = new DownFile(base);
        if (base.rooturi != null && !columns[0].contains(base.rooturi.toString()) && !columns[0].startsWith("http")) {
            Uri targetUri = Uri.withAppendedPath(base.rooturi, columns[0]);
            file.targeturl = targetUri.toString();
        } else {
            file.targeturl = columns[0];
        }
        file.targeturl = Untitles.getEncodedUrl(file.targeturl);

        file.first = Long.parseLong(columns[1]);
        file.last = Long.parseLong(columns[2]);
        file.size = Long.parseLong(columns[3]);
        // All three values negative (e.g. -1,-1,-1) means "unknown" and becomes size 0; all zeros
        // become first=last=-1, so neither case enters range mode.
        if (0 > file.first && 0 > file.last && 0 > file.size) {
            file.size = 0;
        }
        if (0 == file.first && 0 == file.last && 0 == file.size) {
            file.last = -1;
            file.first = -1;
        }
        file.hash = columns[4];
        file.filepathOrigin = columns[5];
        File f;
        if (!file.filepathOrigin.contains(base.rootpath)) {
            f = new File(base.rootpath, file.filepathOrigin);
        } else {
            f = new File(file.filepathOrigin);
        }
        file.filepath = f.getPath();
        f = new File(f.getParentFile(), file.tmpFileName());
        file.tmpfilepath = f.getPath();

        file.subType = DownloadTypeUtil.parseType(file.targeturl);
        if (TextUtils.isEmpty(base.type)) {
            if (!DownloadType.Other.value.equalsIgnoreCase(file.subType)) {
                base.type = file.subType;
            }
        }

        return file;
    }

    /**
     * Inline "downfile" objects come first, then entries are appended from a list file; entries
     * that are not objects are skipped, and a list file that is missing or empty is ignored.
     */
    public static List<DownFile> newInstances(BaseModel base, JSONObject obj) {
        List<DownFile> downFiles = new LinkedList<>();
        JSONArray downfilearr = obj.optJSONArray("downfile");
        if (downfilearr != null && downfilearr.length() > 0) {
            int len = downfilearr.length();
            for (int i = 0; i != len; i += 1) {
                JSONObject child = downfilearr.optJSONObject(i);
                if (child != null) {
                    downFiles.add(DownFile.newInstance(base, child));
                }
            }
        }
        //优先读取dltFilelist，否则读取downlist
        if (!TextUtils.isEmpty(base.dltFilelist)) {
            File dltF = new File(base.dltFilelist);
            if (dltF.exists() && dltF.isFile() && 0 < dltF.length()) {
                new ParamFileIo().read(base, dltF, downFiles);
            }
        } else if (obj.has("downlist")) {
            JSONObject downlist = obj.optJSONObject("downlist");
            if (downlist != null) {
                String filepath = downlist.optString("filelist");
                File dltF = new File(filepath);
                int count = downlist.optInt("count");
                int offset = downlist.optInt("offset");

                if (dltF.exists() && dltF.isFile() && 0 < dltF.length()) {
                    new ParamFileIo().read(base, dltF, downFiles, offset, count);
                }
            }
        }
        return downFiles;
    }

    /**
     * Returns null when there is no downlist or every rule passes; later failing rules overwrite
     * earlier messages. For example, count=10, offset=2, size=5 fails because 10-2=8>5.
     */
    public static String checkDlList(BaseModel base, JSONObject obj, int size) {
        JSONObject downlist = obj.optJSONObject("downlist");
        if (downlist != null) {
            int count = downlist.optInt("count");
            int offset = downlist.optInt("offset");

            //校验count和offset
            String info = null;
            if (count <= 0 || count - offset > size) {
                info = "invalid [count] in downlist";
                LogUtil.e(TAG, "invalid [count] in downlist");
            }
            if (offset < 0) {
                LogUtil.e(TAG, "invalid [offset] in downlist");
                info = "invalid [offset] in downlist";
            }
            if (!base.dltValid) {
                info = "invalid [count] or [offset] in downlist";
                LogUtil.e(TAG, "invalid [count] or [offset] in downlist");
            }
            return info;
        }
        return null;
    }
}
