/*
 * Finds an id-type resource by name in the app's own package; 0 means no match.
 */
package com.netease.unisdk.gmbridge5.utils;

import android.content.Context;

/**
 * 按名字查找资源 id
 */
public class ResIdReader {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
