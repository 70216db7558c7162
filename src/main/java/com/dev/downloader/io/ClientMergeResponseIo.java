/*
 * Reads one HTTP 206 response to a multi-range request and splits its body between the parent task
 * and its child tasks, in array order. onResponse checks the status and the Content-Range ranges
 * against ref.multiRange. It then passes the parent's span and each child's span to toEach,
 * skipping any body bytes that fall between spans. toEach checks the span length against the
 * task's bytesTotal. It then routes to toEachRam, which fills a byte array capped by ramlimit, or
 * to toEachFile, which copies the span into the task's temp file. Byte counters and finishState
 * live on the tasks and are updated span by span.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ClientMergeResponseIo extends AbstractResponseIo {

    private static final String TAG = ClientMergeResponseIo.class.getSimpleName();
    /**
     * Upper bound in bytes for one span read into memory, taken from the parent's ramlimit;
     * toEachRam throws when a span is larger.
     */
    private final long MAX_SIZE;

    ClientMergeResponseIo(ItemTask parent) {
        super(parent);
        MAX_SIZE = parent.downFile.base.ramlimit;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        BufferedSource source = response.body().source();

        //获取multirange值
        int status = response.code();
        // Only 206 Partial Content is accepted; any other status fails the task with
        // MultiRangeError before the body is read.
        if (206 != status) { //请求不支持multirange
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        //返回的数据是否正确
        boolean result = false;
        String range = response.header("content-range");
        if (TextUtils.isEmpty(range)) {
            LogUtil.e(TAG, "content range error - 1");
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        // Keeps the text before "/", removes "bytes" and trims, e.g. "bytes 0-99,200-299/1000"
        // gives "0-99,200-299", which must equal ref.multiRange ignoring case; without a "/" the
        // whole header is used.
        int pos = range.indexOf("/");
        pos = pos < 0 ? range.length() : pos;
        String c = range.substring(0, pos).replace("bytes", "").trim();
        if (!c.equalsIgnoreCase(ref.multiRange)) {
            LogUtil.e(TAG, "content range error - 2: " + c + " vs " + ref.multiRange);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }

        long offset = 0;
        try {
            /** 大文件，多段合并请求；返回多段数据时，需要跳过不需要部分 */
            //先处理ref
            offset = ref.downFile.first;
            long len = ref.downFile.size();
            boolean each = toEach(response, source, len, ref);
            onProgress();
            if (each) {
                //再处理子任务
                ItemTask[] children = ref.multiChildTasks;
                long atOffset = len + offset;
                for (ItemTask child : children) {
                    // A gap before a child's start is skipped in the stream and counted in the
                    // parent's bytesTransfer, e.g. parent first 0 and size 100 gives atOffset 100,
                    // so a child starting at 150 skips 50 bytes and atOffset becomes 150.
                    if (child.downFile.first > atOffset) {    //存在空隙，先跳过这部分
                        long skip = child.downFile.first - atOffset;
                        source.skip(skip);
                        ref.bytesTransfer += skip;
                        atOffset = child.downFile.first;    //更新一下offset
                    }
                    len = child.downFile.size();
                    child.downFile.onDlStart();
                    each = toEach(response, source, len, child);
                    // The failing child's state is copied to the parent and the remaining children
                    // are left unread.
                    if (!each) {
                        ref.finishState = child.finishState;
                        break;
                    }
                    atOffset += len;
                    onProgress();
                }
            }
            // result is true only when every span was read; onProgress(true) sends a final
            // progress report either way.
            result = each;
            onProgress(true);
            source.close();  //流和写文件都要关闭
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage() + "");
            ref.finishState = ErrorState.WriteFileError;
        } finally {
            response.close();
        }
        return result;
    }

    /**
     * A positive bytesTotal that differs from the span length fails the task with MultiRangeError
     * before any byte is read; a bytesTotal of zero or less skips this check.
     */
    private boolean toEach(Response response, BufferedSource source, long expectLen, ItemTask task) throws IOException {
        //判断实际返回的数据长度与期望的长度是否一致
        if (expectLen != task.bytesTotal && task.bytesTotal > 0) {
            task.finishState = ErrorState.MultiRangeError;
            return false;
        }

        //读取流，写入缓存或文件
        if (task.downFile.base.rammode) {
            return toEachRam(response, source, expectLen, task);
        } else {
            return toEachFile(response, source, expectLen, task);
        }
    }

    private boolean toEachRam(Response response, BufferedSource source, long len, ItemTask task) throws IOException {
        // Throwing instead of returning lets onResponse's catch mark the parent with
        // WriteFileError.
        if (len > MAX_SIZE) {
            throw new IOException("max length reached");
        }
        boolean result = false;
        //先分配内存
        byte[] tmp;
        int byteCount;
        try {
            // Allocation failure arrives as an Error such as OutOfMemoryError and marks the task
            // InternalMemoryNotEnough.
            tmp = new byte[(int) len];
        } catch (Error e) {
            //内存不足时会OOM
            LogUtil.e(TAG, e + "");
            task.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        task.bytes = tmp;
        //开始从流里面读取数据，并write到内存
        task.bytesRead = 0;
        int totalOff = 0;
        try {
            task.retry.reset();
            // The requested length shrinks to the bytes still missing, so reading stops once the
            // array is full (read returns 0) or the stream ends (-1), and never consumes bytes of
            // the next span.
            while ((byteCount = source.read(tmp, totalOff, tmp.length - totalOff)) > 0) {
                totalOff += byteCount;
                task.bytesRead += byteCount;
                task.bytesTransfer += byteCount;
                if (tmp.length < totalOff) {
                    throw new IllegalStateException("read more than length");
                }
                onProgress();
            }
            // A stream that ends early, e.g. 80 of 100 bytes, is turned into SizeError by the
            // catch below.
            if (totalOff < tmp.length) {
                throw new IllegalStateException("read less than length");
            }
            //读取完成
            result = true;
        } catch (IOException e) {
            // IO errors go to the inherited handleException together with this task, and result
            // stays false.
            handleException(e, task, response);
        } catch (IllegalStateException e) {
            task.finishState = ErrorState.SizeError;
        }
        return result;
    }

    /**
     * Copies exactly len bytes from the shared source into the task's temp file, replacing its
     * contents; Okio's write(Source, long) throws if the stream ends first, and the counters are
     * raised only after the whole span is written.
     */
    private boolean toEachFile(Response response, BufferedSource source, long len, ItemTask task) throws IOException {
        task.bytesRead = 0;
        // The sink is opened before the try, so a failure to open it propagates to onResponse and
        // becomes WriteFileError.
        BufferedSink sink = Okio.buffer(Okio.sink(new File(task.downFile.tmpfilepath)));

        task.retry.reset();
        try {
            sink.write(source, len);
            task.bytesRead += len;
            task.bytesTransfer += len;
            onProgress();
            return true;
        } catch (FileNotFoundException e) {
            task.finishState = ErrorState.WriteFileError;
            return false;
        } catch (Exception e) {
            handleException(e, task, response);
            return false;
        } finally {
            // Closing in finally flushes and releases the file on every path; close errors are
            // only printed.
            try {
                sink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
