/*
 * Verifies a finished temp file, first by size and then by hash, and deletes the temp file on
 * either failure so it is never used for resuming.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

/**
 * 校验下载完成的临时文件：大小，再校验哈希
 * 校验不通过的临时文件不能用于续传，删除
 */
public class NormalFileIo extends AbstractDownFileIo {

    private static final String TAG = NormalFileIo.class.getSimpleName();

    public NormalFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    public ErrorState process() {
        ErrorState state = ErrorState.Success;

        if (!downFile.isDlSizeEqual()) {
            state = ErrorState.SizeError;
        } else if (!downFile.isHashEquals("NotMD5") && !downFile.isHashEquals(downFile.localDlHash())) {
            state = ErrorState.HashError;
        }

        if (ErrorState.Success != state) {
            LogUtil.w(TAG, state + ": " + downFile + ", tmp length=" + downFile.tmpFileLength() + ", hash=" + downFile.cachedLocalDlHash);
            downFile.tryDeleteTmp();
        }
        return state;
    }
}
