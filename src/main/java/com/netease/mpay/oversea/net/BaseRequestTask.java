package com.netease.mpay.oversea.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.tasks.Dismissable;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

// runs doRequest in the background with an optional loading dialog; a lost connection is offered for retry, a toast
// error is shown, then the error goes to the callback
public abstract class BaseRequestTask<T> {

    // what a request needs from this device's storage; made in the background for each run
    public static class Callback2 {
        public final AccountLoader accountLoader;
        public boolean persistResult = true;
        private KeyValueRecord device;

        Callback2(Activity activity, String gameId) {
            accountLoader = new AccountLoader(activity, gameId);
        }

        // the device record device init saved (empty when there is none)
        public KeyValueRecord getDevice() {
            if (device == null) {
                device = accountLoader.records().getDevice();
                if (device == null) {
                    device = new KeyValueRecord();
                }
            }
            return device;
        }

        // the account signed in now (null when there is none)
        public LoginInfo getSession() {
            return accountLoader.query().getLoginInfo();
        }
    }

    protected Activity activity;
    // read by the tasks' callbacks too (LoginCallback)
    public final String gameId;
    protected boolean showLoading = true;
    protected boolean showToast = true;
    protected Dismissable progressDialog;

    private String userId;
    private ApiCallback<T> apiCallback;
    private boolean errorDialogEnabled = true;
    private boolean retryEnabled = true;

    public BaseRequestTask(Activity activity, String gameId, String userId, ApiCallback<T> callback) {
        this.activity = activity;
        this.gameId = gameId;
        this.userId = userId;
        this.apiCallback = callback;
    }

    protected abstract T doRequest(Callback2 callback) throws ApiException2;

    public void execute() {
        if (showLoading && progressDialog != null) {
            progressDialog.showSafely();
        }
        new AsyncJob<Void, Void, TaskResult<T>>() {
            @Override
            protected TaskResult<T> doInBackground(Void... params) {
                return run();
            }

            @Override
            protected void onPostExecute(TaskResult<T> result) {
                if (progressDialog != null) {
                    progressDialog.dismissSafely();
                }
                deliverResult(result, apiCallback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private TaskResult<T> run() {
        Callback2 callback = new Callback2(activity, gameId);
        try {
            return TaskResult.success(doRequest(callback));
        } catch (ApiException2 e) {
            ErrorInfo error = e.getError();
            try {
                handleError(error, callback);
            } catch (Exception handlerError) {
                Logger.logException(handlerError);
            }
            return TaskResult.failure(e.code, error);
        } catch (Exception e) {
            Logger.logException(e);
            return TaskResult.failure(ErrorInfo.CODE_ERROR, new ErrorInfo());
        }
    }

    public void setLoadingDialog(Dismissable dialog) {
        this.progressDialog = dialog;
        this.showLoading = dialog != null;
    }

    public void disableLoading() {
        this.progressDialog = null;
        this.showLoading = false;
    }

    public void disableErrorDialog() {
        this.errorDialogEnabled = false;
    }

    public void disableRetry() {
        this.retryEnabled = false;
    }

    // background hook: the request failed with this error (e.g. to clear stored data)
    protected void handleError(ErrorInfo errorInfo, Callback2 callback) {
    }

    // main thread hook, before the error reaches the callback
    protected void onTaskFailed(int code) {
    }

    protected void deliverResult(TaskResult<T> result, ApiCallback<T> callback) {
        if (result.success) {
            if (callback != null) {
                callback.onSuccess(result.data);
            }
            return;
        }
        onTaskFailed(result.messageId);
        if (!handleErrorCode(result.messageId, result.error, callback)) {
            notifyError(callback, result.messageId, result.error);
        }
    }

    // true when the error is handled here and the callback is told later (or not at all)
    protected boolean handleErrorCode(final int code, final ErrorInfo errorInfo, final ApiCallback<T> callback) {
        if (!errorDialogEnabled || activity == null || activity.isFinishing()) {
            return false;
        }
        if (retryEnabled && errorInfo.isNetworkError()) {
            Alerter.Builder.nonCancelableTwoButtonDialog(activity, errorInfo.message,
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_retry),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            execute();
                        }
                    },
                    PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyError(callback, code, errorInfo);
                        }
                    }).runPendingTask();
            return true;
        }
        // a dialog is the callback's to show; a toast does not wait for the user
        if (AlertType.TOAST == errorInfo.alertType && showToast) {
            Alerter.Builder.createFromConfig(activity, errorInfo, null).runPendingTask();
        }
        return false;
    }

    private void notifyError(ApiCallback<T> callback, int code, ErrorInfo errorInfo) {
        if (callback != null) {
            callback.onError(code, errorInfo);
        }
    }
}
