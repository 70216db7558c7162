/*
 * Two-level bitmap cache: an in-memory LRU capped at about 10 MB of pixel bytes, backed by a
 * DiskLruCache of up to 100 MB in a pic_edit_cache folder under the app's files directory. Bitmaps
 * enter only through memory. When the memory LRU evicts one, entryRemoved writes it to disk as
 * JPEG, and get falls back to that disk copy on a memory miss. getBitmapCache hands out one shared
 * instance and builds a new one whenever either level is missing, as after release.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class BitmapCache {

    private final String TAG = "BitmapCache";

    private int MAX_SIZE = 10 * 1024 * 1024; // 10M 最大使用内存
    private final long DISK_CACHE_SIZE = 100 * 1024 * 1024; // 100M 磁盘缓存大小
    private LruCache<String, Bitmap> ramCache;
    private DiskLruCache romCache;
    private static BitmapCache bitmapCache;

    public BitmapCache(Context context) {
        File diskCache = new File(context.getApplicationContext().getFilesDir(), "pic_edit_cache");
        try {
            // If the folder neither exists nor can be made, the disk level stays null; get then
            // returns null and getBitmapCache rebuilds on its next call.
            if (!diskCache.exists() && !diskCache.mkdirs()) {
                romCache = null;
            } else {
                romCache = DiskLruCache.open(diskCache, 1, 1, DISK_CACHE_SIZE);
            }
        } catch (IOException e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "romCache init: " + e . getMessage ());

            romCache = null;
        }
        ramCache = new LruCache<String, Bitmap>(MAX_SIZE) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes entries in bytes to match MAX_SIZE: a 1000x1000 ARGB_8888 bitmap counts
                // 4,000,000, so two fit.
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Only LRU evictions are written to disk; explicit removal and replacement by put
                // skip this. Keys are MD5-hashed because the disk cache accepts only a narrow key
                // alphabet, and abort discards a half-written entry.
                if (!evicted || romCache == null) return;
                DiskLruCache.Editor editor = null;
                try{
                    editor = romCache . edit (hashKeyForDisk (key));
                    oldValue . compress (Bitmap.CompressFormat.JPEG, 100, editor . newOutputStream (0));
                    editor . commit ();
                } catch (IOException e) {
                    e.printStackTrace();
                    if(editor != null) {
                        try {
                            editor . abort ();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    public static BitmapCache getBitmapCache(Context context) {
        if (bitmapCache == null || bitmapCache . ramCache == null || bitmapCache . romCache == null) {
            synchronized (BitmapCache .class) {
                // Checked again inside the lock, so two threads that both pass the first test
                // build only one instance.
                if (bitmapCache == null || bitmapCache . ramCache == null || bitmapCache . romCache == null) {
                    bitmapCache = new BitmapCache (context);
                }
            }
        }
        return bitmapCache ;
    }

    public synchronized Bitmap get(String tag) {
        if(ramCache == null || romCache == null) return null;
        Bitmap bitmap = ramCache . get (tag);
        if (bitmap == null) {
            try {
                // A disk hit is decoded on every call and is not put back into memory.
                DiskLruCache.Snapshot snapshot = romCache . get (hashKeyForDisk (tag));
                if (snapshot != null) {
                    bitmap = BitmapFactory.decodeStream (snapshot . getInputStream (0));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public synchronized void addBitmap(String tag, Bitmap bitmap) {
        if(TextUtils.isEmpty(tag) || bitmap == null || ramCache == null) return;
        ramCache . put (tag, bitmap);
    }

    public synchronized void removeBitmap(String tag) {
        if(ramCache == null) return;
        // The removed bitmap is recycled, so callers must not use it afterwards; a disk copy from
        // an earlier eviction stays.
        Bitmap preBitmap = ramCache . remove (tag);
        if (preBitmap != null) {
            preBitmap.recycle();
        }
    }

    /**
     * MD5 of the key's bytes in the platform default charset, as 32 lowercase hex characters; if
     * MD5 is unavailable, the decimal hashCode is used.
     */
    private String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest . update (key . getBytes ());
            cacheKey = bytesToHexString (mDigest . digest ());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key . hashCode ());
        }
        return cacheKey;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            String hex = Integer.toHexString(0xFF & aByte);
            // Pads single digits: byte 0x0A gives "a", written as "0a"; the 0xFF mask turns byte
            // -1 into 255, giving "ff".
            if (hex . length () == 1) {
                sb . append ('0');
            }
            sb . append (hex);
        }
        return sb . toString ();
    }

    /**
     * Deletes the disk cache's files and nulls both levels; after that get returns null and
     * getBitmapCache builds a fresh instance.
     */
    public synchronized void release() {
        ramCache . evictAll ();
        ramCache = null;
        try {
            if (romCache != null) {
                romCache . delete ();
                romCache . close ();
                romCache = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "release e: " + e . getMessage ());
        }
    }
}
