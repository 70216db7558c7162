/*
 * Keeps static per-domain download speed statistics and periodically checks mirror speeds against
 * configured thresholds. Item tasks register in-progress SpeedRecords and later fold them into
 * per-domain StatisticsRecords through update. start posts a periodic -400 message to the logger
 * worker, and HCB handles it: it totals the period speed, checks each config's mirrors, cuts
 * in-progress records and reschedules. stop sends -401 to reset. All shared maps are touched only
 * inside synchronized static methods.
 */
package com.dev.downloader.model;

import android.os.Handler;
import android.os.Message;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SpeedStatistics
{
    private static final String TAG = SpeedStatistics.class.getSimpleName();
    private static final int MAX_QUEUE = 3;
    /**
     * Groups whose average positive item size is below 4194304 bytes are not measured.
     */
    private static final int THRESHOLD = 4194304 /** 平均文件尺寸阈值，低于该值不做统计 */;
    /**
     * Finished records merged per domain; lazily created and cleared at each period end.
     */
    private static HashMap<String /** domain */, StatisticsRecord> records = null;
    /**
     * In-progress records per domain, held until update or checkIngTasks removes them.
     */
    private static HashMap<String /** domain */, HashSet<SpeedRecord>> ingRecords = null;
    private static boolean init = false;
    /**
     * Rolling window of the last MAX_QUEUE period totals.
     */
    private static Queue<Long> maxSpeedHistory = null;

    /**
     * Registers HCB on the logger worker once; later calls do nothing.
     */
    public static void init()
    {
        if (!init)
        {
            init = true;
            Worker.registerCallback(Worker.getLoggerInstance(), new HCB());
        }
    }

    /**
     * Period in milliseconds, raised to at least 10000; a null config also yields 10000.
     */
    private static int getSlowCDNTime(ConfigModel2 model)
    {
        int period = 0;
        if (null != model)
        {
            period = model.removable.SlowCDNTime;
        }
        if (10000 > period)
        {
            LogUtil.w(TAG, "SlowCDNTime should not less than 10s");
            period = 10000;
        }
        return period;
    }

    /**
     * Statistics run only for patch groups with no net limit, where the average size of
     * positive-size items reaches THRESHOLD. For example, sizes 6,000,000, 0 and 2,000,000 give
     * 8,000,000 / 2 = 4,000,000, which is below the threshold, so nothing starts.
     */
    public static void start(final GroupTask task)
    {
        BaseModel base = task.base;
        if (!base.isPatchType())
        {
            LogUtil.i(TAG, "not patch type, no statistics");
            return;
        }
        if (GlobalOptions.netlimit > 0)
        {
            LogUtil.i(TAG, "netlimit set, no statistics");
            return;
        }

        long totalSize = 0;
        int cnt = 0;
        for (ItemTask itemTask : task.itemTasks)
        {
            long size = itemTask.downFile.size();
            if (size > 0)
            {
                totalSize += size;
                cnt++;
            }
        }
        if (cnt <= 0)
        {
            LogUtil.i(TAG, "no valid cnt calculated, no statistics");
            return;
        }
        if (totalSize / cnt < THRESHOLD)
        {
            LogUtil.i(TAG, "pre file size limit, no statistics");
            return;
        }

        ConfigModel2 model = base.config;
        if (model != null && model.removable != null)
        {
            Worker loggerInstance = Worker.getLoggerInstance();
            // Removing pending -400 messages first keeps a repeated start from running two
            // periodic chains.
            loggerInstance.removeMessages(-400);
            int period = getSlowCDNTime(model);
            // The period travels in arg1 so the handler can reschedule with the same interval.
            loggerInstance.sendMessageDelayed(Message.obtain(loggerInstance, -400, period, 0), period);
        }
    }

    /**
     * Cancels the periodic check and asks the worker to reset the records.
     */
    public static void stop(final GroupTask task)
    {
        BaseModel base = task.base;
        if (!base.isPatchType())
        {
            return;
        }

        if (null != (base).config)
        {
            Worker loggerInstance = Worker.getLoggerInstance();
            loggerInstance.removeMessages(-400);
            loggerInstance.sendEmptyMessage(-401);
        }
    }

    /**
     * Merges the domain's finished total with its in-progress records. An unknown domain uses a
     * fresh record, whose zero interval yields 0 unless in-progress records add time.
     */
    public static synchronized long speed(String domain)
    {
        StatisticsRecord record = null;

        if (null != records)
        {
            record = records.get(domain);
        }
        if (null == record)
        {
            record = new StatisticsRecord();
        }

        if (null != ingRecords)
        {
            return record.speed(ingRecords.get(domain));
        }
        return record.speed();
    }

    /**
     * Folds a finished record into its domain total and stops tracking it as in progress.
     * SpeedRecord does not override equals, so removal matches the same instance.
     */
    public static synchronized void update(SpeedRecord update)
    {
        if (null == records)
        {
            records = new HashMap<>();
        }
        StatisticsRecord record = records.get(update.domain);
        if (null == record)
        {
            records.put(update.domain, record = new StatisticsRecord());
        }
        record.update(update);

        if (null != ingRecords)
        {
            HashSet<SpeedRecord> set = ingRecords.get(update.domain);
            if (null != set)
            {
                set.remove(update);
            }
        }
    }

    public static synchronized void register(SpeedRecord register)
    {
        if (null == ingRecords)
        {
            ingRecords = new HashMap<>();
        }
        HashSet<SpeedRecord> set = ingRecords.get(register.domain);
        if (null == set)
        {
            ingRecords.put(register.domain, set = new HashSet<>());
        }
        set.add(register);
    }

    /**
     * Drops every in-progress record of the domain and calls restart on each task that is still
     * reachable.
     */
    public static synchronized void checkIngTasks(String domain)
    {
        if (null == ingRecords)
        {
            return;
        }
        HashSet<SpeedRecord> remove = ingRecords.remove(domain);
        if (null == remove)
        {
            return;
        }

        for (SpeedRecord record : remove)
        {
            WeakReference<ItemTask> taskRef = record.taskRef;
            if (null != taskRef && taskRef.get() != null)
            {
                taskRef.get().restart();
            }
        }
        remove.clear();
    }

    /**
     * Returns {this period's total speed, highest of the last MAX_QUEUE totals}. The second value
     * stays 0 until the window is full.
     */
    private static synchronized long[] updateHistory()
    {
        if (null == maxSpeedHistory)
        {
            maxSpeedHistory = new LinkedList<>();
        }

        long currPeriodSpeed = 0;
        if (null != records)
        {
            for (Map.Entry<String, StatisticsRecord> entry : records.entrySet())
            {
                String key = entry.getKey();
                StatisticsRecord val = entry.getValue();
                currPeriodSpeed += ingRecords != null && ingRecords.containsKey(key)
                        ? val.speed(ingRecords.get(key))
                        : val.speed();
            }
        }
        // Domains that only have in-progress records add each record's own speed.
        if (null != ingRecords)
        {
            for (String domain : ingRecords.keySet())
            {
                if (null == records || !records.containsKey(domain))
                {
                    HashSet<SpeedRecord> set = ingRecords.get(domain);
                    for (SpeedRecord t : set)
                    {
                        currPeriodSpeed += t.speed();
                    }
                }
            }
        }
        maxSpeedHistory.offer(currPeriodSpeed);
        if (MAX_QUEUE < maxSpeedHistory.size())
        {
            maxSpeedHistory.poll();
        }

        long maxSpeed = 0;
        if (MAX_QUEUE > maxSpeedHistory.size())
        {
            LogUtil.i(TAG, "no result due to period num less than " + MAX_QUEUE);
        } else
        {
            for (Long speed : maxSpeedHistory)
            {
                maxSpeed = Math.max(maxSpeed, speed);
            }
        }
        return new long[]{currPeriodSpeed, maxSpeed};
    }

    /**
     * Clears finished totals and cuts in-progress records, so the next period measures only bytes
     * received after this point.
     */
    private static synchronized void reset()
    {
        if (null != records)
        {
            records.clear();
        }

        if (null != ingRecords)
        {
            for (HashSet<SpeedRecord> set : ingRecords.values())
            {
                for (SpeedRecord t : set)
                {
                    t.cut();
                }
            }
        }
    }

    private static class HCB implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            boolean ret = false;
            switch (msg.what)
            {
                case -401:
                    reset();
                    break;
                case -400:
                {
                    long[] pair = updateHistory();
                    LogUtil.i(TAG, "updated speed for this period is " + Arrays.toString(pair));
                    Collection<ConfigModel2> configModels = ConfigModel2.getAll();
                    if (null == configModels || configModels.isEmpty())
                    {
                        return ret;
                    }

                    for (ConfigModel2 configModel : configModels)
                    {
                        checkSpeed(configModel);
                    }
                    reset();

                    // Reposts the same message with arg1 as the delay, keeping the cycle going.
                    Message next = Message.obtain(msg.getTarget(), msg.what, msg.arg1, msg.arg2);
                    Worker.getLoggerInstance().sendMessageDelayed(next, next.arg1);
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * Runs check on every mirror unit of an enabled removable config.
     */
    private static void checkSpeed(ConfigModel2 config)
    {
        if (null == config)
        {
            return;
        }
        ConfigModel2.Removable removable = config.removable;
        if (null == removable || !removable.enable)
        {
            return;
        }

        ConfigModel2.Mirror mirror = config.mirror;
        for (ConfigModel2.Mirror.Unit unit : mirror.units)
        {
            check(unit.validCnt, unit.items, config, unit.tag);
        }
    }

    /**
     * Only logs; mirror state is not changed. Each item with a positive score and an address is
     * measured by its address.
     */
    private static void check(int validCnt, ConfigModel2.Mirror.Item[] items, ConfigModel2 otherInfo, String prefix)
    {
        if (validCnt <= 0)
        {
            return;
        }

        // A single valid mirror among several items stops the check early.
        if (1 == validCnt && 1 != items.length)
        {
            LogUtil.w(TAG, "channel [" + prefix + "] with only one mirror left, low speed control will not run(1)");
            return;
        }

        long maxSpeed = 0;
        long[] speeds = new long[items.length];
        Arrays.fill(speeds, 0L);
        int order = 0;
        for (ConfigModel2.Mirror.Item item : items)
        {
            ++order;
            if (item.score <= 0)
            {
                continue;
            }

            String address = item.address;
            if (null == address)
            {
                continue;
            }
            long speed = speed(address);
            maxSpeed = Math.max(maxSpeed, speed);
            speeds[order - 1] = speed;
        }
        // Example: a top speed of 1,000,000 with SlowCDNPercent 0.3 gives a cutline of 300,000.
        // With SlowCDNSpeed 200,000, an item at 150,000 is warned and one at 250,000 is not,
        // because a warning needs a speed below both.
        long cutline = (long) (maxSpeed * otherInfo.removable.SlowCDNPercent);
        long slowCDNSpeed = otherInfo.removable.SlowCDNSpeed;
        if (0L < cutline && 0L < slowCDNSpeed)
        {
            // Walks items from the last to the first, skipping unmeasured items.
            for (int i = items.length - 1; i >= 0; --i)
            {
                ConfigModel2.Mirror.Item item = items[i];
                if (item.score <= 0)
                {
                    continue;
                }

                String address = item.address;
                if (null == address)
                {
                    continue;
                }
                long speed = speeds[i];
                if (0L < speed)
                {
                    LogUtil.i(TAG, address + " # " + speed + " # " + cutline + " : " + slowCDNSpeed);
                    if (speed < cutline && speed < slowCDNSpeed)
                    {
                        LogUtil.w(TAG, "channel [" + address + "] speed may be lower than expected");
                    }
                    // With one valid mirror, the walk stops after the first measured item.
                    if (1 == validCnt)
                    {
                        LogUtil.w(TAG, "channel [" + prefix + "] with only one mirror left, low speed control will not run(2)");
                        return;
                    }
                }
            }
        }
    }

    /**
     * 指标记录类
     */
    public static class SpeedRecord
    {
        public String domain;
        public long startTime;
        public long endTime;
        /**
         * Cumulative byte count at the last update.
         */
        public long edSize;
        /**
         * Byte count at the last cut; speed and totals count only bytes after it.
         */
        public long cutSize;
        public long cutTime;
        public WeakReference<ItemTask> taskRef;

        public SpeedRecord(String domain, ItemTask task)
        {
            this.domain = domain;
            this.startTime = System.currentTimeMillis();
            this.taskRef = new WeakReference<>(task);
        }

        public void update(long edSize)
        {
            this.edSize = edSize;
            this.endTime = System.currentTimeMillis();
        }

        public void cut()
        {
            this.cutSize = this.edSize;
            this.cutTime = System.currentTimeMillis();
        }

        /**
         * Measures from the later of start and cut. Example: cut at 2000 ms with cutSize
         * 1,000,000, end at 4000 ms with edSize 3,000,000 gives 2,000,000 × 1000 / 2000 =
         * 1,000,000 per second.
         */
        public long speed()
        {
            long baseline = Math.max(startTime, cutTime);
            return endTime <= baseline ? 0 : (edSize - cutSize) * 1000L / (endTime - baseline);
        }
    }

    /**
     * 按域名汇总的统计记录类
     */
    private static class StatisticsRecord
    {
        public long startTime = 0;
        public long endTime = 0;
        public long amount = 0;

        /**
         * Start and end both begin at creation time, so the span can only widen from there.
         */
        StatisticsRecord()
        {
            this.endTime = this.startTime = System.currentTimeMillis();
        }

        /**
         * Adds the record's post-cut bytes and widens the span to cover the record's effective
         * start and end.
         */
        public void update(SpeedRecord record)
        {
            this.amount += (record.edSize - record.cutSize);
            this.startTime = Math.min(this.startTime, Math.max(record.cutTime, record.startTime));
            this.endTime = Math.max(this.endTime, record.endTime);
        }

        public long speed()
        {
            long interval = endTime - startTime;
            return 0 >= interval ? 0 : 1000 * amount / interval;
        }

        /**
         * Computes a merged speed without changing this record. In-progress records with no update
         * since start (endTime ≤ startTime) are ignored.
         */
        public long speed(HashSet<SpeedRecord> set)
        {
            if (null == set)
            {
                return speed();
            }

            long realAmount = amount;
            long realStart = startTime;
            long realEnd = endTime;
            for (SpeedRecord record : set)
            {
                if (record.endTime <= record.startTime)
                {
                    continue;
                }
                realStart = Math.min(realStart, Math.max(record.startTime, record.cutTime));
                realEnd = Math.max(realEnd, record.endTime);
                realAmount += (record.edSize - record.cutSize);
            }
            return realStart >= realEnd ? 0 : 1000 * realAmount / (realEnd - realStart);
        }
    }
}
