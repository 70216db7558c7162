/*
 * Throttles one item task's download to the global net limit by sleeping the calling thread inside
 * regulate, which is fed a running byte total. timeMark and bytes hold the previous measured
 * point, and each call measures speed against it.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;

public class SpeedRegulator2
{
    private static final String TAG = "SpeedRegulator2";
    private final ItemTask ref;
    public long timeMark;
    public long bytes;

    public SpeedRegulator2(final ItemTask itemTask)
    {
        ref = itemTask;
    }

    /**
     * Does nothing for cancelled tasks (state 12 or Cancel), when no positive global limit is set,
     * or for list-type files.
     */
    public void regulate(long recvBytes)
    {
        if (12 == ref.state || ErrorState.Cancel == ref.finishState)
        {
            return;
        }
        if (GlobalOptions.netlimit <= 0)
        {
            return;
        }
        if (ref.downFile.isListType())
        {
            return;
        }

        // The base limit becomes the global one when unset, otherwise the smaller of the two.
        ref.downFile.base.netlimit = ref.downFile.base.netlimit <= 0
                ? GlobalOptions.netlimit
                : Math.min(ref.downFile.base.netlimit, GlobalOptions.netlimit);
        long now = System.currentTimeMillis();
        // A zero timeMark or zero byte total only stores a baseline, so measuring starts once some
        // bytes have arrived.
        if (0 < timeMark && 0 < bytes)
        {
            long deltaBytes = recvBytes - bytes;
            long deltaTime = now - timeMark;

            if (deltaBytes > 0 && deltaTime > 0)
            {
                // Example: 200,000 bytes in 100 ms is 2,000,000 per second. With a limit of
                // 1,000,000, delayNeed is 200 − 100 = 100 ms.
                double speed = 1.0 * deltaBytes * 1000.0 / deltaTime;
                if (speed > GlobalOptions.netlimit)
                {
                    // time the received bytes should have taken at the limit, minus the time actually spent
                    double delayNeed = 1.0 * deltaBytes * 1000.0 / GlobalOptions.netlimit - deltaTime;
                    long delay = Math.max(1, (long) Math.ceil(delayNeed));

                    int cnt = getRunningThreadCnt();

                    // The sleep is multiplied by the number of running calls, since the global
                    // limit is shared across them. In the example above, three calls turn 100 ms
                    // into 300 ms.
                    delay *= cnt;
                    if (delay > 0)
                    {
                        LogUtil.i(TAG, "speed limit, delay: " + delay + "ms");
                        try
                        {
                            Thread.sleep(delay);
                        } catch (Throwable e)
                        {
                            LogUtil.e(TAG, "" + e);
                        }
                    }
                }
                // The baseline is taken after the sleep, so the sleep is not counted in the next
                // interval. It moves only when both deltas were positive.
                timeMark = System.currentTimeMillis();
                bytes = recvBytes;
            }
        } else
        {
            timeMark = now;
            bytes = recvBytes;
        }
    }

    /**
     * Falls back to 1 when the client or its dispatcher throws, so a delay is never scaled to
     * zero.
     */
    static int getRunningThreadCnt()
    {
        int currCnt = 1;
        try
        {
            currCnt = DownloadClient.getClient(null).dispatcher().runningCallsCount();
        } catch (Throwable e)
        {
            LogUtil.w(TAG, "" + e);
        }
        return currCnt;
    }
}
