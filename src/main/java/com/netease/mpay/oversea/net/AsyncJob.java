package com.netease.mpay.oversea.net;

import android.os.AsyncTask;

public abstract class AsyncJob<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    // runs the job on the shared pool, not behind the serial queue of the other tasks
    public static void execute(Runnable runnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }
}
