/*
 * Estimates the memory a download needs by sliding a window of base.threadnum file sizes over the
 * files in order and keeping the largest window sum. Both constructors feed every positive size
 * through update and skip sizes of zero or less. check compares that peak with base.ramlimit.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

// 统计预计所需内存
public class RamLimitCount {
    private BaseModel base;
    private long accumulate = 0;
    private long max = 0;
    private final Queue<Long> cache = new LinkedList<>();

    public RamLimitCount(BaseModel baseModel, List<DownFile> files) {
        this.base = baseModel;
        for (DownFile file : files) {
            long size = file.size();
            if (size <= 0) continue;
            update(size);
        }
    }

    public RamLimitCount(GroupTask task) {
        this.base = task.base;
        for (ItemTask item : task.itemTasks) {
            long size = item.downFile.size();
            if (size <= 0) continue;
            update(size);
        }
    }

    private long get() {
        return max;
    }

    public boolean check() {
        // True when the limit is at least the peak; with no positive sizes the peak stays 0.
        return (base.ramlimit >= get());
    }

    public RamLimitCount update(long value) {
        if (value <= 0) return this;
        cache.offer(value);
        accumulate += value;
        // With threadnum 2 and sizes 5, 3, 4 the window sums are 5, 8 and 7, so max ends at 8.
        if (cache.size() > base.threadnum) {
            Long v = cache.poll();
            if (v != null) accumulate -= v;
        }

        max = Math.max(accumulate, max);
        return this;
    }

}
