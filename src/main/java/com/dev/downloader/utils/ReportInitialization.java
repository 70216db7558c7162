/*
 * Retries pending reports once on the logger worker thread. After ReportTask.resendAll it reads
 * the stored id set from preferences and resends each id's Base64-stored payload. Ids that succeed
 * are dropped, and the remaining set is written back.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.thread.Worker;

import java.util.Iterator;
import java.util.Set;

public class ReportInitialization {

    public static void doInitially() {
        Worker.getLoggerInstance().post(new Runnable() {
            @Override
            public void run() {
                ReportTask.resendAll();

                String idsStr = SpUtil.getString("store_report_ids", "");
                Set<String> idList = ReportInfo.idToSet(idsStr);

                Iterator<String> itr = idList.iterator();
                while (itr.hasNext()) {
                    String id = itr.next();

                    String infoStr = SpUtil.getString(id, "");
                    // An id with no stored payload is skipped but stays in the set.
                    if (TextUtils.isEmpty(infoStr)) {
                        continue;
                    }
                    infoStr = new String(Base64.decode(infoStr, Base64.NO_WRAP));

                    if (ReportTask.resend(infoStr)) {
                        itr.remove();
                        SpUtil.append(id, null);
                    }
                }
                // Written after the loop so that ids whose resend failed are kept for the next
                // run.
                SpUtil.append("store_report_ids", ReportInfo.idToString(idList));
            }
        });
    }
}
