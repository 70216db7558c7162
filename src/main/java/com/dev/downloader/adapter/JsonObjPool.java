/*
 * Keeps a ring of ten reusable JSONObjects created lazily on first use. Each obtain empties the
 * next slot, removing every key ever seen by the pool, and returns it. After ten more obtains the
 * same object is handed out again and cleared, so a caller must finish with it before then.
 */
package com.dev.downloader.adapter;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONObject;

@Deprecated
public class JsonObjPool {

    private static final int POOL_SIZE = 10;
    private static JSONObject[] array;
    private static int index;
    private static HashSet<String> keySet;

    public static JSONObject obtain() {
        if (null == array) {
            //初始化
            array = new JSONObject[POOL_SIZE];
            for (int i = 0; i != POOL_SIZE; ++i) {
                array[i] = null;
            }
            keySet = new HashSet<>();
            index = 0;
        }
        JSONObject obj;
        if (null == array[index]) {
            array[index] = new JSONObject();
        }
        obj = array[index];
        //每次使用前清空所有赋值
        Iterator<String> itr = obj.keys();
        while (itr.hasNext()) {
            keySet.add(itr.next());
        }
        for (String key : keySet) {
            obj.remove(key);
        }
        index = (index + 1) % array.length;//循环利用
        return obj;
    }


}
