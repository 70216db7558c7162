/*
 * Keeps, in one static map shared by all callers, a queue of resolved addresses for each host
 * name. update fills a host's queue by walking its IP strings from a random starting entry, and
 * get hands back that same queue. rotate moves the head of every queue to its tail, but only when
 * the caller's flag is greater than the last flag accepted. resetFlag sets the last flag back to
 * zero, so the next positive flag rotates again.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.utils.LogUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class HttpDnsModel2 {
    private static HashMap<String, Queue<InetAddress>> map;

    public static Queue<InetAddress> get(String host) {
        if (map == null) return null;
        if (TextUtils.isEmpty(host)) return null;
        return map.get(host);
    }

    private static short preFlag;

    public static boolean rotate(short flag) {
        boolean rotate;
        if (null != map) {

            LogUtil.w("HttpDnsModel", flag + ", " + preFlag);

            // Rotation needs a strictly larger flag: with preFlag 2, flag 3 rotates and stores 3,
            // and a repeated 3 then does nothing.
            if (rotate = (preFlag < flag)) {// 标志有变化时才轮转
                preFlag = flag;

                for (Queue<InetAddress> queue : map.values()) {
                    rotate(queue);// 依次向后移动一位。
                }
            }

        } else rotate = false;

        return rotate;
    }

    public static void resetFlag() {
        preFlag = 0;
    }

    private static void rotate(Queue<InetAddress> queue) {
        InetAddress address = queue.poll();// 抛出最前面的一个
        queue.offer(address);// 添加到最后面
    }

    public static void update(String host, String[] ips) {
        if (TextUtils.isEmpty(host)) return;
        if (null == map) map = new HashMap<>();

        // A null or empty list drops the host, so get returns null for it afterwards.
        if (ips == null || ips.length <= 0) {
            map.remove(host);
        } else {
            Queue<InetAddress> queue = new LinkedList<>();

            // 从随机位置开始，依次解析所有地址
            int idx = new Random().nextInt(ips.length) % ips.length;

            // idx wraps with the modulo so each index is visited once: for length 3 starting at 2
            // the order is 2, 0, 1.
            for (int i = 0; i < ips.length; i++, idx++, idx %= ips.length) {
                String ip = ips[idx];
                try {
                    // Strings that cannot be resolved are printed and skipped, so the queue may be
                    // shorter than ips or empty.
                    queue.addAll(Arrays.asList(InetAddress.getAllByName(ip)));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }

            map.put(host, queue);
        }
    }

    public static void updateWhenNone(String host, String[] ips) {
        // A host that already has an entry is left alone, even if its queue is empty.
        if (null == map || !map.containsKey(host)) {
            update(host, ips);
        }
    }
}
