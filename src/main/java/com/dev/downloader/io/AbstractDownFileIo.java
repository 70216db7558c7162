/*
 * Base for the final processing step of one DownFile; each subclass does its work in process and
 * reports the outcome as an ErrorState.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

public abstract class AbstractDownFileIo {

    protected DownFile downFile;

    public AbstractDownFileIo(DownFile downFile) {
        this.downFile = downFile;
    }

    public abstract ErrorState process();
}
