/*
 * Streams a response body into the task's temp file, either overwriting or appending, and updates
 * the task's byte counters and progress as data arrives. RandomResponseIo reuses write and chooses
 * append from the status code.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * 把响应体从头写入临时文件
 */
public class SinkResponseIo extends AbstractResponseIo {

    /**
     * Maximum number of bytes taken from the network per read.
     */
    private static final long SEGMENT = 8192;

    SinkResponseIo(ItemTask parent) {
        super(parent);
    }

    /**
     * @return 返回 true 表示已读取完成
     */
    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        return write(response, false);
    }

    /**
     * @param append true 时接在临时文件已有内容之后写
     */
    protected boolean write(Response response, boolean append) throws IOException {
        boolean result = false;
        File file = new File(ref.downFile.tmpfilepath);
        // When appending, counting starts from the existing length, e.g. 4096 bytes on disk plus
        // 1000 read gives bytesRead 5096.
        ref.bytesRead = append ? file.length() : 0;
        onStart(response);
        ref.retry.reset();
        BufferedSource source = response.body().source();
        BufferedSink sink = null;
        try {
            sink = Okio.buffer(append ? Okio.appendingSink(file) : Okio.sink(file));
            long read;
            // Reads straight into the sink's buffer; emitCompleteSegments then writes the full
            // segments to the file, so only a partial segment stays in memory.
            while ((read = source.read(sink.buffer(), SEGMENT)) != -1) {
                sink.emitCompleteSegments();
                ref.bytesRead += read;
                ref.bytesTransfer += read;
                bytesCalculate += read;
                onProgress();
            }
            // Flushing before reporting completion makes sure the last partial segment reaches the
            // file.
            sink.flush();
            //读取完成
            onProgress(true);
            result = true;
        } catch (Exception e) {
            handleException(e, response);
        } finally {
            // onEnd runs on both success and failure, before the sink and source are closed.
            onEnd();
            if (sink != null) {
                try {
                    sink.close(); //已读到的部分留在临时文件中，供续传
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            source.close();
        }
        return result;
    }
}
