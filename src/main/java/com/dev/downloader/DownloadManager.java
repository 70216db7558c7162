/*
 * Runs a single-slot download scheduler driven by JSON commands. process reads a request's
 * methodId and routes it to enqueue, cancel, config, option or append operations. Most of these
 * post runnables or messages to the Worker client handler, whose DownloadMessageHandler owns the
 * priority queue of waiting requests and the set of running GroupTasks. Any queue change sends
 * -201, which starts at most one GroupTask at a time; a finishing task sends -202, which removes
 * it and pulls the next. init must run first, because the static queue and sets stay null until it
 * does.
 */
package com.dev.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.adapter.ConfigFailCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.TaskDoneCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.ConfigModel2;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SpeedStatistics;
import com.dev.downloader.model.SubStore;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.ReportInitialization;
import com.dev.downloader.utils.SpUtil;
import com.netease.ntunisdk.modules.api.ModulesManager;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    private static final String TAG = DownloadManager.class.getSimpleName();
    /**
     * GroupTasks that were started and not yet removed by a -202 completion or a -203 cancel; the
     * -201 step only adds while its size is below MAX_ING_CNT.
     */
    private static HashSet<GroupTask> ingJob;

    /**
     * downloadid values of produced tasks, used by produce to reject a second request with the
     * same id while the first is in flight; each entry is dropped in that task's done callback.
     */
    private static HashSet<String> idSet;
    /**
     * Requests waiting to become GroupTasks, kept in comparator order; created in init, so null
     * until then.
     */
    private static PriorityQueue<SubStore> queue;

    /**
     * Puts higher priority first, then lower order first. Priorities 5 and 3 give 3 - 5 = -2, so
     * the priority-5 entry polls first; two priority-3 entries with order 1 and 4 give 1 - 4 = -3,
     * so order 1 polls first.
     */
    private final static Comparator<SubStore> comparator = new Comparator<SubStore>() {
        @Override
        public int compare(SubStore o1, SubStore o2) {
            int r = o2.priority - o1.priority;
            if (r == 0)
                r = o1.order - o2.order;
            return r;
        }
    };
    /**
     * With 1, a second request stays queued until -202 frees the running slot.
     */
    private static final int MAX_ING_CNT = 1;
    private static boolean init = false;
    private static boolean debug = false;

    public static void init(Context context) {
        init(context, false);
    }

    /**
     * debug is overwritten on every call, but the setup below runs once per process because init
     * turns true only at its end; a later call with another context keeps the first setup.
     */
    public static void init(Context context, boolean debug) {
        DownloadManager.debug = debug;
        if(!init) {
            ModulesManager.getInst().init(context);
            queue = new PriorityQueue<>(5, comparator);
            idSet = new HashSet<>();
            ingJob = new HashSet<>();

            // The -20x and -21x codes sent elsewhere in this class are all dispatched by the
            // DownloadMessageHandler registered here.
            Worker.registerCallback(Worker.getClientInstance(), new DownloadMessageHandler());
            GlobalOptions.init(context);
            ConnectivityUtil.init(context);
            NetworkTimeoutRetryUtil.getInstance();

            LogUtil.init(context);
            SpUtil.init(context);
            ContextRef.getInstance(context);

            LifeCycleUtil.registerLifeCycle(context);
            SpeedStatistics.init();

            init = true;
            LogUtil.i(TAG, "OrbitSDK Version: 3.4.7");
            LogUtil.i(TAG, "base file folder: " + context.getExternalFilesDir(null));

            ReportInitialization.doInitially();
        }
    }

    /**
     * Nothing reaches the callback when init has not run, when the JSON fails to parse, or when
     * methodId matches no branch; parsing and routing run on the client handler, not the caller's
     * thread.
     */
    public static void process(final String json, final DownloadJobCallback callback) {
        if(!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.i(TAG, json);
                    final JSONObject jsonObject = new JSONObject(json);
                    // Falls back to the lowercase methodid key; matching below ignores case, so
                    // DownloadCancel and downloadcancel route alike.
                    String methodId = jsonObject.optString("methodId", jsonObject.optString("methodid"));

                    if ("download".equalsIgnoreCase(methodId)) {
                        start(jsonObject, callback);

                    } else if ("downloadcancel".equalsIgnoreCase(methodId)) {
                        cancelActive(callback);

                    } else if ("downloadqueueclear".equalsIgnoreCase(methodId)) {
                        cancelPending(callback);

                    } else if ("downloadcancelall".equalsIgnoreCase(methodId)) {
                        cancelAll(callback);

                    } else if ("downloadinit".equalsIgnoreCase(methodId)) {
                        initConfig(jsonObject, callback);

                    } else if ("downloadsetoptions".equalsIgnoreCase(methodId)) {
                        setOptions(jsonObject);

                    } else if ("downloadgetoptions".equalsIgnoreCase(methodId) || "downloadversion".equalsIgnoreCase(methodId)) {
                        getOptions(jsonObject, callback);

                    } else if ("downloadappendstart".equalsIgnoreCase(methodId)) {
                        appendStart(jsonObject, callback);

                    } else if ("downloadappendend".equalsIgnoreCase(methodId)) {
                        appendStop(callback);

                    } else if ("downloadappend".equalsIgnoreCase(methodId)) {
                        append(jsonObject, callback);

                    } else if ("downloadappendcancel".equalsIgnoreCase(methodId)) {
                        appendCancel(callback);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        });
    }

    /**
     * Enqueues asynchronously: the request joins the queue on the client handler, then -201
     * decides whether it can run now. Called from process this is a second hop, so the enqueue
     * happens one handler turn after the parse.
     */
    public static void start(final JSONObject jsonObject, final DownloadJobCallback callback) {
        if(!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                queue.add(new SubStore(jsonObject, callback));
                // 只要队列有元素做了修改,就发送这个消息来消费
                Worker.getClientInstance().sendEmptyMessage(-201);
            }
        });
    }

    /**
     * Turns a queued request into a startable GroupTask, or reports failure through checkFail and
     * returns null. Example: two queued requests with downloadid a; the first is produced and a
     * enters idSet, so the second gets duplicate downloadid: a.
     */
    private static GroupTask produce(SubStore subStore) {
        GroupTask groupTask = new GroupTask(subStore.jsonObject, subStore.callback);
        if (idSet.contains(groupTask.base.downloadid)) {
            groupTask.checkFail("duplicate downloadid: " + groupTask.base.downloadid);
            return null;
        }

        // Any result other than Ready is reported with the task's error text and state, and the id
        // is not recorded, so a corrected retry is accepted.
        ErrorState state = groupTask.check(false);
        if (ErrorState.Ready != state) {
            groupTask.checkFail(groupTask.error, state);
            return null;
        }
        idSet.add(groupTask.base.downloadid);
        // The -202 message frees the running slot and triggers the next queued request; removing
        // the id lets the same downloadid be queued again.
        groupTask.setTaskDoneCallback(new TaskDoneCallback() {
            @Override
            public void onDone() {
                //  删除已完成的 groupTask,并检测是否有等待中的 groupTask 可执行
                Message.obtain(Worker.getClientInstance(),
                        -202, groupTask)
                        .sendToTarget();
                idSet.remove(groupTask.base.downloadid);
            }
        });
        return groupTask;
    }

    public static void initConfig(final JSONObject jsonObject, final DownloadJobCallback callback) {
        Worker.getClientInstance().post(new Runnable() {
            @Override
            public void run() {
                // Only the useDefault outcome calls back from here; a null model or a fetched
                // model sends nothing.
                ConfigModel2 model = ConfigModel2.createAndFetch(jsonObject);
                if (model != null && model.useDefault) {
                    ConfigFailCallbackAdapter.callbackState(callback, ErrorState.CfgFileDownloadFailed);
                }
            }
        });
    }

    public static void setOptions(JSONObject jsonObject) throws JSONException {
        //全局设置
        GlobalOptions.set(jsonObject);
    }

    /**
     * Fills the caller's own JSONObject with the global options and hands that same object back
     * through onFinish; with a null callback the options are not read at all.
     */
    public static void getOptions(JSONObject jsonObject, DownloadJobCallback callback) throws JSONException {
        //全局获取
        if (callback != null) {
            GlobalOptions.get(jsonObject);
            callback.onFinish(jsonObject);
        }
    }

    /**
     * The handler cancels the running append-mode job, or replies Stop_But_No_Appending when there
     * is none.
     */
    public static void appendStop(final DownloadJobCallback callback) {
        Message.obtain(Worker.getClientInstance(), -210, callback).sendToTarget();
    }

    /**
     * The handler calls appendCancel on the running append-mode job, with the same
     * Stop_But_No_Appending reply when none exists.
     */
    public static void appendCancel(final DownloadJobCallback callback) {
        Message.obtain(Worker.getClientInstance(), -213, callback).sendToTarget();
    }

    /**
     * Returns the first running task whose base has appendmode set, or null when none does.
     */
    private static GroupTask getAppendedJob() {
        for (GroupTask job : ingJob) {
            if (job.base.appendmode)
                return job;
        }
        return null;
    }

    /**
     * Adds one more item to the running append-mode job through -211; without one, the callback
     * gets Append_But_No_Appending.
     */
    public static void append(final JSONObject jsonObject, final DownloadJobCallback callback) {
        Message.obtain(Worker.getWorkerInstance(), -211, new SubStore(jsonObject, callback)).sendToTarget();
    }

    public static void appendStart(final JSONObject jsonObject, final DownloadJobCallback callback) throws JSONException {
        // Marks the request as append mode before it is handed on; -212 then admits it only when
        // no task at all is running.
        jsonObject.putOpt("appendmode", true);
        Message.obtain(Worker.getClientInstance(), -212, new SubStore(jsonObject, callback)).sendToTarget();
    }

    /**
     * The handler cancels each running task whose state is not -100 and calls back only when
     * nothing was cancelled.
     */
    public static void cancelActive(final DownloadJobCallback callback) {
        if(!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        //取消正在下载
        Message.obtain(Worker.getClientInstance(), -203, callback).sendToTarget();
    }

    public static void cancelPending(final DownloadJobCallback callback) {
        if(!init) {
            LogUtil.e(TAG, "not init");
            return;
        }
        //取消等待中
        Message.obtain(Worker.getClientInstance(), -204, callback).sendToTarget();
    }

    /**
     * -204 is sent before -203 and the client handler processes them in that order, so one
     * callback can get two replies: the queue-clear result and, when nothing runs,
     * Cancel_But_No_Downloading.
     */
    public static void cancelAll(DownloadJobCallback callback) {
        cancelPending(callback);
        cancelActive(callback);
        //取消所有等待和激活任务
    }

    /**
     * Returns the session id of the first running task whose state is not -100, or an empty string
     * before init (ingJob still null) or when no such task exists.
     */
    public static String getCurrentSessionId() {
        if (ingJob == null)
            return "";
        for (GroupTask job : ingJob) {
            if (-100 != job.state) {
                return job.sessionId.value();
            }
        }
        return "";
    }

    public static boolean debugOpen() {
        return debug;
    }

    private static class DownloadMessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {

                case -202:
                    // 任务完成: 移除后继续按 -201 处理队列
                    GroupTask groupTask = (GroupTask) msg.obj;
                    ingJob.remove(groupTask);
                case -201:
                    // When the slot is full nothing starts; if the running task is an append-mode
                    // job, the queue head is rejected with Append_But_Has_Appending instead of
                    // waiting, while a normal running job leaves the queue for the next -202.
                    if (ingJob.size() >= MAX_ING_CNT) {
                        LogUtil.i(TAG, "max cnt reach");
                        if (getAppendedJob() != null) {
                            SubStore _subStore = queue.poll();
                            if (_subStore != null)
                                CancelCallbackAdapter.callbackState(_subStore.callback, ErrorState.Append_But_Has_Appending);
                        }
                    } else {
                        SubStore subStore = queue.poll();
                        if (subStore != null) {
                            GroupTask task = produce(subStore);
                            if (task != null) {
                                ingJob.add(task);
                                task.start();
                            } else if (!queue.isEmpty()) {
                                Worker.getClientInstance().sendEmptyMessage(-201);
                            }
                            // erase runs whether or not produce succeeded, after the GroupTask has
                            // already taken the jsonObject and callback.
                            subStore.erase();
                        }
                    }
                    break;

                // Drains every waiting request, cancelling each, then sends one reply:
                // JobQueueClear if at least one was removed, else Cancel_But_No_Waiting.
                case -204:
                    boolean isClear_0 = false;
                    while (!queue.isEmpty()) {
                        SubStore subStore = queue.poll();
                        if (subStore != null) {
                            subStore.cancel();
                            isClear_0 = true;
                        }
                    }
                    if (isClear_0) {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.JobQueueClear);
                    } else {
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Waiting);
                    }
                    break;
                case -203:
                    boolean isCancel_1 = false;
                    // Iterator.remove lets tasks leave ingJob during the loop without a
                    // ConcurrentModificationException; tasks with state -100 stay. Should a -202
                    // for a cancelled task arrive later, its remove finds nothing and it still
                    // runs the -201 step.
                    for (Iterator<GroupTask> iterator = ingJob.iterator(); iterator.hasNext(); ) {
                        GroupTask task = iterator.next();
                        if (-100 != task.state) {
                            iterator.remove();
                            task.cancel();
                            isCancel_1 = true;
                        }
                    }
                    if (!isCancel_1)
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Cancel_But_No_Downloading);
                    break;
                case -212:
                    // Refused while an append-mode job or any other task runs; otherwise start
                    // enqueues the request with its appendmode flag, so it waits in the queue like
                    // any download.
                    SubStore subStore = (SubStore) msg.obj;
                    if (getAppendedJob() != null) {
                        CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_Has_Appending);
                    } else {
                        if (!ingJob.isEmpty()) {
                            CancelCallbackAdapter.callbackState(subStore.callback, ErrorState.Append_But_Has_Downloading);
                        } else {
                            start(subStore.jsonObject, subStore.callback);
                        }
                    }
                    subStore.erase();
                    break;
                case -210:
                    GroupTask appendedJob1 = getAppendedJob();
                    if (appendedJob1 == null)
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    else
                        appendedJob1.cancel();
                    break;
                case -213:
                    GroupTask appendedJob2 = getAppendedJob();
                    if (appendedJob2 == null)
                        CancelCallbackAdapter.callbackState((DownloadJobCallback) msg.obj, ErrorState.Stop_But_No_Appending);
                    else
                        appendedJob2.appendCancel();
                    break;
                case -211:
                    SubStore subStore1 = (SubStore) msg.obj;
                    // The item goes straight into the running job's appendTask, not the queue, so
                    // priority ordering does not apply to it.
                    GroupTask appendedJob = getAppendedJob();
                    if (appendedJob == null)
                        CancelCallbackAdapter.callbackState(subStore1.callback, ErrorState.Append_But_No_Appending);
                    else
                        appendedJob.appendTask(subStore1.jsonObject);
                    subStore1.erase();
                    break;
                // Forwards appSwitch to every running task; nothing is queued or started here.
                case -205:
                    for (GroupTask job : ingJob) {
                        job.appSwitch();
                    }
                    break;
                // Forwards networkSwitch to every running task, likewise without touching the
                // queue.
                case -206:
                    for (GroupTask job : ingJob) {
                        job.networkSwitch();
                    }
                    break;
            }
            return false;
        }
    }
}
