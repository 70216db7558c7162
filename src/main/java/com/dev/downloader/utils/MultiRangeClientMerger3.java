/*
 * Prepares a patch group for client-side range merging. Small items that are not yet downloaded
 * and fetch a first-last slice of the same URL are grouped, sorted by start offset and split into
 * runs. The first item of each run becomes a Parent that fetches one continuous span covering its
 * Child items. Runs are bounded by a byte budget (mergemax, capped below the file-split threshold)
 * and by the gap allowed between neighbours (mergespace). Parents are finally swapped in place in
 * groupTask.itemTasks for ClientMergeItemTask wrappers, and the children stay in the list.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * merge size > mergemax 不处理 !
 */
public class MultiRangeClientMerger3 {
    private static int getSizeLimit(GroupTask groupTask) {
        int limit = groupTask.base.mergemax;
        ConfigModel2 cfg = groupTask.base.config;
        // When a positive split threshold is configured, the limit is pulled just below it. For
        // example, mergemax 5000000 with threshold 4000000 gives 3999999.
        if (cfg != null && cfg.fileSplit != null && 0 < cfg.fileSplit.threshold) {
            if (limit >= cfg.fileSplit.threshold) {
                LogUtil.w("MultiRangeClientMerger3", "mergemax(" + limit + ") should not larger than file split threshold");
                limit = (int) (cfg.fileSplit.threshold - 1);
            }
        }
        return limit;
    }

    private static int getDistance(GroupTask groupTask) {
        return groupTask.base.mergespace;
    }

    public static void process(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        // Only patch groups in merge mode without RAM mode are processed.
        if (!base.isPatchType()||base.rammode||!base.mergemode) {
            return;
        }

        int sizeLimit = getSizeLimit(groupTask);
        int distance = getDistance(groupTask);
        List<ItemTask> itemTasks = groupTask.itemTasks;
        List<ItemTask> list = new LinkedList<ItemTask>();
        for (ItemTask task : itemTasks) {
            if (!task.downFile.isFirstLastType()) {
                continue;
            }
            // Items that already hold data are left alone unless they are marked for renewal.
            if (!task.downFile.isRenew() && task.downFile.fmFileLength() >0) {
                continue;
            }
            if (task.downFile.size() >= sizeLimit) {
                continue;
            }
            if (task.downFile.dlFinished()) {
                continue;
            }
            // Items that already carry sub-tasks are not merged.
            if (null != task.tasks) {
                continue;
            }
            list.add(task);
        }
        Map<String, List<ItemTask>> map = new HashMap<String, List<ItemTask>>();
        // Start offsets are compared directly rather than subtracted, so large long offsets cannot
        // overflow the int result.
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
            if (1 >= tasks.size()) {
                continue;
            }
            Collections.sort(tasks, comparator);
        }

        for (Map.Entry<String, List<ItemTask>> entry : map.entrySet()) {
            List<ItemTask> tasks = entry.getValue();
            if (1 >= tasks.size()) {
                continue;
            }

            ItemTask lastTask = null;
            long last = 0;
            long left = 0;
            for (ItemTask task : tasks) {
                long len = task.downFile.size();
                // A new run starts in any of four cases: the item does not fit the remaining
                // budget, the budget is used up, the gap from the previous item's end exceeds
                // distance, or the item overlaps the previous one. Example with limit 1000 and
                // distance 100: A at 0 with size 300 opens a run (left 700). B starts 50 after A's
                // end with size 200, so it joins (left 500). C starts 150 after B's end, so it
                // opens a new run.
                boolean isParent = len > left || left <= 0 || task.downFile.first - last > distance || task.downFile.first < last;

                // A Parent followed directly by another Parent got no children, so it is reset to
                // None.
                if (isParent && lastTask != null && MultiRangeState.Parent == lastTask.multiRangeState) {
                    lastTask.multiRangeState = MultiRangeState.None;
                }
                if (isParent) {
                    left = sizeLimit;
                }
                task.multiRangeState = (isParent ? MultiRangeState.Parent : MultiRangeState.Child);

                left -= len;
                last = task.downFile.last;
                lastTask = task;
            }
            // The same applies when a run opens on the final item.
            if (MultiRangeState.Parent == lastTask.multiRangeState) {
                lastTask.multiRangeState = MultiRangeState.None;
            }
            // setting range
            ItemTask parentItemTask = null;
            ItemTask lastChildTask = null;
            List<ItemTask> childItemTasks = new LinkedList<ItemTask>();
            for (ItemTask task : tasks) {
                if (MultiRangeState.Parent == task.multiRangeState) {
                    if (parentItemTask != null && childItemTasks.size() > 0) {
                        parentItemTask.multiChildTasks = childItemTasks.toArray(new ItemTask[0]);
                        // The span runs from the parent's first byte to the last child's last
                        // minus one, with last treated as exclusive. Parent first 0 and last child
                        // last 550 give "0-549", gaps included.
                        parentItemTask.multiRange = parentItemTask.downFile.first + "-" + (lastChildTask.downFile.last - 1);
                    }
                    // After the demotions above, every remaining Parent has at least one Child, so
                    // an empty child list here breaks that rule.
                    if (lastChildTask != null && childItemTasks.isEmpty()) {
                        throw new IllegalStateException("children is empty");
                    }
                    // toArray has already copied the children out, so clearing the old list does
                    // not touch the assigned array.
                    childItemTasks.clear();
                    childItemTasks = new LinkedList<ItemTask>();

                    parentItemTask = task;
                    continue;
                }
                if (MultiRangeState.Child == task.multiRangeState) {
                    childItemTasks.add(task);
                    lastChildTask = task;
                }
            }
            // 最后一段合并
            if (parentItemTask != null && childItemTasks.size() > 0) {
                parentItemTask.multiChildTasks = childItemTasks.toArray(new ItemTask[0]);
                parentItemTask.multiRange = parentItemTask.downFile.first + "-" + (lastChildTask.downFile.last - 1);
            }
        }

        ListIterator<ItemTask> iterator = itemTasks.listIterator();
        while (iterator.hasNext()) {
            ItemTask task = iterator.next();
            if (MultiRangeState.Parent == task.multiRangeState) {
                // Only Parent entries are replaced. The wrapper is built from the task after
                // multiChildTasks and multiRange are set.
                iterator.set(new ClientMergeItemTask(task));
            }
        }
    }
}
