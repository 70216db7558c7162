/*
 * Validates a download kept in memory. The byte array must exist and, when the expected size is
 * positive, match it. Its hash must then match the expected hash, unless that expected hash equals
 * "NotMD5". The result is SizeError, HashError or Success.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.task.ItemTask;

public class InternalBytesIo extends AbstractDownFileIo {

    private final ItemTask task;

    public InternalBytesIo(ItemTask parent) {
        super(parent.downFile);
        task = parent;
    }

    @Override
    public ErrorState process() {
        ErrorState state = ErrorState.Success;

        if (null == task.bytes) { state = ErrorState.SizeError; }
        else if (task.bytes.length != downFile.size() && 0 < downFile.size() ) {
            state = ErrorState.SizeError;
        }
        if ( (ErrorState.Success == state)
                && !downFile.isHashEquals("NotMD5") && !downFile.isHashEquals(bytesMd5(task.bytes))) {
            state = ErrorState.HashError;
        }

        return state;
    }

    private String bytesMd5(byte[] source){
        // Hashes the whole array with the algorithm selected by base.chf.
        String digest = HashBytesFactory.createImpl(downFile.base.chf).getResult(source);
        return digest;
    }

}
