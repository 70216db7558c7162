/*
 * Builds a download-task report as a JSON string, reading every value at call time from other
 * singletons: the TaskHandleOp task handle, DownloadInitInfo, ReportUtil, DownloadListenerProxy
 * and ConfigProxy. A brief report holds device, network and task-parameter fields. A full report
 * adds DNS results grouped by channel, completion and merge rates, file and size counters, timing,
 * per-CDN speed statistics, removed IPs and failure-code tallies. Map sections turn keys into a
 * channel plus either a CDN index or the host's first label. Any exception stops the build, and
 * the fields added so far are still returned.
 */
package com.netease.download.reporter;

import android.text.TextUtils;

import com.netease.download.config.ConfigProxy;
import com.netease.download.downloader.DownloadInitInfo;
import com.netease.download.downloader.TaskHandleOp;
import com.netease.download.listener.DownloadListenerProxy;
import com.dev.downloader.utils.LogUtil;
import com.netease.download.util.Util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no data besides the shared instance, so each report reflects the counters exactly as they
 * stand when getInfo runs.
 */
public class ReportInfo {
    private static ReportInfo sReportInfo_new;

    private ReportInfo() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object afterwards.
     */
    public static ReportInfo getInstance() {
        if (sReportInfo_new == null) {
            sReportInfo_new = new ReportInfo();
        }
        return sReportInfo_new;
    }

    /**
     * Passing true returns only the header fields built before the branch; passing false adds the
     * detailed sections. Both paths return a JSON string, never null, though it may be "{}" or
     * partial if a getter throws.
     */
    public String getInfo(boolean withoutSuccessFiles) {
        JSONObject jsonObject = new JSONObject();
        try {
            // If getTaskHandle() returns null, this first put throws NullPointerException before
            // anything is stored, and the method then returns "{}".
            jsonObject.put("sessionid", TaskHandleOp.getInstance().getTaskHandle().getSessionid());

            jsonObject.put("transid", DownloadInitInfo.getInstances().getmTransid());
            jsonObject.put("udid", DownloadInitInfo.getInstances().getmUdid());
            jsonObject.put("orbit_id", TaskHandleOp.getInstance().getTaskHandle().getNtesOrbitId());
            jsonObject.put("os_name", DownloadInitInfo.getInstances().getmOsName());
            jsonObject.put("os_ver", DownloadInitInfo.getInstances().getmOsVer());
            jsonObject.put("mobile_type", DownloadInitInfo.getInstances().getmMobileType());
            jsonObject.put("cpu_model", ReportUtil.getInstances().getCpuModel());
            jsonObject.put("cpu_clockspeed", ReportUtil.getInstances().getCpuClockspeed());
            jsonObject.put("timezone", DownloadInitInfo.getInstances().getmTimeZone());
            jsonObject.put("areazone", DownloadInitInfo.getInstances().getmAreaZone());
            jsonObject.put("network", ReportUtil.getInstances().getNetworkType());
            jsonObject.put("network_isp", DownloadInitInfo.getInstances().getmImsi());
            jsonObject.put("network_signal", ReportUtil.getInstances().getNetworkSignal());
            jsonObject.put("network_lost", TaskHandleOp.getInstance().getTaskHandle().getNetworkLost());
            jsonObject.put("network_switch", TaskHandleOp.getInstance().getTaskHandle().getNetworkSwitch());
            jsonObject.put("app_channel", DownloadInitInfo.getInstances().getmAppChannel());
            // Written as a fixed literal rather than read from any runtime source.
            jsonObject.put("udt_ver", "2.8.2");

            jsonObject.put("project", DownloadInitInfo.getInstances().getProjectId());

            jsonObject.put("dl_params_threadnum", TaskHandleOp.getInstance().getTaskHandle().getThreadnum());
            jsonObject.put("dl_params_downloadid", TaskHandleOp.getInstance().getTaskHandle().getDownloadId());
            // Concatenating with "" stores these flags as the text "true" or "false" rather than
            // as JSON booleans; receivers must parse strings for these three keys.
            jsonObject.put("dl_params_wifionly", TaskHandleOp.getInstance().getTaskHandle().isWifiOnly() + "");
            jsonObject.put("dl_params_oversea", TaskHandleOp.getInstance().getTaskHandle().getOverSea());
            jsonObject.put("dl_params_isrenew", TaskHandleOp.getInstance().getTaskHandle().isRenew() + "");
            jsonObject.put("dl_params_mergemode", TaskHandleOp.getInstance().getTaskHandle().isMergeMode() + "");
            jsonObject.put("dl_params_mergespace", TaskHandleOp.getInstance().getTaskHandle().getMergeSpace());
            jsonObject.put("dl_params_mergemax", TaskHandleOp.getInstance().getTaskHandle().getMergeMax());
            jsonObject.put("dl_params_type", TaskHandleOp.getInstance().getTaskHandle().getType());
            jsonObject.put("dl_files", DownloadListenerProxy.getmTotalFileCount());
            jsonObject.put("dl_sizes", TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes());
            jsonObject.put("dl_type", TaskHandleOp.getInstance().getTaskHandle().getChannel1());
            jsonObject.put("status", TaskHandleOp.getInstance().getTaskHandle().getStatus());
            jsonObject.put("testlog", TaskHandleOp.getInstance().getTaskHandle().getLogTest());

            // The brief report ends here, so nothing below, including the split threshold and SDK
            // versions, appears in it.
            if(withoutSuccessFiles){   //get brief info
                return jsonObject.toString();
            }else{

                // Read directly from the config params object, so that object must already exist
                // when a full report is requested.
                jsonObject.put("dl_params_split",ConfigProxy.getInstances().getmConfigParams().mSplitThreshold);

                // Produces a two-level object: channel, then CDN index or host, then the IP array.
                // For example, two keys that resolve to channel gdl with indexes cdn1 and cdn2
                // give {"gdl":{"cdn1":[...],"cdn2":[...]}}.
                HashMap<String, JSONArray> dns = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsIpMap();
                JSONObject dnsParamsJson = new JSONObject();
                if (dns != null && !dns.isEmpty()) {
                    //dns map   -- cdn1=[x.x.x.x,x.x.x.x];  cdn2=[x.x.x.x,x.x.x.x]
                    for (Map.Entry<String, JSONArray>  entry : dns.entrySet()) {

                        // Only the gph, gdl and update channels are kept; keys whose channel
                        // parses empty or to anything else are dropped from this section.
                        String channel = Util.parseChannel(entry.getKey());
                        if(TextUtils.isEmpty(channel)){
                            continue;
                        }else if(!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)){
                            continue;
                        }
                        JSONObject downloadDnsJson = null;
                        if(!TextUtils.isEmpty(channel)){
                            // Several map keys can share one channel, so the channel's existing
                            // object is reused and the new index or host is added beside the
                            // earlier ones.
                            if(dnsParamsJson.has(channel)){
                                downloadDnsJson = dnsParamsJson.getJSONObject(channel);
                            }else{
                                downloadDnsJson = new JSONObject();
                            }
                        }
                        // An index of "-1" means the key carries none, and the host's first label
                        // is used instead. Two keys with the same first label in one channel
                        // overwrite each other.
                        String index = Util.getCdnIndex(entry.getKey());

                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            downloadDnsJson.put(index, entry.getValue());
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            downloadDnsJson.put(host, entry.getValue());
                        }

                        // Putting the object back is needed when it was newly created; for a
                        // reused one it simply stores the same reference again.
                        dnsParamsJson.put(channel, downloadDnsJson);
                    }
                }
                // Unlike httpdns_ips, this key is always written, as {} when the map is null or
                // empty or every key is filtered out.
                jsonObject.put("localdns_ips", dnsParamsJson);

                // Sums the local DNS times of the accepted channels; the HTTPDNS span is added
                // later and the total becomes dl_task_cost.dns.
                long totalTimeLocalDns = 0;
                //2. localdns_time

                HashMap<String, Long> dnsResponseTimeMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDnsCostTimeMap();
                JSONObject dnsTimeParamsJson = new JSONObject();
                if (dnsResponseTimeMap != null && !dnsResponseTimeMap.isEmpty()) {
                    //dns time map   -- cdn1=time;  cdn2=time
                    for (Map.Entry<String, Long> entry : dnsResponseTimeMap.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        if(TextUtils.isEmpty(channel)){
                            continue;
                        }else if(!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)){
                            continue;
                        }
                        JSONObject downloadDnsTimeJson = null;
                        // Unboxing the map value here means a null time would throw
                        // NullPointerException and end the whole report at this point.
                        long dnsTime = entry.getValue();
                        if(!TextUtils.isEmpty(channel)){
                            if(dnsTimeParamsJson.has(channel)){
                                downloadDnsTimeJson = dnsTimeParamsJson.getJSONObject(channel);
                            }else{
                                downloadDnsTimeJson = new JSONObject();
                            }
                        }

                        String index = Util.getCdnIndex(entry.getKey());
                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            downloadDnsTimeJson.put(index, dnsTime);
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            downloadDnsTimeJson.put(host, dnsTime);
                        }

                        // Only entries that pass the channel filter add to the total. For example,
                        // gdl times of 30 and 50 with an update time of 20 give 100.
                        totalTimeLocalDns += dnsTime;
                        dnsTimeParamsJson.put(channel, downloadDnsTimeJson);
                    }
                }
                jsonObject.put("localdns_time", dnsTimeParamsJson);
                // The HTTP-DNS flag is stored under its own key whether or not any HTTP-DNS
                // results exist.
                jsonObject.put("httpdns", TaskHandleOp.getInstance().getTaskHandle().isIsHttpdns());
                HashMap<String, JSONArray> dnsHttp = TaskHandleOp.getInstance().getTaskHandle().getChannelHttpdnsIpMap();
                // Unlike the local DNS sections, only empty channels are skipped here, so channels
                // other than gph, gdl and update are kept. The key is omitted entirely when the
                // map is null or empty.
                if (dnsHttp!= null && !dnsHttp.isEmpty()) {
                    //dns map   -- cdn1=[x.x.x.x,x.x.x.x];  cdn2=[x.x.x.x,x.x.x.x]
                    JSONObject dnsHttpJosnObj = new JSONObject();
                    for (Map.Entry<String, JSONArray>  entry : dnsHttp.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        if(TextUtils.isEmpty(channel)){
                            continue;
                        }
                        JSONObject downloadDnsJson = null;
                        if(!TextUtils.isEmpty(channel)){
                            if(dnsHttpJosnObj.has(channel)){
                                downloadDnsJson = dnsHttpJosnObj.getJSONObject(channel);
                            }else{
                                downloadDnsJson = new JSONObject();
                            }
                        }

                        String index = Util.getCdnIndex(entry.getKey());
                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            downloadDnsJson.put(index, entry.getValue());
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            downloadDnsJson.put(host, entry.getValue());
                        }
                        dnsHttpJosnObj.put(channel, downloadDnsJson);
                    }
                    jsonObject.put("httpdns_ips", dnsHttpJosnObj);
                }

                //3.0 complete_rate
                DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足2位,会以0补足.
                // Guards the division below; with no files the rate is reported as 0.0 instead of
                // dividing by zero.
                if(DownloadListenerProxy.getmTotalFileCount() == 0){
                    jsonObject.put("complete_rate", 0.0);
                }else{
                    // The division is done in float and scaled to a percentage. For example, 7
                    // successes out of 9 files gives 77.777…, formatted as "77.78" and parsed back
                    // to 77.78. Locale.US fixes the decimal point as "." so Double.parseDouble can
                    // read the formatted text in every device locale.
                    jsonObject.put("complete_rate", Double.parseDouble(decimalFormat.format((float) TaskHandleOp.getInstance().getTaskHandle().getTaskFileSuccessCount() / (float)DownloadListenerProxy.getmTotalFileCount() * 100)));
                }
                //合并率
                decimalFormat = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足4位,会以0补足.
                // Rounds the merge rate to four decimals through the same format-then-parse trick,
                // so 0.123456 is reported as 0.1235.
                jsonObject.put("dl_merge_rate", Double.parseDouble(decimalFormat.format(TaskHandleOp.getInstance().getTaskHandle().getMergeRate())));

                JSONObject filesJsonObj = new JSONObject();
                // The two modes differ only in where transfer, finish and verify_error come from:
                // merged-file counters in merge mode, per-file core counters otherwise.
                if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode()){
                    filesJsonObj.put("total", DownloadListenerProxy.getmTotalFileCount());
                    filesJsonObj.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    filesJsonObj.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    filesJsonObj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileCount());
                    filesJsonObj.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    // finish adds files verified during this run to files that were already valid
                    // before it. For example, 40 newly verified plus 10 already valid gives 50.
                    filesJsonObj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    filesJsonObj.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreMergeFileVerifyFailCount());
                }else{
                    filesJsonObj.put("total", DownloadListenerProxy.getmTotalFileCount());
                    filesJsonObj.put("validate", TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    filesJsonObj.put("request", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreCount());
                    filesJsonObj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreSuccessCount());
                    filesJsonObj.put("request_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreFailCount());
                    filesJsonObj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifySuccessCount() + TaskHandleOp.getInstance().getTaskHandle().getTaskFileHasSuccessCount());
                    filesJsonObj.put("verify_error", TaskHandleOp.getInstance().getTaskHandle().getTaskFileEnterDownloadProcessCoreVerifyFailCount());
                }

                jsonObject.put("dl_task_files", filesJsonObj);

                JSONObject sizesJsonObj = new JSONObject();
                // The total comes from the merge size total in both modes, while finish switches
                // between merge and per-file verify sizes below.
                sizesJsonObj.put("total", TaskHandleOp.getInstance().getTaskHandle().getTaskMergeAllSizes());
                sizesJsonObj.put("transfer", TaskHandleOp.getInstance().getTaskHandle().getTaskCurTimeDownloadSizes());
                if(TaskHandleOp.getInstance().getTaskHandle().isMergeMode()){
                    sizesJsonObj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadMergeFileVerifySizes());
                }else{
                    sizesJsonObj.put("finish", TaskHandleOp.getInstance().getTaskHandle().getTaskDownloadFileVerifySizes());
                }
                jsonObject.put("dl_task_sizes", sizesJsonObj);

                JSONObject costJsonObj = new JSONObject();
                // Total cost is the difference between the task's end and start timestamps, so it
                // is only meaningful once the end time has been recorded.
                costJsonObj.put("total", TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartTask()); //total
                long costJsonObjDnsCost = 0;
                // The HTTPDNS span is stored in costJsonObjDnsCost and also added to the local DNS
                // sum. dns therefore reports both, for example 100 local plus 40 HTTPDNS gives
                // 140.
                totalTimeLocalDns += costJsonObjDnsCost = TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishHTTPDNS() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartHTTPDNS(); //dns
                costJsonObj.put("params", TaskHandleOp.getInstance().getTaskHandle().getTimeToFinishParseParams() - TaskHandleOp.getInstance().getTaskHandle().getTimeToStartParseParams()); //params

                // Unlike the DNS sections, download times are written into one flat object with no
                // channel level. The same index from two channels ends with whichever entry the
                // map iterates last.
                HashMap<String, Long> downloadMap = TaskHandleOp.getInstance().getTaskHandle().getChannelDownloadCostTimeMap();
                JSONObject downloadParamsJson = new JSONObject();
                if (downloadMap != null && !downloadMap.isEmpty()) {
                    //download time map   -- cdn1=time;  cdn2=time
                    for (Map.Entry<String, Long>  entry : downloadMap.entrySet()) {
                        String channel = Util.parseChannel(entry.getKey());
                        if(TextUtils.isEmpty(channel)){
                            continue;
                        }else if(!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)){
                            continue;
                        }

                        String index = Util.getCdnIndex(entry.getKey());
                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            downloadParamsJson.put(index, entry.getValue());
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            downloadParamsJson.put(host, entry.getValue());
                        }
                    }
                }


                // Written after the HTTPDNS span was added, so the stored value is the combined
                // DNS time.
                costJsonObj.put("dns", totalTimeLocalDns); //dns
                costJsonObj.put("download", downloadParamsJson); //download
                jsonObject.put("dl_task_cost", costJsonObj);

                //8. speed
                HashMap<String, JSONArray> speeds = TaskHandleOp.getInstance().getTaskHandle().getChannelSpeedMap();
                // Speed statistics are only reported when per-CDN speed samples exist; otherwise
                // dl_task_speed is absent.
                if (speeds != null && !speeds.isEmpty()) {
                    JSONObject speedsJsonObj = new JSONObject();
                    // Overall speed is total bytes divided by 1024, then by the time span divided
                    // by 1000, truncated to a long. For example, 10,485,760 bytes over 5000 gives
                    // 10240 / 5 = 2048. A zero span makes the double Infinity, which the cast
                    // turns into Long.MAX_VALUE.
                    speedsJsonObj.put("total", (long) (1.0 * TaskHandleOp.getInstance().getTaskHandle().getTaskAllSizes() / 1024.0 / (1.0 * (TaskHandleOp.getInstance().getTaskHandle().getTimeToEndTask() - TaskHandleOp.getInstance().getTaskHandle().mTimeToStartTask) / 1000)));

                    for (Map.Entry<String, JSONArray> entry : speeds.entrySet()) {
                        JSONArray value = entry.getValue();
                        // Empty sample arrays are skipped, which also keeps the average below from
                        // dividing by zero.
                        if(value.length() == 0){
                            continue;
                        }
                        // The maximum starts below any non-negative sample and the minimum starts
                        // at 1024³, so the first sample normally replaces both.
                        long maxSpeed = -1;
                        long minSpeed = 1024 * 1024 * 1024;
                        long totalSpeed = 0;
                        if(entry.getKey() != null && value.length() > 0){
                            for(int i=0; i<value.length(); i++){
                                long curSpeed = value.getLong(i);
                                if(curSpeed > maxSpeed){ maxSpeed = curSpeed;}
                                if(curSpeed < minSpeed){ minSpeed = curSpeed;}
                                totalSpeed += curSpeed;
                            }
                        }
                        // max, min and avg are each a single object shared by all CDN entries,
                        // fetched back on later iterations so each entry adds its own index or
                        // host key.
                        JSONObject maxJsonObj = null;
                        if(speedsJsonObj.has("max")){
                            maxJsonObj = speedsJsonObj.getJSONObject("max");
                        }else{
                            maxJsonObj = new JSONObject();
                        }

                        JSONObject minJsonObj = null;
                        if(speedsJsonObj.has("min")){
                            minJsonObj = speedsJsonObj.getJSONObject("min");
                        }else{
                            minJsonObj = new JSONObject();
                        }

                        JSONObject avgJsonObj = null;
                        if(speedsJsonObj.has("avg")){
                            avgJsonObj = speedsJsonObj.getJSONObject("avg");
                        }else{
                            avgJsonObj = new JSONObject();
                        }

                        String index = Util.getCdnIndex(entry.getKey());
                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            if(maxJsonObj != null) { maxJsonObj.put(index, maxSpeed); }
                            if(minJsonObj != null) { minJsonObj.put(index, minSpeed); }
                            if(avgJsonObj != null){
                                // Integer division truncates the mean. For example, samples 100,
                                // 300 and 250 give 650 / 3 = 216, with max 300 and min 100.
                                long avgSpeed = totalSpeed / value.length();
                                avgJsonObj.put(index, avgSpeed);
                            }
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            if(maxJsonObj != null) { maxJsonObj.put(host, maxSpeed); }
                            if(minJsonObj != null) { minJsonObj.put(host, minSpeed); }
                            if(avgJsonObj != null) { avgJsonObj.put(host, totalSpeed / value.length()); }
                        }

                        // Stored back on every iteration so objects created in the first pass
                        // become part of speedsJsonObj.
                        speedsJsonObj.put("max", maxJsonObj);
                        speedsJsonObj.put("min", minJsonObj);
                        speedsJsonObj.put("avg", avgJsonObj);
                    }
                    jsonObject.put("dl_task_speed", speedsJsonObj);
                }

                //9. removed_ip
                jsonObject.put("removed_ip", TaskHandleOp.getInstance().getTaskHandle().isRemoveIp());


                //10. removed_ips
                HashMap<String, JSONArray> removedIps = TaskHandleOp.getInstance().getTaskHandle().getRemoveIpsMap();
                // Built like localdns_ips, with the same three-channel filter and grouping. The
                // key is omitted when no IPs were removed.
                if (removedIps != null && !removedIps.isEmpty()) {
                    //dns map   -- cdn1=[x.x.x.x,x.x.x.x];  cdn2=[x.x.x.x,x.x.x.x]
                    JSONObject removedIpsJsonObj = new JSONObject();
                    for (Map.Entry<String, JSONArray>  entry : removedIps.entrySet()) {

                        String channel = Util.parseChannel(entry.getKey());
                        if(TextUtils.isEmpty(channel)){
                            continue;
                        }else if(!"gph".equals(channel) && !"gdl".equals(channel) && !"update".equals(channel)){
                            continue;
                        }
                        JSONObject removedIpsJson = null;
                        if(!TextUtils.isEmpty(channel)){
                            if(removedIpsJsonObj.has(channel)){
                                removedIpsJson = removedIpsJsonObj.getJSONObject(channel);
                            }else{
                                removedIpsJson = new JSONObject();
                            }
                        }
                        String index = Util.getCdnIndex(entry.getKey());

                        if (!"-1".equals(index)) { //有index则按照cdn1，cdn2来展示
                            removedIpsJson.put(index, entry.getValue());
                        } else { //没有index则按照域名第一段来展示
                            String host = Util.getDomainFirstPart(entry.getKey());
                            removedIpsJson.put(host, entry.getValue());
                        }
                        removedIpsJsonObj.put(channel, removedIpsJson);
                    }
                    jsonObject.put("removed_ips", removedIpsJsonObj);
                }

                //11. failcode
                HashMap<Integer, Long> retcodesMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailCodeMap();
                // The whole retcode_num object, including the success count under "0", is only
                // sent when at least one failure code was recorded.
                if (retcodesMap != null && !retcodesMap.isEmpty()) {
                    JSONObject retcodesJsonObj = new JSONObject();
                    retcodesJsonObj.put("0", TaskHandleOp.getInstance().getTaskHandle().mTaskFileSuccessCount);
                    for (Map.Entry<Integer, Long> entry : retcodesMap.entrySet()) {
                        // Keys are failure codes turned into strings, each mapped to its count.
                        retcodesJsonObj.put("" + entry.getKey(), entry.getValue());
                    }

                    //没有客户端取消,就不上报
                    if(TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount() != 0) {
                        // Written after the loop, so a non-zero cancel count replaces any "12"
                        // entry that came from the failure map.
                        retcodesJsonObj.put("12", TaskHandleOp.getInstance().getTaskHandle().getTaskFailCancelCodeCount());
                    }
                    jsonObject.put("retcode_num", retcodesJsonObj);
                }

                //12. httpcode
                HashMap<Integer, Long> httpcodesMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailMap();
                if (httpcodesMap != null && !httpcodesMap.isEmpty()) {
                    JSONObject httpcodesJsonObj = new JSONObject();

                    // total comes from a separate counter, not from summing the per-code values
                    // written below.
                    httpcodesJsonObj.put("total", TaskHandleOp.getInstance().getTaskHandle().getHttpFailCount());

                    for (Map.Entry<Integer, Long> entry : httpcodesMap.entrySet()) {
                        httpcodesJsonObj.put(entry.getKey() + "", entry.getValue());
                    }
                    jsonObject.put("httpcode_num", httpcodesJsonObj);
                }

                //13.0 errcode_40021_files
                HashMap<Integer, JSONArray> retcodeFileMap = TaskHandleOp.getInstance().getTaskHandle().getTaskFailFileInfoMap();
                // Each failure code becomes its own top-level key. For example, code 40021
                // produces "errcode_40021_files" holding that code's file array.
                if(retcodeFileMap != null && retcodeFileMap.size() > 0) {
                    for (Map.Entry<Integer, JSONArray> entry : retcodeFileMap.entrySet()) {
                        jsonObject.put("errcode_"+entry.getKey()+"_files", entry.getValue());
                    }
                }

                //14.0 httpcode_404_files
                HashMap<Integer, JSONArray> httpFailFileMap = TaskHandleOp.getInstance().getTaskHandle().getHttpFailFileNameMap();
                // Same pattern for HTTP status codes, so a 404 produces "httpcode_404_files".
                if(httpFailFileMap != null && httpFailFileMap.size() > 0) {
                    for (Map.Entry<Integer, JSONArray> entry : httpFailFileMap.entrySet()) {
                        jsonObject.put("httpcode_"+entry.getKey()+"_files", entry.getValue());
                    }
                }

                //16. add sdk version and channel version
                jsonObject.put(KeyConst.KEY_UNISDK_VER,DownloadInitInfo.getInstances().getmUnisdkVersion());
                // The SDK and channel versions are appended only in the full report, after all
                // other sections.
                jsonObject.put(KeyConst.KEY_UNI_CHANNEL_VER,DownloadInitInfo.getInstances().getmUnisdkChannelVersion());
            }

        } catch (Exception e) {
            // Any exception, including JSONException or a NullPointerException from a getter, is
            // only logged. Building stops, and control falls through to return the fields
            // collected so far.
            LogUtil.i("ReportInfo_new", "ReportInfo_new [getInfo] Exception=" + e.toString());
            e.printStackTrace();
        }

        // Both the normal path and the exception path return here. The brief report has already
        // returned earlier inside the try block.
        return jsonObject.toString();
    }
}
