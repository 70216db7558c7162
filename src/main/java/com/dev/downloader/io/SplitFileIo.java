/*
 * Split check that returns SizeError unless the downloaded size matches; no hash is computed here.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

/**
 * 校验一个分片：只校验大小，哈希在合并后对整个文件校验
 */
public class SplitFileIo extends AbstractDownFileIo {

    public SplitFileIo(DownFile downFile) {
        super(downFile);
    }

    @Override
    public ErrorState process() {
        return downFile.isDlSizeEqual() ? ErrorState.Success : ErrorState.SizeError;
    }
}
