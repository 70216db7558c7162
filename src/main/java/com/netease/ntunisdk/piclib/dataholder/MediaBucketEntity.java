/*
 * Represents one folder for the bucket list. getSize counts mediaList, which starts empty rather
 * than null.
 */
package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

//文件夹列表
public class MediaBucketEntity extends SelFreAdapterEntity {
    public String bucketName;
    public List<MediaInfoEntity> mediaList = new ArrayList<>();
    public boolean isSelected;
    public int offset;

    public int getSize() {
        return mediaList.size();
    }
}
