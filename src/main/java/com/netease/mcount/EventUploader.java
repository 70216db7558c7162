/*
 * Moves stored events from EventDatabase to the server and keeps the local store bounded.
 * uploadEvents respects the wifi-only flag, drops expired events, reads up to maxItemsPerRound
 * events and posts them in slices of uploadBatch, deleting each slice only after its post returns
 * normally. saveEvent inserts an event and trims the table to maxCacheItems. cleanupEvents empties
 * the store when uploads are disabled, and otherwise removes expired events and excluded keys.
 * uploadEvents, uploadEventsAsync and saveEvent are synchronized on the class, so a save never
 * runs in the middle of an upload round.
 */
package com.netease.mcount;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mcount.event.Event;
import com.netease.mcount.storage.EventDatabase;
import com.netease.mcount.util.SdkUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class EventUploader {

    /**
     * 分批上传日志，上传成功的日志从数据库删除
     *
     * @param context        上下文
     * @param uploadOnlyWifi 是否只能在wifi下上传
     */
    synchronized public static void uploadEvents(Context context, final String appKey, final String appSecret, boolean uploadOnlyWifi) {
        // 判断是否wifi
        if (uploadOnlyWifi && !SdkUtils.isWifiConnected(context)) {
            SdkUtils.logWithTag(appKey, appSecret, "logs can only be uploaded in wifi.");
            return;
        }

        // 清除超时日志
        long expireDate = SdkUtils.getCorrectedTime() - ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).expireTime * 1000;
        // expireTime is in seconds and is scaled to milliseconds; with 86400, events older than
        // 86,400,000 ms before the corrected time are removed before the read.
        EventDatabase.getInstance(context, appKey, appSecret).deleteEventsBefore(expireDate);

        // Only maxItemsPerRound events are read per call; any remaining events wait for the next
        // alarm tick.
        List<Event> list = EventDatabase.getInstance(context, appKey, appSecret)
                .getEvents(ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).maxItemsPerRound);

        // A null or empty read takes the else branch, which clears the whole table.
        if (list != null && list.size() > 0) {
            int count = list.size();
            int batch = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).uploadBatch;
            // Slices the list: with count 45 and batch 20 the loop posts [0,20), [20,40) and
            // [40,45), because end is clamped to count.
            for (int i = 0; i < count; ) {
                int end = i + batch;
                if (end >= count) {
                    end = count;
                }
                try {
                    // 发送数据
                    List<Event> sub = list.subList(i, end);
                    ApiClient apiClient = new ApiClient(context, appKey, appSecret);
                    // postEvents throwing skips the delete below, so that slice stays stored and
                    // is retried in a later round while the loop moves on to the next slice.
                    apiClient.postEvents(sub);
                    // 删除数据
                    EventDatabase.getInstance(context, appKey, appSecret).deleteEvents(sub);
                } catch (ApiClient.ApiException2 e) {
                    SdkUtils.handleError(e);
                } catch (Exception e) {
                    SdkUtils.handleError(e);
                }
                // Advances past the slice whether it succeeded or failed, so a failing slice
                // cannot stall the loop.
                i = end;
            }
        } else {
            // 删除所有多余的日志
            EventDatabase.getInstance(context, appKey, appSecret).clearEvents();
        }
    }

    /**
     * The class lock covers only the submission; the upload itself runs later on the executor.
     * With a null executor nothing is submitted.
     */
    synchronized public static void uploadEventsAsync(ExecutorService executor, final Context context, final String appKey, final String appSecret, final boolean uploadOnlyWifi) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                uploadEvents(context, appKey, appSecret, uploadOnlyWifi);
            }
        };

        if (executor != null) {
            executor.submit(runnable);
        }
    }

    /**
     * 判断数据库是否为空
     *
     * @param context 上下文
     * @return 数据库中没有事件时为true
     */
    public static boolean isQueueEmpty(Context context, String appKey, String appSecret) {
        long count = EventDatabase.getInstance(context, appKey, appSecret).getEventCount();
        // True for zero events, and also for any non-positive count the database returns.
        return count <= 0;
    }

    /**
     * 保存到事件到数据库
     *
     * @param context 上下文
     * @param event   事件
     * @return 成功标志
     */
    synchronized public static boolean saveEvent(Context context, String appKey, String appSecret, Event event) {
        // Stays true unless the insert or the trim throws.
        boolean ret = true;

        try {
            EventDatabase.getInstance(context, appKey, appSecret).insertEvent(event);

            // Overflow after the insert: with maxCacheItems 1000 and 1003 stored events, count is
            // 3 and trimEvents(3) is called. At or below the limit, nothing is trimmed.
            long count = EventDatabase.getInstance(context, appKey, appSecret).getEventCount()
                    - ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).maxCacheItems;

            if (count > 0) {
                EventDatabase.getInstance(context, appKey, appSecret).trimEvents(count);
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
            ret = false;
        }

        return ret;
    }

    /*
     * 清理一次事件
     */
    public static void cleanupEvents(Context context, String appKey, String appSecret) {
        // 判断是否有控制信息
        boolean enabled = ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).enabled;
        // Uploads are disabled, so every stored event is discarded instead of being kept for
        // later.
        if (!enabled) {
            EventDatabase.getInstance(context, appKey, appSecret).clearEvents();
            return;
        }

        // 清除超时日志
        long expireDate = SdkUtils.getCorrectedTime() - ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).expireTime * 1000;
        // Same expiry cut-off as uploadEvents: corrected time minus expireTime seconds in
        // milliseconds.
        EventDatabase.getInstance(context, appKey, appSecret).deleteEventsBefore(expireDate);

        // 删除不上传的key对应的事件
        if (ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).excludeKeys != null
                && !ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).excludeKeys.isEmpty()) {
            // Empty entries are skipped so that an empty key never reaches deleteEventsByKey.
            for (String excludeKey : ConfigManager.getInstance(appKey, appSecret).getRemoteConfig(context).excludeKeys) {
                if (!TextUtils.isEmpty(excludeKey)) {
                    EventDatabase.getInstance(context, appKey, appSecret).deleteEventsByKey(excludeKey);
                }
            }
        }
    }
}
