/*
 * Finds downloads already finished on disk so a group can skip them. check walks a group's items,
 * marks each finished one done with Via.Disk and reports whether all of them were. checkDl answers
 * the same question for one file. Both return false for renew, list-type and RAM-mode groups.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.Via;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.Untitles;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalFileCheckTask {
    public static final ExecutorService LocalFileCheckExecutor = Executors.newSingleThreadExecutor(Untitles.threadFactory("Orbit File Check"));

    private boolean cancel = false;

    public boolean check(GroupTask groupTask) {
        final BaseModel base = groupTask.base;
        if (base.isrenew || base.isListType() || base.rammode) {
            return false;
        }
        boolean hasDownloadedAll = false;
        for (ItemTask each : groupTask.itemTasks) {
            if (cancel) break;
            final DownFile downFile = each.downFile;
            if (downFile.dlFinished()) {
                groupTask.reportInfo.localCheckCnt++;
                each.via = Via.Disk;
                // With the size unknown, it is taken from fmFileLength before taskAlreadyDone
                // copies it into bytesRead.
                if (0 >= each.bytesTotal) {
                    each.bytesTotal = downFile.fmFileLength();
                }
                each.taskAlreadyDone();
            }
        }
        // The report's counter is compared with the item count: three items all found on disk give
        // 3 == 3 and true, while a cancel mid-loop leaves the count short.
        if (groupTask.itemTasks.size() == groupTask.reportInfo.localCheckCnt) {
            hasDownloadedAll = true;
        }
        return hasDownloadedAll;
    }

    public void cancel() {
        cancel = true;
    }

    public static boolean checkDl(DownFile downFile) {
        final BaseModel base = downFile.base;
        if (base.isrenew || base.isListType() || base.rammode) {
            return false;
        }
        return downFile.dlFinished();
    }
}
