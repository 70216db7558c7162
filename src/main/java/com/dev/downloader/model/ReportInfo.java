/*
 * Gathers the statistics of one download group and turns them into JSON report bodies for three
 * stages: start, in progress and end. newInstance links the report to the group and to each item
 * task, then passes it to UniBaseUtil.setOnStart. The in-progress and end bodies start from the
 * start body and add DNS records, runtime counters, file, byte, cost and speed figures and a
 * completion rate, combining totals cached by appendSegment with the current task list. saveSelf
 * and eraseSelf keep a Base64 copy of the in-progress body in SpUtil under orbit_id, along with a
 * comma-separated list of the stored ids.
 */
package com.dev.downloader.model;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Untitles;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInfo {
    private static final String TAG = ReportInfo.class.getSimpleName();
    private static final String REPORT_URL = "https://report.service.example/live";

    public enum State {
        Start, End, Ing,
    }

    public GroupTask groupTask;

    // init
    public String transid;// 汇报的唯一id

    // device
    public String udid;// 设备id
    public String orbit_id;// 任务id

    // SystemModel
    public String os_name;
    public String os_ver;
    public String mobile_type;
    public String timezone;
    public String areazone;
    public String network = "";// 网络类型
    public String network_isp = "";// isp名称
    public String unisdk_ver = "";// unisdk的版本号
    public String app_channel = "";// app渠道

    // APPLicationModel
    public int dl_files;// 总文件个数
    public long dl_sizes;// 总文件大小
    public String dl_type;// 下载大类
    /**
     * -1 means no status has been set yet; the end body turns -1 into 0 and writes that back to
     * this field.
     */
    public short status = -1;// 内部状态，inner
    public String udt_ver;// udt版本号
    public String project;
    public short testlog;// 调试模式标识
    public String bundleid;// 应用包名
    public String appExtPath;// 应用预装包源文件路径
    public String dl_params_type;// 下载子类
    /**
     * Stays 0 until markStartIf first runs, which happens whenever any body is built.
     */
    private long dl_begin_time = 0;// 下载开始时间戳 s
    public String url;// 特殊渠道。自己指定

    // RuntimeModel
    public short network_lost = 0;// 下载时网络掉线次数
    public short network_switch = 0;// 下载时网络切换次数
    public short app_switch = 0;// 应用前后台切换次数
    public short dl_retry = 0;// 任务重试次数

    public int localCheckTime = 0;// 刷新文件刷新时长。
    public int localCheckCnt = 0;// 刷新文件刷新文件数量。
    public int appendSegmentTime = 0;// 追加文件下载时长
    public int cachedDlFiles = 0; //追加文件数量
    public long cachedDlSizes = 0; //追加文件体积
    /**
     * Bytes from earlier appended segments; they seed the transfer and total sums in dl_job_sizes.
     */
    public long cachedBytesTransfer = 0, cachedBytesTotal = 0;

    // RtHttpCodeRecordInfo
    public RtHttpCodeRecordInfo record = new RtHttpCodeRecordInfo();

    // ReportCostTimeModel
    private ReportCostTimeModel rct;

    private ReportInfo() {
    }

    /**
     * dl_sizes is the sum of each item's file size, and a null itemTasks list gives zero files.
     * Each item task gets this report as its groupReport.
     */
    public static ReportInfo newInstance(GroupTask group, JSONObject paramsJsonObj) {
        ReportInfo self = new ReportInfo();
        BaseModel base = group.base;

        self.groupTask = group;
        self.orbit_id = group.orbitId.value();
        self.project = base.projectid;
        self.dl_params_type = paramsJsonObj.optString("type");
        self.dl_type = base.type;
        self.dl_sizes = 0;
        if (null != group.itemTasks) {
            self.dl_files = group.itemTasks.size();
            for (ItemTask task : group.itemTasks) {
                self.dl_sizes += task.downFile.size();
                task.groupReport = self;
            }
        } else self.dl_files = 0;

        self.testlog = (short) (DownloadManager.debugOpen() ? 1 : 0);

        self.rct = new ReportCostTimeModel(self);

        UniBaseUtil.setOnStart(self);

        return self;
    }

    /**
     * Adds the tasks now in appendedItemTasks to the cached counters and to record. Calling it
     * twice for the same collection counts those tasks twice.
     */
    public void appendSegment() {
        Collection<ItemTask> taskList = groupTask.appendedItemTasks;

        if (null != taskList && taskList.size() > 0) {
            cachedDlFiles += taskList.size();
            for (ItemTask item : taskList) {
                cachedDlSizes += item.downFile.size();
                cachedBytesTransfer += item.bytesTransfer;
                // Only items whose state is 0 add their bytesTotal to the cached total.
                if (item.state == 0) {
                    cachedBytesTotal += item.bytesTotal;
                }
                record.append(item);
            }
            appendSegmentTime += TimeRecordUtil.getConsumedMilSec(this.groupTask.appendedItemTasks);
        }
    }

    /**
     * The dl_params_* and dl_options_* keys are filled only when groupTask and its base exist.
     * status is always -1 here, and the later bodies overwrite it. If an exception is thrown it is
     * logged and the partly filled object is returned.
     */
    private JSONObject getStartJsonObj() {
        JSONObject obj = new JSONObject();
        try {
            if (null != groupTask && null != groupTask.base) {
                BaseModel base = groupTask.base;
                // Most numbers are sent as strings through concatenation. dl_scene is 1 in append
                // mode and 0 otherwise.
                obj.putOpt("dl_params_threadnum", "" + base.threadnum)
                        .putOpt("dl_params_downloadid", "" + base.downloadid)
                        .putOpt("dl_params_wifionly", "" + base.wifionly)
                        .putOpt("dl_params_oversea", "" + base.oversea)
                        .putOpt("dl_params_isrenew", "" + base.isrenew)
                        .putOpt("dl_params_type", dl_params_type)
                        .putOpt("dl_params_logopen", "" + base.logopen)
                        .putOpt("dl_params_configurl", base.configurl)
                        .putOpt("dl_params_network_timeout", "" + base.networkTimeout)
                        .putOpt("dl_params_connect_timeout", "" + base.connectTimeout)
                        .putOpt("dl_params_read_timeout", "" + base.readTimeout)
                        .putOpt("dl_params_dns_timeout", "" + base.dnsTimeout)
                        .putOpt("dl_params_priority", "" + base.priority)
                        .putOpt("dl_params_rootpath", base.rootpath)
                        .putOpt("dl_params_rooturl", (null == base.rooturi ? "" : "" + base.rooturi))
                        .putOpt("dl_params_callback_interval", "" + base.callbackInterval)
                        .putOpt("dl_params_retry", "" + base.retry)
                        .putOpt("dl_params_rammode", "" + base.rammode)
                        .putOpt("dl_params_ramlimit", "" + base.ramlimit)
                        .putOpt("dl_params_env", base.env)
                        .putOpt("dl_params_needrefresh", "" + base.needrefresh)
                        .putOpt("dl_params_callback_finish_filter", "" + base.callbackFinishFilter)
                        .putOpt("dl_params_callback_finish_interval", ""+ base.callbackFinishInterval)
                        .putOpt("dl_params_callback_finish_count", "" + base.callbackFinishCount)
                        .putOpt("dl_params_mergemode", "" + base.mergemode)
                        .putOpt("dl_params_mergespace", "" + base.mergespace)
                        .putOpt("dl_params_mergemax", "" + base.mergemax)
                        .putOpt("dl_params_mergefile", "" + base.mergefile)
                        .putOpt("dl_params_appendmode", "" + base.appendmode)
                        .putOpt("dl_params_accept_encoding_type", base.acceptEncodingTypeRaw)
                        .putOpt("dl_options_netlimit", "" + base.netlimit)
                        // option2json
                        .putOpt("dl_options_mode", GlobalOptions.mode.value)
                        .putOpt("dl_options_cache", GlobalOptions.cache2String())
                        .putOpt("dl_options_backgroundalive", GlobalOptions.kasEnable)
                        .putOpt("dl_scene", (base.appendmode) ? 1 : 0)
                        ;
            }

            obj.putOpt("transid", transid)
                    .putOpt("udid", udid)
                    .putOpt("orbit_id", orbit_id)
                    .putOpt("os_name", os_name)
                    .putOpt("os_ver", os_ver)
                    .putOpt("mobile_type", mobile_type)
                    .putOpt("timezone", timezone)
                    .putOpt("areazone", areazone)
                    .putOpt("network", network)
                    .putOpt("network_isp", network_isp)
                    .putOpt("unisdk_ver", unisdk_ver)
                    .putOpt("app_channel", app_channel)
                    .putOpt("udt_ver", udt_ver)
                    .putOpt("project", project)
                    .putOpt("dl_files", dl_files)
                    .putOpt("dl_sizes", dl_sizes)
                    .putOpt("dl_type", dl_type)
                    .putOpt("status", -1)
                    .putOpt("testlog", testlog)
                    .putOpt("bundleid", bundleid)
                    .putOpt("app_es_path", appExtPath)
            ;
            // Because this runs on every build, the first body built fixes dl_begin even if
            // markStartIf was never called directly.
            markStartIf();
            obj.putOpt("dl_begin", dl_begin_time);
        } catch (Exception e) {
            LogUtil.e(TAG, "getStartJsonObj exception: " + e);
        }

        return obj;
    }

    private JSONObject getEndJsonObj() {
        return getIngJsonObj(true, 0);
    }

    /**
     * With isEnd the stored status is used (turning -1 into 0); otherwise the status argument is
     * used.
     */
    private JSONObject getIngJsonObj(boolean isEnd, int status) {
        JSONObject obj = getStartJsonObj();

        try {
            if (isEnd) {
                if (-1 == this.status) this.status = 0;
                obj.putOpt("status", this.status);
            } else {
                obj.putOpt("status", status);
            }

            Collection<ItemTask> taskList;
            // In append mode only the appended tasks are counted live, and earlier segments come
            // in through the cached totals.
            if (this.groupTask.base.appendmode) {
                taskList = groupTask.appendedItemTasks;
            } else {
                taskList = groupTask.itemTasks;
            }
            // dns
            Set<String> hostsSet = DnsRecords.getAllHosts();
            JSONObject localObj_ips = new JSONObject();
            JSONObject localObj_cost = new JSONObject();
            JSONObject httpObj_ips = new JSONObject();
            JSONObject httpObj_cost = new JSONObject();
            // Each host gets local and HTTP DNS entries only where a record of that kind exists.
            for (String host : hostsSet) {
                DnsRecords.DnsRecordInfo localInfo = DnsRecords.getLocal(host);
                if (null != localInfo) {
                    JSONArray ips = new JSONArray();
                    for (String ip : localInfo.ips) ips.put(ip);
                    localObj_ips.putOpt(host, ips);
                    localObj_cost.putOpt(host, localInfo.time);
                }

                DnsRecords.DnsRecordInfo httpInfo = DnsRecords.getHttpDns(host);
                if (null != httpInfo) {
                    JSONArray ips = new JSONArray();
                    for (String ip : httpInfo.ips) ips.put(ip);
                    httpObj_ips.putOpt(host, ips);
                    httpObj_cost.putOpt(host, httpInfo.time);
                }
            }

            obj.putOpt("localdns_ips", localObj_ips);
            obj.putOpt("localdns_cost", localObj_cost);
            obj.putOpt("resolve_ips", httpObj_ips);
            obj.putOpt("resolve_cost", httpObj_cost);

            hostsSet.clear();

            // runtime
            obj.putOpt("network_lost", network_lost)
                    .putOpt("network_switch", network_switch)
                    .putOpt("app_switch", app_switch)
                    .putOpt("dl_retry", dl_retry)
            ;

            // This round's live tasks are appended to recordInfo rather than to record; only
            // appendSegment adds to record itself.
            RtHttpCodeRecordInfo recordInfo = new RtHttpCodeRecordInfo(record);

            JSONObject jobFilesObj = new JSONObject();
            int[] arr_files = rct.getFilesCnt();
            jobFilesObj.putOpt("total", arr_files[0]);
            jobFilesObj.putOpt("transfer", arr_files[1]);
            obj.putOpt("dl_job_files", jobFilesObj);

            // dl_job_sizes
            JSONObject jobSizesObj = new JSONObject();
            long bt = cachedBytesTransfer, bb = cachedBytesTotal;//追加部分
            for (ItemTask task : taskList) {
                bt += task.bytesTransfer;
                // The total counts bytesRead only for tasks whose state is 0, while transfer
                // counts every task.
                if (task.state == 0) bb += task.bytesRead;
                // 统计本轮 并入记录
                recordInfo.append(task);
            }
            jobSizesObj.putOpt("transfer", bt);
            jobSizesObj.putOpt("total", bb);
            obj.putOpt("dl_job_sizes", jobSizesObj);

            // dl_job_cost
            long[] arr_cost = rct.getCost();
            long dl_job_cost_total = arr_cost[0], dl_job_cost_transfer = arr_cost[1];
            JSONObject jobCostObj = new JSONObject();
            jobCostObj.putOpt("total", dl_job_cost_total);
            jobCostObj.putOpt("transfer",dl_job_cost_transfer);
            obj.putOpt("dl_job_cost", jobCostObj);

            // dl_job_speed
            JSONObject jobSpeedObj = new JSONObject();
            // Speed is bytes × 1000 / cost, so bt 5000 with a cost of 2000 gives 2500; a cost of
            // zero or less gives 0.
            long dl_job_speed_transfer = Math.max(0, (0 >= dl_job_cost_transfer ? 0 : (bt * 1000) / dl_job_cost_transfer)),
                    dl_job_speed_total = Math.max(0, (0 >= dl_job_cost_total ? 0 : (bb * 1000) / dl_job_cost_total));
            jobSpeedObj.putOpt("transfer", dl_job_speed_transfer);
            jobSpeedObj.putOpt("total", dl_job_speed_total);
            obj.putOpt("dl_job_speed", jobSpeedObj);

            // appendmode统计
            dl_files = cachedDlFiles + taskList.size();
            obj.putOpt("dl_files", dl_files);
            // These assignments overwrite the dl_files and dl_sizes fields with the cached plus
            // live figures, so later reads see the updated values.
            dl_sizes = cachedDlSizes;
            for (ItemTask item : taskList) {
                dl_sizes += item.downFile.size();
            }
            obj.putOpt("dl_sizes", dl_sizes);
            // 完成率结果统计
            float completeRate = (dl_files <= 0 ? 0 : ((float) (groupTask.finishCnt.get() - groupTask.failCnt.get())) / ((float) dl_files));
            // The rate is (finished − failed) / dl_files: 8 finished and 2 failed of 10 files
            // gives 0.6, which is passed through Untitles.get2 before it is stored.
            obj.put("complete_rate", Untitles.get2(completeRate));

            // recordInfo writes its per-code results into the same object.
            recordInfo.appendResult(obj);

            obj.putOpt("dl_now", System.currentTimeMillis() / 1000);
        } catch (Exception e) {
            LogUtil.e(TAG, "getEndJsonObj exception: " + e);
        }

        return obj;
    }

    /**
     * End uses the stored status, and Ing uses the InTheMiddle error code.
     */
    public String getJson2Post(State state) {
        JSONObject obj = null;
        switch (state) {
            case Start:
                obj = getStartJsonObj();
                break;
            case End:
                obj = getEndJsonObj();
                break;
            case Ing:
                obj = getIngJsonObj(false, ErrorState.InTheMiddle.code);
                break;
        }
        if (null == obj) obj = new JSONObject();

        return obj.toString();
    }

    public void markStartIf() {
        // Only the first call sets the time, in seconds; later calls keep it.
        if (0L == dl_begin_time) {
            dl_begin_time = System.currentTimeMillis() / 1000;
        }
    }

    private String getDefaultUrl() {
        // Without a groupTask, REPORT_URL is returned unchanged.
        return (null != groupTask ? Untitles.getUrl(groupTask.base.oversea, REPORT_URL) : REPORT_URL);
    }

    public String getUrl() {
        // An explicitly set url takes precedence over the default.
        return TextUtils.isEmpty(url) ? getDefaultUrl() : url;
    }

    public static final long PERIOD_UPDATE_DELAY = 30 * 1000;// 30s

    public static final String KEY_STORE_IDS = "store_report_ids";

    /**
     * Splits on commas and drops empty pieces, so "a,,b" gives {a, b}; null gives an empty set.
     */
    public static Set<String> idToSet(String value) {
        Set<String> set = new HashSet<>();
        if (null == value) return set;
        for (String id : value.split(",")) {
            if (TextUtils.isEmpty(id)) continue;
            set.add(id);
        }

        return set;
    }

    /**
     * The order of the ids follows the set's iteration order.
     */
    public static String idToString(Set<String> values) {
        StringBuilder sb = new StringBuilder();
        if (null == values || values.isEmpty()) return "";
        for (String id : values) {
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Adds orbit_id to the stored id list, then saves the in-progress body together with its
     * target URL as Base64 without line breaks. If building or saving throws, the error is logged.
     */
    public void saveSelf() {
        Set<String> set = idToSet(SpUtil.getString(KEY_STORE_IDS, ""));
        String id = orbit_id;
        set.add(id);

        try {
            JSONObject obj = getIngJsonObj(false, ErrorState.InTheMiddle.code);
            obj.putOpt("__target_url", getUrl());
            SpUtil.append(id, Base64.encodeToString(obj.toString().getBytes(), Base64.NO_WRAP), KEY_STORE_IDS, idToString(set));
            LogUtil.i(TAG, "report save");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, "saveSelf: " + e);
        }
    }

    /**
     * Passes null as the value for this id and writes back the id list without it.
     */
    public void eraseSelf() {
        Set<String> set = idToSet(SpUtil.getString(KEY_STORE_IDS, ""));
        String id = orbit_id;
        set.remove(id);

        SpUtil.append(id, null, KEY_STORE_IDS, idToString(set));
        LogUtil.i(TAG, "report erase");
    }

}
