/*
 * Reads a whole response body into ref.bytes. When bytesTotal is positive, processWithLength
 * allocates or reuses an array of that size and fills it directly. Otherwise processWithoutLength
 * collects 8192-byte chunks in a list and copies them into one exactly sized array at the end.
 * Both paths cap the size at ramlimit, update bytesRead and bytesTransfer as they go, and report
 * failures through finishState.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载内容直接读入内存 byte[]
 * 注意内存不能太大，不能超过 ramlimit
 */
public class InternalMemoryResponseIo extends AbstractResponseIo {

    private static final String TAG = InternalMemoryResponseIo.class.getSimpleName();

    private final long MAX_SIZE; //支持的最大值

    InternalMemoryResponseIo(ItemTask parent) {
        super(parent);
        MAX_SIZE = parent.downFile.base.ramlimit;
    }

    /**
     * 读取响应流到内存，函数返回前关闭响应
     *
     * @return 返回 true 表示已下载完成
     */
    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        long len = ref.bytesTotal;
        // A known size above ramlimit fails at once, without reading the body.
        if (len > MAX_SIZE) { //单个文件超过了内存最大值
            ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            return false;
        }

        try {
            if (0 < len) { //可以获取文件大小
                return processWithLength(response, len);
            } else {
                return processWithoutLength(response);
            }
        } finally {
            response.close(); //返回值只有byte
        }
    }

    private boolean processWithLength(Response response, long len) throws IOException {
        boolean result = false;
        //先分配内存
        try {
            // An existing array is reused when its length already equals len; allocation failure
            // becomes InternalMemoryNotEnough.
            if (null == ref.bytes || len != ref.bytes.length) {
                ref.bytes = new byte[(int) len];
            }
        } catch (Error e) {
            //内存不足时会OOM
            LogUtil.e(TAG, e + "");
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        byte[] tmp = ref.bytes;
        //开始从流里面读取数据，并write到内存
        ref.bytesRead = 0;
        int totalOff = 0;
        // Only this path calls onStart and onEnd and adds to bytesCalculate; onEnd runs in finally
        // even when reading fails.
        onStart(response);
        InputStream stream = response.body().byteStream();
        ref.retry.reset();
        try {
            int byteCount;
            // The requested length shrinks to the bytes still missing, so the loop stops when the
            // array is full (read returns 0) or the stream ends (-1).
            while ((byteCount = stream.read(tmp, totalOff, tmp.length - totalOff)) > 0) {
                totalOff += byteCount;
                ref.bytesRead += byteCount;
                ref.bytesTransfer += byteCount;
                bytesCalculate += byteCount;
                if (tmp.length < totalOff) {
                    throw new IllegalStateException("read more than length");
                }
                onProgress();
            }
            // A stream that ends early, e.g. 900 of 1000 bytes, throws here and becomes SizeError.
            if (totalOff < tmp.length) {
                throw new IllegalStateException("read less than length");
            }
            //读取完成
            onProgress(true);
            result = true;
        } catch (IOException e) {
            handleException(e, response);
        } catch (IllegalStateException e) {
            ref.finishState = ErrorState.SizeError;
        } finally {
            onEnd();
            stream.close();
        }
        return result;
    }

    private boolean processWithoutLength(Response response) throws IOException {
        boolean result = false;
        List<ByteUnit> measurement = new LinkedList<>();
        InputStream stream = response.body().byteStream();
        ref.retry.reset();
        ref.bytesRead = 0;
        try {
            //开始从流里面读取数据，并write到内存
            byte[] buffer = new byte[8192];
            int byteCount;
            while ((byteCount = stream.read(buffer)) > 0) {
                ByteUnit bu = new ByteUnit(buffer, byteCount);
                measurement.add(bu);
                ref.bytesRead += byteCount;
                ref.bytesTransfer += byteCount;
                // The cap is checked after each chunk, e.g. with ramlimit 10000 the read continues
                // past 8192 bytes and fails once 16384 bytes are held.
                if (ref.bytesRead > MAX_SIZE) { //单个文件超过了内存最大值
                    ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                    measurement.clear();
                    return false;
                }
                onProgress();
                buffer = new byte[8192];
            }
            //重新申请内存，然后释放原来的碎片
            if (null == ref.bytes || ref.bytesRead != ref.bytes.length) {
                ref.bytes = new byte[(int) ref.bytesRead];
            }
            byte[] tmp = ref.bytes;
            int totalOff = 0;
            for (ByteUnit unit : measurement) {
                System.arraycopy(unit.data, 0, tmp, totalOff, unit.len);
                totalOff += unit.len;
                unit.clear();
            }
            measurement.clear();
            //读取完成
            onProgress(true);
            result = true;
        } catch (IOException e) {
            handleException(e, response);
        } catch (IllegalStateException e) {
            ref.finishState = ErrorState.SizeError;
        } finally {
            stream.close();
        }
        return result;
    }

    /**
     * Holds one read chunk and its length; a short is enough because a chunk is at most 8192
     * bytes.
     */
    private static final class ByteUnit {
        byte[] data;
        short len;
        ByteUnit(byte[] d, int l) {
            data = d;
            len = (short) l;
        }
        void clear() {
            data = null;
            len = 0;
        }
    }

}
