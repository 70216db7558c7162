/*
 * Parses a tab-separated download list into DownFile entries. read skips blank lines, numbers the
 * other lines from zero, skips those before offset and turns each later line below index count
 * into a DownFile through DownFile.newInstance. Any bad line, read error or shortage of lines
 * clears base.dltValid; entries added before the failure remain in the list.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.util.List;

import okio.BufferedSource;
import okio.Okio;

/**
 * 读取 downlist 文件：每行一个文件，6 列用制表符分隔：
 * targeturl	first	last	size	hash	filepath
 * 读取第 [offset, count) 行（行号从 0 开始，空行不计）；行数不足或某行无效时 base.dltValid 置为 false
 */
public class ParamFileIo {

    private static final String TAG = ParamFileIo.class.getSimpleName();
    private static final String SEPARATOR = "\t";
    private static final int COLUMNS = 6;

    public ParamFileIo() {
    }

    public void read(BaseModel base, File file, List<DownFile> files) {
        read(base, file, files, base.dltOffset, base.dltCount);
    }

    public void read(BaseModel base, File file, List<DownFile> files, int offset, int count) {
        // An empty or negative window is rejected before the file is opened, e.g. offset 3 with
        // count 3.
        if (offset < 0 || count <= offset) {
            base.dltValid = false;
            return;
        }
        BufferedSource source = null;
        int index = 0;
        try {
            source = Okio.buffer(Okio.source(file));
            String line;
            // The loop stops once index reaches count, so lines past the window are never read.
            while (index < count && (line = source.readUtf8Line()) != null) {
                if (TextUtils.isEmpty(line.trim())) {
                    continue;
                }
                // index is incremented before the comparison, so with offset 2 the lines at
                // indices 0 and 1 are skipped and the third non-blank line is the first one
                // parsed.
                if (index++ < offset) {
                    continue;
                }
                // Limit -1 keeps trailing empty columns, so a line whose last field is empty still
                // splits into six.
                String[] columns = line.split(SEPARATOR, -1);
                if (columns.length != COLUMNS) {
                    LogUtil.e(TAG, "invalid line " + (index - 1) + ": " + line);
                    base.dltValid = false;
                    return;
                }
                files.add(DownFile.newInstance(base, columns));
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "read " + file + ": " + e);
            base.dltValid = false;
            return;
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (Exception ignored) {
                }
            }
        }
        // Example: count 5 with only 4 non-blank lines leaves index at 4 and marks the list
        // invalid.
        if (index < count) {
            LogUtil.e(TAG, "downlist has " + index + " lines, count=" + count);
            base.dltValid = false;
        }
    }
}
