/*
 * Reads one multipart/byteranges response that covers the parent task and its multi-range
 * children. Each part goes into the temp file of the task whose range starts at that part's first
 * byte. onResponse checks the status and content type, builds the boundary marker and maps every
 * task by its first offset. It then skips to each delimiter line, reads the part headers for
 * Content-Range, removes the matching task and copies exactly that many bytes with toEachFile. Any
 * mismatch, write failure or leftover task sets the parent's finishState and returns false.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 多段请求的响应（multipart/byteranges）：按每段的 Content-Range 写入父任务和各子任务的临时文件
 */
public class MultiRangeResponseIo extends AbstractResponseIo {

    private static final String TAG = MultiRangeResponseIo.class.getSimpleName();

    MultiRangeResponseIo(ItemTask parent) {
        super(parent);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        String type = response.header("content-type", "");
        int at = type.indexOf("boundary=");
        // All three are required: a 206 status, a byteranges media type, and a boundary parameter
        // to split the parts.
        if (206 != response.code() || !type.startsWith("multipart/byteranges") || at < 0) {
            LogUtil.e(TAG, "not a multi-range response: " + response.code() + ", " + type);
            ref.finishState = ErrorState.MultiRangeError;
            response.close();
            return false;
        }
        // Example: boundary="abc" gives the delimiter prefix --abc once quotes are stripped; the
        // closing delimiter is --abc--.
        String boundary = "--" + type.substring(at + "boundary=".length()).replace("\"", "").trim();

        // Keyed by start offset; removing a task when its part arrives means each task is written
        // at most once.
        Map<Long, ItemTask> byFirst = new HashMap<>();
        byFirst.put(ref.downFile.first, ref);
        for (ItemTask child : ref.multiChildTasks) {
            byFirst.put(child.downFile.first, child);
        }

        BufferedSource source = response.body().source();
        int written = 0;
        try {
            String line;
            while ((line = source.readUtf8Line()) != null) {
                // Preamble lines and the line break after each part's data are skipped until the
                // next delimiter.
                if (!line.startsWith(boundary)) {
                    continue;
                }
                if (line.startsWith(boundary + "--")) {
                    break;
                }
                long from = -1, to = -1;
                // Headers end at the first empty line; readUtf8LineStrict throws at end of stream,
                // which ends in the catch as WriteFileError.
                while (!TextUtils.isEmpty(line = source.readUtf8LineStrict())) {
                    if (line.toLowerCase().startsWith("content-range:")) {
                        // Example: "Content-Range: bytes 100-199/1000" gives from 100 and to 199,
                        // a 100-byte part.
                        String range = line.substring(line.indexOf("bytes") + 5).trim();
                        range = range.substring(0, range.indexOf('/'));
                        from = Long.parseLong(range.substring(0, range.indexOf('-')).trim());
                        to = Long.parseLong(range.substring(range.indexOf('-') + 1).trim());
                    }
                }
                ItemTask task = byFirst.remove(from);
                // A part without Content-Range keeps from at -1 and finds no task; the part length
                // must also equal the task's expected size.
                if (task == null || to - from + 1 != task.downFile.size()) {
                    LogUtil.e(TAG, "unexpected part " + from + "-" + to);
                    ref.finishState = ErrorState.MultiRangeError;
                    return false;
                }
                // Copies exactly the part's length, so the source is left just after that part's
                // data.
                if (!toEachFile(response, source, to - from + 1, task)) {
                    ref.finishState = task.finishState;
                    return false;
                }
                written++;
                onProgress();
            }
            onProgress(true);
        } catch (Exception e) {
            LogUtil.e(TAG, e + "");
            ref.finishState = ErrorState.WriteFileError;
            return false;
        } finally {
            response.close();
        }
        // Parts the server left out show up as tasks still in the map.
        if (!byFirst.isEmpty()) {
            LogUtil.e(TAG, "parts missing: " + byFirst.keySet() + ", written " + written);
            ref.finishState = ErrorState.MultiRangeError;
            return false;
        }
        return true;
    }

    /**
     * Writes len bytes from the shared source into the task's temp file, replacing old content,
     * and counts them as read and transferred; a failure goes through handleException and returns
     * false.
     */
    private boolean toEachFile(Response response, BufferedSource source, long len, ItemTask task) throws IOException {
        task.downFile.onDlStart();
        task.retry.reset();
        BufferedSink sink = Okio.buffer(Okio.sink(new File(task.downFile.tmpfilepath)));
        try {
            sink.write(source, len);
            task.bytesRead = len;
            task.bytesTransfer += len;
            return true;
        } catch (Exception e) {
            handleException(e, task, response);
            return false;
        } finally {
            try {
                sink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
