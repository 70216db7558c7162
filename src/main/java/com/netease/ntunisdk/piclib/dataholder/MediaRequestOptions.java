/*
 * Holds picker request settings. maxNum defaults to 9, and the other fields keep Java defaults
 * (null, false, 0) until assigned.
 */
package com.netease.ntunisdk.piclib.dataholder;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

// 用于全局保持一些图库相关的配置
public class MediaRequestOptions {
    public ConstLegacy.MediaType type;
    public boolean supportGif;
    public boolean supportCamera;
    public int maxNum = 9;
    public String methodType;
    public String folder;
    public int quality;

}
