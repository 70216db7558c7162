/*
 * Runs the NormalFileIo check unchanged and returns its state, adding no behaviour of its own.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;

public class ListFileIo extends NormalFileIo {

    public ListFileIo(DownFile parent) {
        super(parent);
    }

    @Override
    public ErrorState process() {
        ErrorState state = super.process();

        return state;
    }

}
