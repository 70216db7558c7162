/*
 * Holds one download task's settings, counters, timestamps and keyed maps as plain fields, which
 * start as empty strings, false or 0, and are read back through getters. Only
 * mTaskFileSuccessCount and mTimeToStartTask are public, so callers can set them directly; the
 * rest are private. The ten maps are final and created with the handle, and their getters return
 * the live HashMap instances, so callers fill and read them in place. Nothing here synchronizes
 * access, and HashMap is not thread-safe, so writers on several threads must coordinate outside
 * this class.
 */
package com.netease.download.downloader;

import java.util.HashMap;

import org.json.JSONArray;

/**
 * 旧版（orbit v2）一次下载任务的状态和统计，上报时由 ReportInfo 读取
 */
public class TaskHandle {
    /**
     * String fields start empty, not null, so a report can read them before they are set.
     */
    private String mSessionid = "";
    private String mNtesOrbitId = "";
    private String mDownloadId = "";
    private String mType = "";
    private String mChannel1 = "";
    /**
     * Flags start false.
     */
    private boolean mIsHttpdns = false;
    private boolean mMergeMode = false;
    private boolean mRemoveIp = false;
    private boolean mRenew = false;
    private boolean mWifiOnly = false;
    /**
     * mMergeRate is the only double; every other numeric field is a long.
     */
    private double mMergeRate = 0;
    /**
     * Counters, sizes and time stamps start at 0, which a reader cannot tell apart from a real
     * zero.
     */
    private long mNetworkLost = 0;
    private long mNetworkSwitch = 0;
    private long mThreadnum = 0;
    private long mMergeSpace = 0;
    private long mMergeMax = 0;
    private long mOverSea = 0;
    private long mTaskAllSizes = 0;
    private long mStatus = 0;
    private long mLogTest = 0;
    /**
     * Public, unlike the fields around it, so it can be incremented directly. Its getter reads
     * this same field.
     */
    public long mTaskFileSuccessCount = 0;
    private long mTaskFileHasSuccessCount = 0;
    private long mTaskFileEnterDownloadProcessCoreCount = 0;
    private long mTaskFileEnterDownloadProcessCoreMergeFileCount = 0;
    private long mTaskFileEnterDownloadProcessCoreFailCount = 0;
    private long mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount = 0;
    private long mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount = 0;
    private long mTaskFileEnterDownloadProcessCoreSuccessCount = 0;
    private long mTaskFileEnterDownloadProcessCoreVerifySuccessCount = 0;
    private long mTaskFileEnterDownloadProcessCoreVerifyFailCount = 0;
    private long mTaskMergeAllSizes = 0;
    private long mTaskCurTimeDownloadSizes = 0;
    private long mTaskDownloadMergeFileVerifySizes = 0;
    private long mTaskDownloadFileVerifySizes = 0;
    /**
     * Public start stamp that can be written directly. The end stamp and the HTTPDNS and parse
     * stamps below are private.
     */
    public long mTimeToStartTask = 0;
    private long mTimeToEndTask = 0;
    private long mTimeToStartHTTPDNS = 0;
    private long mTimeToFinishHTTPDNS = 0;
    private long mTimeToStartParseParams = 0;
    private long mTimeToFinishParseParams = 0;
    private long mTaskFailCancelCodeCount = 0;
    private long mHttpFailCount = 0;
    /**
     * String-keyed maps. The four with JSONArray values hold a list for each key, and the two with
     * Long values hold a single number.
     */
    private final HashMap<String, JSONArray> mChannelDnsIpMap = new HashMap<>();
    private final HashMap<String, JSONArray> mChannelHttpdnsIpMap = new HashMap<>();
    private final HashMap<String, JSONArray> mChannelSpeedMap = new HashMap<>();
    private final HashMap<String, JSONArray> mRemoveIpsMap = new HashMap<>();
    private final HashMap<String, Long> mChannelDnsCostTimeMap = new HashMap<>();
    private final HashMap<String, Long> mChannelDownloadCostTimeMap = new HashMap<>();
    /**
     * Integer-keyed maps. Autoboxing lets callers look up with an int, and an absent key returns
     * null, not 0.
     */
    private final HashMap<Integer, Long> mTaskFailCodeMap = new HashMap<>();
    private final HashMap<Integer, Long> mHttpFailMap = new HashMap<>();
    private final HashMap<Integer, JSONArray> mTaskFailFileInfoMap = new HashMap<>();
    private final HashMap<Integer, JSONArray> mHttpFailFileNameMap = new HashMap<>();

    public String getSessionid() {
        return mSessionid;
    }

    public String getNtesOrbitId() {
        return mNtesOrbitId;
    }

    public String getDownloadId() {
        return mDownloadId;
    }

    public String getType() {
        return mType;
    }

    public String getChannel1() {
        return mChannel1;
    }

    public boolean isIsHttpdns() {
        return mIsHttpdns;
    }

    public boolean isMergeMode() {
        return mMergeMode;
    }

    public boolean isRemoveIp() {
        return mRemoveIp;
    }

    public boolean isRenew() {
        return mRenew;
    }

    public boolean isWifiOnly() {
        return mWifiOnly;
    }

    public double getMergeRate() {
        return mMergeRate;
    }

    public long getNetworkLost() {
        return mNetworkLost;
    }

    public long getNetworkSwitch() {
        return mNetworkSwitch;
    }

    public long getThreadnum() {
        return mThreadnum;
    }

    public long getMergeSpace() {
        return mMergeSpace;
    }

    public long getMergeMax() {
        return mMergeMax;
    }

    public long getOverSea() {
        return mOverSea;
    }

    public long getTaskAllSizes() {
        return mTaskAllSizes;
    }

    public long getStatus() {
        return mStatus;
    }

    public long getLogTest() {
        return mLogTest;
    }

    /**
     * Gives the same value as reading the public field.
     */
    public long getTaskFileSuccessCount() {
        return mTaskFileSuccessCount;
    }

    public long getTaskFileHasSuccessCount() {
        return mTaskFileHasSuccessCount;
    }

    public long getTaskFileEnterDownloadProcessCoreCount() {
        return mTaskFileEnterDownloadProcessCoreCount;
    }

    public long getTaskFileEnterDownloadProcessCoreMergeFileCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileCount;
    }

    public long getTaskFileEnterDownloadProcessCoreFailCount() {
        return mTaskFileEnterDownloadProcessCoreFailCount;
    }

    public long getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount;
    }

    public long getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount;
    }

    public long getTaskFileEnterDownloadProcessCoreSuccessCount() {
        return mTaskFileEnterDownloadProcessCoreSuccessCount;
    }

    public long getTaskFileEnterDownloadProcessCoreVerifySuccessCount() {
        return mTaskFileEnterDownloadProcessCoreVerifySuccessCount;
    }

    public long getTaskFileEnterDownloadProcessCoreVerifyFailCount() {
        return mTaskFileEnterDownloadProcessCoreVerifyFailCount;
    }

    public long getTaskMergeAllSizes() {
        return mTaskMergeAllSizes;
    }

    public long getTaskCurTimeDownloadSizes() {
        return mTaskCurTimeDownloadSizes;
    }

    public long getTaskDownloadMergeFileVerifySizes() {
        return mTaskDownloadMergeFileVerifySizes;
    }

    public long getTaskDownloadFileVerifySizes() {
        return mTaskDownloadFileVerifySizes;
    }

    /**
     * Stamps are stored as given; nothing here checks their unit or that start comes before end.
     */
    public long getTimeToStartTask() {
        return mTimeToStartTask;
    }

    public long getTimeToEndTask() {
        return mTimeToEndTask;
    }

    public long getTimeToStartHTTPDNS() {
        return mTimeToStartHTTPDNS;
    }

    public long getTimeToFinishHTTPDNS() {
        return mTimeToFinishHTTPDNS;
    }

    public long getTimeToStartParseParams() {
        return mTimeToStartParseParams;
    }

    public long getTimeToFinishParseParams() {
        return mTimeToFinishParseParams;
    }

    public long getTaskFailCancelCodeCount() {
        return mTaskFailCancelCodeCount;
    }

    public long getHttpFailCount() {
        return mHttpFailCount;
    }

    /**
     * Returns the map itself, not a copy, so puts made through it change the handle's state.
     */
    public HashMap<String, JSONArray> getChannelDnsIpMap() {
        return mChannelDnsIpMap;
    }

    public HashMap<String, JSONArray> getChannelHttpdnsIpMap() {
        return mChannelHttpdnsIpMap;
    }

    public HashMap<String, JSONArray> getChannelSpeedMap() {
        return mChannelSpeedMap;
    }

    public HashMap<String, JSONArray> getRemoveIpsMap() {
        return mRemoveIpsMap;
    }

    public HashMap<String, Long> getChannelDnsCostTimeMap() {
        return mChannelDnsCostTimeMap;
    }

    public HashMap<String, Long> getChannelDownloadCostTimeMap() {
        return mChannelDownloadCostTimeMap;
    }

    /**
     * get on an absent key returns null, and unboxing that null into a long throws
     * NullPointerException, so counting code must treat null as 0.
     */
    public HashMap<Integer, Long> getTaskFailCodeMap() {
        return mTaskFailCodeMap;
    }

    public HashMap<Integer, Long> getHttpFailMap() {
        return mHttpFailMap;
    }

    /**
     * The JSONArray values are held by reference, so appending to one returned from this map
     * changes the stored list.
     */
    public HashMap<Integer, JSONArray> getTaskFailFileInfoMap() {
        return mTaskFailFileInfoMap;
    }

    public HashMap<Integer, JSONArray> getHttpFailFileNameMap() {
        return mHttpFailFileNameMap;
    }
}
