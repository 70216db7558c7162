/*
 * Sends download reports in three states (start, in progress and end). It uses the Messenger when
 * that is ready and otherwise makes an asynchronous OkHttp POST. A failed HTTP send is stored
 * Base64-encoded in shared preferences under a numbered key, next to a counter. resendAll later
 * replays the stored records synchronously, newest first. Config for the report's project can turn
 * reporting off, and start reports are sent only for patch-type groups.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.Messenger;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import java.io.IOException;

import org.json.JSONObject;

public class ReportTask {
    private static final String TAG = ReportTask.class.getSimpleName();
    public ReportInfo info;

    public ReportTask(ReportInfo reportInfo) {
        this.info = reportInfo;
    }

    public void postOnStart() {
        this.start(ReportInfo.State.Start);
    }

    public void postOnEnd() {
        this.start(ReportInfo.State.End);
    }

    public void postOnIng() {
        this.start(ReportInfo.State.Ing);
    }

    private void start(ReportInfo.State state) {
        // With no group task, the job counts as patch type and reporting stays enabled, so every
        // state is sent.
        boolean isPatchSolution = true;
        boolean reportEnable = true;

        if(info.groupTask != null) {
            // Other and list base types count as simple; any other type counts as a patch job.
            boolean isSimpleSolution = info.groupTask.base.isOtherType() || info.groupTask.base.isListType();
            isPatchSolution = !isSimpleSolution;

            ConfigModel2 configModel2 = ConfigModel2.getInstance(info.project);
            // A missing config or report section leaves reporting enabled.
            if (configModel2 != null && configModel2.report != null) {
                reportEnable = configModel2.report.enable;
            }
        }

        if (!reportEnable) {
            LogUtil.i(TAG, "reportEnable from config is false, report will not send");
            return;
        }

        // Start reports are dropped for non-patch jobs, while Ing and End still go through.
        if(ReportInfo.State.Start == state && !isPatchSolution){
            LogUtil.i(TAG, "only patch type job will report when start");
            return;
        }

        final String jsonToSend = info.getJson2Post(state);
        final String url = info.getUrl();

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(jsonToSend)) {
            LogUtil.e(TAG, "invalid report info");
            return;
        }
        LogUtil.i(TAG, "report url - " + url);
        LogUtil.i(TAG, "report info - " + jsonToSend);
        // eraseSelf runs only for Ing and End, after the JSON and URL are already held in locals.
        if(ReportInfo.State.Start != state){
            info.eraseSelf();
        }

        Messenger messenger = Messenger.getInstance();
        // The Messenger path keeps no failure record; only HTTP failures reach appendFailRecord.
        if (messenger.ready()) {
            messenger.action(url, jsonToSend);
            LogUtil.i(TAG, "Log upload=messenger");
        } else {
            Request request = newReportRequest(url, jsonToSend);
            DownloadClient.getClient(null).newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.e(TAG, "send report fail, " + e);
                    appendFailRecord(url, jsonToSend);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        LogUtil.i(TAG, "send report suc");
                    } else {
                        LogUtil.e(TAG, "send report fail, " + response);
                        appendFailRecord(url, jsonToSend);
                    }
                    // The response is closed on both the success branch and the failure branch.
                    response.close();
                }
            });
        }
    }

    private void appendFailRecord(String url, String json) {
        try {
            // Adds the target URL, the send time in seconds and a resend flag to the payload, then
            // Base64-encodes it. Any exception, for example JSON that is not an object, is logged
            // and the record is lost.
            JSONObject jsonObject = new JSONObject(json);
            jsonObject.putOpt("__target_url", url);
            jsonObject.putOpt("original_report_time", System.currentTimeMillis() / 1000);
            jsonObject.putOpt("resend", "true");
            String encoded = Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP);

            // The counter is stored as a string. Example: with report_fail_cnt at 2, the record
            // goes under report_fail_2 and the counter becomes 3.
            int failCnt = Integer.parseInt(SpUtil.getString("report_fail_cnt", "0"));
            SpUtil.append("report_fail_" + failCnt, encoded, "report_fail_cnt", "" + (failCnt + 1));
        } catch (Exception e) {
            LogUtil.e(TAG, "appendFailRecord: " + e);
        }
    }

    public static void resendAll() {
        try {
            int failCnt = Integer.parseInt(SpUtil.getString("report_fail_cnt", "0"));
            if (failCnt <= 0) {
                return;
            }
            // Walks from the newest record down. Each success clears that key and lowers the
            // counter to i, so the counter always points just past the oldest record still unsent.
            // An empty entry or a failed resend stops the loop and leaves that record and older
            // ones for the next call. Example: with a count of 3, record 2 is sent and the count
            // becomes 2; record 1 fails, the loop stops and the count stays 2.
            for (int i = failCnt - 1; i >= 0; i--) {
                String encoded = SpUtil.getString("report_fail_" + i, null);
                if (!TextUtils.isEmpty(encoded) && resend(new String(Base64.decode(encoded, Base64.NO_WRAP)))) {
                    SpUtil.append("report_fail_" + i, null, "report_fail_cnt", "" + i);
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "resendAll: " + e);
        }
    }

    /**
     * 同步重发
     * @param reportJson json串
     * @return true：发送成功，false：发送失败
     */
    public static boolean resend(String reportJson) {
        // Any exception, including an IOException or a payload that is not a JSON object, yields
        // false.
        boolean res = false;

        try {
            JSONObject jsonObject = new JSONObject(reportJson);
            // Removing __target_url leaves the report fields, send time and resend flag as the
            // body.
            String url = (String) jsonObject.remove("__target_url");
            res = syncResend(url, jsonObject.toString());
        } catch (Exception e) {
            LogUtil.e(TAG, "resend: " + e);
        }

        return res;
    }

    private static boolean syncResend(String url, String jsonToSend) throws IOException {
        boolean res = false;
        LogUtil.i(TAG, "resend report url - " + url);
        LogUtil.i(TAG, "resend report info - " + jsonToSend);

        Request request = newReportRequest(url, jsonToSend);
        // execute blocks the calling thread until the response arrives.
        Response response = DownloadClient.getClient(null).newCall(request).execute();
        if (response.isSuccessful()) {
            res = true;
            LogUtil.i(TAG, "resend report suc");
        } else {
            res = false;
            LogUtil.e(TAG, "resend report fail, " + response);
        }
        response.close();

        return res;
    }

    private static Request newReportRequest(final String url, final String jsonToSend) {
        return new Request.Builder()
                .url(url)
                .post(newRequestBody(jsonToSend))
                .tag(String.class, url)
                .build();
    }

    private static RequestBody newRequestBody(final String jsonToSend) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                // The body is sent as JSON and written as UTF-8 on each writeTo call.
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink bufferedSink) throws IOException {
                bufferedSink.writeUtf8(jsonToSend);
            }
        };
    }


}
