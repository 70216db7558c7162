/*
 * Marks multi-range requests for a group. Items that fetch a bounded first-last slice, hold no
 * data yet (or are marked to renew) and are smaller than mergemax are grouped by target URL and
 * sorted by start. Each run's Parent collects Child items until the byte budget or a count of 1000
 * items is reached. Its multiRange lists every member's range separately, so gaps between items
 * are not requested. Runs left without children are reset to None, and Parents are replaced in
 * groupTask.itemTasks by MultiRangeItemTask wrappers.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class MultiRangeMerger2 {
    /**
     * The maximum number of tasks in one run, parent included.
     */
    private static final short CNT_LIMIT = 1000;

    /**
     * Unlike the client merger, this applies no split-threshold cap.
     */
    private static int getSizeLimit(GroupTask groupTask) {
        int limit = groupTask.base.mergemax;
        return limit;
    }

    public static void process(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        // Work only happens in merge mode without RAM mode and outside the other type, and the
        // config must also enable multi-range.
        if (base.isOtherType() || base.rammode || !base.mergemode) {
            return;
        }
        ConfigModel2 cfg = base.config;
        if (cfg == null || cfg.multiRange == null || !cfg.multiRange.enable) {
            LogUtil.i("MultiRangeMerger2", "config multi-range disabled");
            return;
        }

        int sizeLimit = getSizeLimit(groupTask);
        List<ItemTask> itemTasks = groupTask.itemTasks;
        List<ItemTask> list = new LinkedList<ItemTask>();
        for (ItemTask task : itemTasks) {
            if (!task.downFile.isFirstLastType()) {
                continue;
            }
            if (task.downFile.fmFileLength() <= 0 || task.downFile.isRenew()) {
                if (task.downFile.size() < sizeLimit) {
                    list.add(task);
                }
            }
        }
        Map<String, List<ItemTask>> map = new HashMap<String, List<ItemTask>>();
        final Comparator<ItemTask> comparator = new Comparator<ItemTask>() {
            @Override
            public int compare(ItemTask o1, ItemTask o2) {
                return o1.downFile.first == o2.downFile.first ? 0 : (o1.downFile.first > o2.downFile.first ? 1 : -1);
            }
        };

        for (ItemTask task : list) {
            List<ItemTask> tasks = map.get(task.downFile.targeturl);
            if (tasks == null) {
                tasks = new LinkedList<ItemTask>();
                map.put(task.downFile.targeturl, tasks);
            }
            tasks.add(task);
        }

        for (List<ItemTask> tasks : map.values()) {
            Collections.sort(tasks, comparator);
        }

        for (Map.Entry<String, List<ItemTask>> entry : map.entrySet()) {
            List<ItemTask> tasks = entry.getValue();
            if (1 >= tasks.size()) {
                continue;
            }

            ItemTask lastTask = null;
            int left = 0;
            short cnt = 0;
            for (ItemTask task : tasks) {
                // Open-ended items (negative last) are not given a state here.
                if (task.downFile.last < 0) {
                    continue;
                }
                // The length here is last minus first, not size().
                long len = task.downFile.last - task.downFile.first;
                // An item joins the current run only while it fits the remaining budget and the
                // count is positive. With a limit of 500: a parent of 300 leaves 200, an item of
                // 150 joins and leaves 50, and an item of 100 starts a new run. A run holds at
                // most 999 children, because cnt is 999 after the parent and reaches 0 after the
                // 999th child.
                boolean isParent = !(len <= left && cnt > 0);

                if (isParent && lastTask != null && MultiRangeState.Parent == lastTask.multiRangeState) {
                    lastTask.multiRangeState = MultiRangeState.None;
                }
                if (isParent) {
                    cnt = CNT_LIMIT;
                    left = sizeLimit;
                }
                task.multiRangeState = (isParent ? MultiRangeState.Parent : MultiRangeState.Child);

                left -= len;
                cnt--;
                lastTask = task;
            }
            if (lastTask != null && MultiRangeState.Parent == lastTask.multiRangeState) {
                lastTask.multiRangeState = MultiRangeState.None;
            }
            // setting range
            ItemTask parentItemTask = null;
            List<ItemTask> childItemTasks = new LinkedList<ItemTask>();

            for (ItemTask task : tasks) {
                if (MultiRangeState.Parent == task.multiRangeState) {
                    if (parentItemTask != null) {
                        if (childItemTasks.size() > 0) {
                            parentItemTask.multiChildTasks = childItemTasks.toArray(new ItemTask[0]);
                            parentItemTask.multiRange = getRange(parentItemTask);
                        } else {
                            // A Parent whose run ended without children is demoted instead of
                            // raising an error.
                            parentItemTask.multiRangeState = MultiRangeState.None;
                        }
                    }
                    childItemTasks.clear();
                    childItemTasks = new LinkedList<ItemTask>();

                    parentItemTask = task;
                    continue;
                }
                if (MultiRangeState.Child == task.multiRangeState) {
                    childItemTasks.add(task);
                }
            }
            // 最后一段合并
            if (parentItemTask != null) {
                if (childItemTasks.size() > 0) {
                    parentItemTask.multiChildTasks = childItemTasks.toArray(new ItemTask[0]);
                    parentItemTask.multiRange = getRange(parentItemTask);
                } else {
                    parentItemTask.multiRangeState = MultiRangeState.None;
                }
            }
        }

        ListIterator<ItemTask> iterator = itemTasks.listIterator();
        while (iterator.hasNext()) {
            ItemTask task = iterator.next();
            if (MultiRangeState.Parent == task.multiRangeState) {
                iterator.set(new MultiRangeItemTask(task));
            }
        }
    }

    /**
     * Lists the parent's range, then each child's, with last treated as exclusive. A parent with
     * first 0 and last 100 and one child with first 200 and last 250 give "0-99, 200-249".
     */
    private static String getRange(ItemTask parent) {
        StringBuilder sb = new StringBuilder();
        DownFile downFile = parent.downFile;
        sb.append(downFile.first);
        sb.append("-");
        sb.append(downFile.last - 1);
        for (ItemTask task : parent.multiChildTasks) {
            downFile = task.downFile;
            sb.append(", ");
            sb.append(downFile.first);
            sb.append("-");
            sb.append(downFile.last - 1);
        }
        return sb.toString();
    }
}
