/*
 * Assigns each download file in a group task a mirror index by spreading the files over the
 * config's weighted mirror items. distribute chooses the patch or list path from the base model's
 * type. Both paths return early when the config or its mirror section is null, then pass the
 * matching item tasks to process, which sorts the files largest first and deals them out by score
 * share. Patch groups run process once per mirror unit and then split files above the config's
 * size threshold. distribute4Append handles a single added item by taking ConfigModel2.pickHighest
 * over the matching items.
 */
package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PlMirrorDistribution4 {

    public static void distribute(GroupTask task) {
        BaseModel model = task.base;
        if (model.isPatchType()) {
            distributePatch(task);
        } else if (model.isListType()) {
            distributeList(task);
        }
    }

    public static void distribute4Append(ItemTask task) {
        BaseModel model = task.downFile.base;
        ConfigModel2 config = model.config;
        // Without a mirror section the item keeps whatever index it already has.
        if (config == null || config.mirror == null) {
            return;
        }

        ConfigModel2.Mirror.Item[] items = null;
        if (model.isPatchType()) {
            // When several units' tags match, the last match in the array wins, because the loop
            // does not stop early.
            for (ConfigModel2.Mirror.Unit unit : config.mirror.units) {
                if (contains(task.downFile.targeturl, unit.tag, config.projectid)) {
                    items = unit.items;
                }
            }
        } else if (model.isListType()) {
            items = config.mirror.updateUnit.items;
        }

        if (null != items) {
            task.downFile.setMirrorIndex(ConfigModel2.pickHighest(items));
        }
    }

    private static void distributeList(GroupTask task) {
        ConfigModel2 config = task.base.config;
        if (config == null) {
            return;
        }
        ConfigModel2.Mirror mirror = config.mirror;
        if (mirror == null) {
            return;
        }
        List<ItemTask> taskList = task.itemTasks;
        process(taskList, mirror.updateUnit.items, mirror.updateUnit.tag, config.projectid);
    }

    private static void distributePatch(GroupTask task) {
        ConfigModel2 config = task.base.config;
        if (config == null) {
            return;
        }
        ConfigModel2.Mirror mirror = config.mirror;
        if (mirror == null) {
            return;
        }
        List<ItemTask> taskList = task.itemTasks;
        // A file given an index by an earlier unit is skipped by later calls, since process only
        // takes files whose index is still negative.
        for (ConfigModel2.Mirror.Unit unit : mirror.units) {
            process(taskList, unit.items, unit.tag, config.projectid);
        }

        // Splitting runs only after every unit has assigned its indexes.
        for (ItemTask itemTask : taskList) {
            long size = itemTask.downFile.size();
            if (size > config.fileSplit.threshold) {
                itemTask.split(size);
            }
        }
    }

    private static void process(List<ItemTask> taskList, ConfigModel2.Mirror.Item[] items,
                                String... keys) {
        if (null == items || items.length == 0) {
            return;
        }

        // Candidates are files whose URL contains every key (here the unit tag and the project id)
        // and that have no index yet.
        LinkedList<DownFile> list = new LinkedList();
        for (ItemTask itemTask : taskList) {
            if (contains(itemTask.downFile.targeturl, keys) && itemTask.downFile
                    .getMirrorIndex() < 0) {
                list.add(itemTask.downFile);
            }
        }

        if (list.isEmpty()) {
            return;
        }
        int total = 0;
        for (ConfigModel2.Mirror.Item item : items) {
            total += item.score;
        }
        if (total <= 0) {
            return;
        }

        int[] scores = new int[items.length];
        int size = list.size();

        // Each item's share is floored: scores 50, 30 and 20 with 7 files make a total of 100 and
        // give shares of 3, 2 and 1.
        for (int i = 0; i != scores.length; ++i) {
            scores[i] = (items[i].score * size / total);
        }

        // Largest files first
        Collections.sort(list, new Comparator<DownFile>() {
            @Override
            public int compare(DownFile o1, DownFile o2) {
                return o2.size() == o1.size() ? 0 : (o2.size() > o1.size() ? 1 : -1);
            }
        });

        // Filling starts at index 0, or at 1 when index 0's share is zero, and stops before the
        // last item. With shares 3, 2 and 1, the 3 largest files get 0 and the next 2 get 1.
        int start = (scores[0] > 0 ? 0 : 1);
        for (int i = start; i < scores.length - 1; ++i) {
            Iterator<DownFile> itr = list.iterator();
            while (scores[i] > 0 && itr.hasNext()) {
                DownFile downFile = itr.next();
                downFile.setMirrorIndex((short) i);
                scores[i]--;
                itr.remove();
                if (scores[i] <= 0) {
                    break;
                }
            }
        }

        // Leftover files take the last index, except that a single leftover file takes index 0. In
        // the 7-file example the last 2 files get index 2.
        boolean singlePart = (1 == list.size());
        for (DownFile downFile : list) {
            if (downFile.getMirrorIndex() < 0) {
                downFile.setMirrorIndex((short) (singlePart ? 0 : (scores.length - 1)));
            }
        }
        list.clear();
    }

    /**
     * True only when url contains every item; an empty item list gives true.
     */
    private static boolean contains(String url, String... items) {
        for (String item : items) {
            if (!url.contains(item)) {
                return false;
            }
        }
        return true;
    }
}
