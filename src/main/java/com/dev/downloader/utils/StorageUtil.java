/*
 * Returns the free bytes on the device data partition, unless the model already carries a positive
 * availableSpaceLeft, which is returned as is.
 */
package com.dev.downloader.utils;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dev.downloader.model.BaseModel;

import java.io.File;

public class StorageUtil {

    public static long getAvailableInternalMemorySize(BaseModel model) {
        if (model.availableSpaceLeft > 0) {
            return model.availableSpaceLeft;
        }

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());

        long blockSize;
        long availableBlocks;
        // The long getters exist from API 18; older devices use the int getters, whose results are
        // widened to long here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
        }
        // Both factors are long, so 1,000,000 blocks of 4096 bytes gives 4,096,000,000 without int
        // overflow.
        return availableBlocks * blockSize;
    }
}
