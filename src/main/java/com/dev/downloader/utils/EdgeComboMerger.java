/*
 * Batches small patch downloads that share a host into single edgecombo requests. process filters
 * eligible ItemTasks, groups them by the host prefix from stupidGetHost, and sorts each group by
 * the DownFile hash. It then walks each group greedily, opening a new batch whenever the size
 * budget, the item count or the url length would be exceeded. A batch of two or more items becomes
 * an EdgeComboItemTask that replaces its first member in the group's list, and a lone item is
 * reset to no multi-range state.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.EdgeComboItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class EdgeComboMerger {

    private static final String TAG = EdgeComboMerger.class.getSimpleName();

    // 4M threshold.
    private static final int MAX_SIZE_LIMIT = 4 * 1024 * 1024;
    /**
     * Caps the combined url, including the host prefix and every appended path.
     */
    private static final int MAX_URL_LENGTH = 4096;
    /**
     * stupid split, split domain.
     */
    private static final String STUPID_PATTERN = "://";

    private static int getSizeLimit(GroupTask task) {
        // Sets the byte budget per combo to the model's mergemax, capped at 4 MiB; for example, a
        // mergemax of 8 MiB gives 4194304.
        return Math.min(task.base.mergemax, MAX_SIZE_LIMIT);
    }

    private static int getCntLimit(GroupTask task) {
        return task.base.mergefile;
    }

    /**
     * Both counters are reset at the start of process, raised by markGroup, and used only in the
     * summary log.
     */
    private static int cnt = 0;
    private static long totals = 0;

    /**
     * Groups small patch items by host and replaces each group with one edge combo request,
     *  limited by total size, item count and url length.
     */
    public static void process(GroupTask groupTask) {
        BaseModel baseModel = groupTask.base;
        // Only disk-mode patch groups with merging enabled and a positive file limit are merged.
        if (!baseModel.isPatchType() || baseModel.rammode ||
                !baseModel.mergemode || baseModel.mergefile <= 0) {
            return;
        }
        cnt = 0;
        totals = 0;
        int sizeLimit = getSizeLimit(groupTask);
        int cntLimit = getCntLimit(groupTask);
        List<ItemTask> itemTaskList = groupTask.itemTasks;

        List<ItemTask> requiredList = new LinkedList<>();
        for (ItemTask itemTask : itemTaskList) {
            long size = itemTask.downFile.size();
            // An item is eligible when it is not first-last, is either renewed or has no bytes on
            // disk yet, and has a size strictly between 0 and the limit.
            if (!itemTask.downFile.isFirstLastType() &&
                    (itemTask.downFile.isRenew() || 0 >= itemTask.downFile.fmFileLength()) &&
                    size < sizeLimit && 0 < size) {
                requiredList.add(itemTask);
            }
        }
        if (requiredList.isEmpty()) {
            LogUtil.w(TAG, "no valid item for edge combo mode");
            return;
        }

        Map<String, List<ItemTask>> map = new HashMap<>();
        // Ordering by simpleHashCode makes the batch order independent of input order, and since
        // Collections.sort is stable, equal hashes keep their relative order.
        Comparator<ItemTask> comparator = new Comparator<ItemTask>() {
            @Override
            public int compare(ItemTask lhs, ItemTask rhs) {
                int lhsHash = lhs.downFile.simpleHashCode();
                int rhsHash = rhs.downFile.simpleHashCode();
                return (lhsHash < rhsHash) ? -1 : ((lhsHash == rhsHash) ? 0 : 1);
            }
        };
        // url 换算成 host.
        for (ItemTask requiredItem : requiredList) {
            // The key keeps the scheme, host and trailing slash, so the same host under http and
            // https forms separate groups.
            String hostname = stupidGetHost(requiredItem.downFile.targeturl);
            List<ItemTask> tmpList = map.get(hostname);
            if (null == tmpList) {
                tmpList = new LinkedList<>();
                map.put(hostname, tmpList);
            }
            tmpList.add(requiredItem);
        }
        // 排序每一个子集.
        for (List<ItemTask> subset : map.values()) {
            if (1 >= subset.size()) {
                continue;
            }
            Collections.sort(subset, comparator);
        }

        HashMap<ItemTask, EdgeComboItemTask> mergedMap = new HashMap<>();
        for (Map.Entry<String, List<ItemTask>> entry : map.entrySet()) {
            String hostname = entry.getKey();
            List<ItemTask> subset = entry.getValue();
            // A host with only one eligible item is left untouched, and its state is not reset
            // here.
            if (1 >= subset.size()) {
                continue;
            }

            List<ItemTask> mergeList = null;
            long maxSize = 0;
            StringBuilder builder = null;
            // Because surCntLimit starts at 0, the first item always opens a batch, so builder is
            // set before its length is read.
            int surCntLimit = 0;
            for (ItemTask itemTask : subset) {
                long size = itemTask.downFile.size();
                String target = itemTask.downFile.targeturl.replace(hostname, "");
                boolean newCombo = false;
                // Opens a new batch when this item reaches or exceeds the remaining budget, the
                // count is used up, or the url would grow too long. For example, with a 4 MiB
                // limit and items of 3 MiB then 2 MiB, the remaining budget after the first item
                // is 1 MiB, so the second item starts a new batch.
                if (size >= maxSize || 0 >= surCntLimit ||
                        builder.length() + target.length() > MAX_URL_LENGTH) {
                    if (null != mergeList) {
                        // a single item is not combined.
                        if (1 == mergeList.size()) {
                            mergeList.get(0).multiRangeState = MultiRangeState.None;
                        } else {
                            // sizeLimit minus the remaining budget gives the batch's total bytes.
                            markGroup(mergeList, builder.toString(), (sizeLimit - maxSize), mergedMap);
                        }
                    }
                    mergeList = new LinkedList<>();
                    maxSize = sizeLimit;
                    builder = new StringBuilder();
                    builder.append(hostname).append("edgecombo?");
                    surCntLimit = cntLimit;
                    newCombo = true;
                }
                // The first item of each batch is Parent and the others are Child; markGroup later
                // switches the first item to Child as well.
                itemTask.multiRangeState = (newCombo ? MultiRangeState.Parent : MultiRangeState.Child);
                maxSize -= size;
                surCntLimit -= 1;
                // Builds the url as host, then edgecombo?, then each path joined by an ampersand.
                builder.append(newCombo ? "" : "&").append(target);
                mergeList.add(itemTask);
            }
            // Closes the last batch, which the loop leaves open.
            if (1 == mergeList.size()) {
                mergeList.get(0).multiRangeState = MultiRangeState.None;
            } else {
                markGroup(mergeList, builder.toString(), (sizeLimit - maxSize), mergedMap);
            }
        }
        // Replaces only each batch's first item with its combo task, in place; the other members
        // stay in the list in the Child state.
        ListIterator<ItemTask> iterator = itemTaskList.listIterator();
        for (; iterator.hasNext(); ) {
            ItemTask itemTask = iterator.next();
            ItemTask tmpTask = mergedMap.get(itemTask);
            if (null != tmpTask) {
                iterator.set(tmpTask);
            }
        }
        // Logs the batch count, the total bytes and the average size, and the cnt check avoids
        // dividing by zero.
        LogUtil.e(TAG, "" + cnt + ", " + totals + ", "
                + (cnt > 0 ? totals / cnt : 0));
    }

    private static void markGroup(List<ItemTask> mergeList,
                                  String targeturl,
                                  long size,
                                  HashMap<ItemTask, EdgeComboItemTask> mergedMap) {
        if (null == mergeList || 2 > mergeList.size()) {
            return;
        }
        cnt++;
        totals += size;
        ItemTask firstItem = mergeList.get(0);
        firstItem.multiRangeState = MultiRangeState.Child;
        DownFile downFile = firstItem.downFile;
        // file name from the combo url hash, keeps the path short.
        File parentFile = new File(downFile.filepath).getParentFile();
        // Names the combo file with the hex hash of its url and places it beside the first
        // member's file; for example, a hash of 255 gives ff.
        String filepath = new File(parentFile, Integer.toHexString((targeturl).hashCode())).getPath();
        DownFile tmpFile = DownFile.newInstance(firstItem.downFile.base,
                new String[] { targeturl, "-1", "-1", "" + size, "NotMD5", filepath });
        tmpFile.targeturl = targeturl;
        EdgeComboItemTask itemTask = new EdgeComboItemTask(firstItem, tmpFile, mergeList.toArray(new ItemTask[0]));
        mergedMap.put(firstItem, itemTask);
    }

    // with separator.
    private static String stupidGetHost(String targeturl) {
        int endIndex = targeturl.indexOf(STUPID_PATTERN);
        if (0 > endIndex) {
            // not exist, return self.
            return targeturl;
        }

        endIndex += STUPID_PATTERN.length();
        endIndex = targeturl.indexOf("/", endIndex + 1);
        if (0 > endIndex) {
            // not exist, return self.
            return targeturl;
        }

        // return with trailing separator.
        return targeturl.substring(0, endIndex + 1);
    }

    // alternate it, 前后两端取数.
    private static void process(List<ItemTask> list) {
        List<ItemTask> tmpList = new LinkedList<>(list);
        list.clear();
        ListIterator<ItemTask> left = tmpList.listIterator();
        ListIterator<ItemTask> right = tmpList.listIterator(tmpList.size());
        while (list.size() < tmpList.size()) {
            ItemTask itemTask = (0 == (list.size() & 1)) ? left.next() : right.previous();
            list.add(itemTask);
        }
        tmpList.clear();
    }
}
