/*
 * Holds the media list being previewed and an int position into it.
 */
package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

// 预览相关
public class PreviewData {
    public List<MediaInfoEntity> list = new ArrayList<>();
    public int position;
}
