/*
 * Writes one successful response body into the child tasks' temp files, one after another, for a
 * parent whose children cover consecutive bytes of the body. The Content-Length header must equal
 * the parent's downFile size before anything is written. toEachFile takes each child's exact size
 * from the shared source, so child order and sizes must match the body layout. The first failing
 * child stops the loop and passes its state to the parent.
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

/**
 * 双启中写入流到本地磁盘临时文件
 * 双启的前提：能否返回正确的Content-length
 */
public class EdgeComboResponseIo extends AbstractResponseIo {

    private static final String TAG = EdgeComboResponseIo.class.getSimpleName();

    EdgeComboResponseIo(ItemTask parent) {
        super(parent);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        BufferedSource source = response.body().source();

        // Any non-2xx status fails with MultiRangeError; only the source is closed here.
        if (!response.isSuccessful()) {
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        //返回的数据是否正确
        String range = response.header("content-length");
        if (TextUtils.isEmpty(range)) {
            LogUtil.e(TAG, "content length error");
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        //判断实际返回的数据长度与期望的长度是否一致
        long len = ref.downFile.size();
        // parseLong throws NumberFormatException on a non-numeric header, and this happens before
        // the try, so it leaves the method.
        long clen = Long.parseLong(range);
        if (len != clen) {
            LogUtil.e(TAG, "content length error, " + len + "vs" + range);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }

        boolean result = false;
        try {
            //multirange的合并请求：一段段写文件
            ItemTask[] children = ref.multiChildTasks;
            // each starts false, so a parent with no children returns false.
            boolean each = false;
            for (ItemTask child : children) {
                len = child.downFile.size();
                child.downFile.onDlStart();
                // Each child reads the next size() bytes from where the previous one stopped, e.g.
                // children of 100 and 50 bytes take body bytes 0-99 and 100-149.
                each = toEachFile(response, source, len, child);
                if (!each) {
                    ref.finishState = child.finishState;
                    break;
                }
                onProgress();
            }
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
     * Copies exactly len bytes into the task's temp file; an early end of stream throws into the
     * generic catch, counters rise only after the full copy, and close errors are only printed.
     */
    private boolean toEachFile(Response response, BufferedSource source, long len, ItemTask task) throws IOException {
        task.bytesRead = 0;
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
            try {
                sink.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
