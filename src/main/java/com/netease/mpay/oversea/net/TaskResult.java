/*
 * Carries the outcome of one background request to the main thread. Success carries data; failure
 * carries a message id and an error. The private constructor leaves these two factories as the
 * only way to build one.
 */
package com.netease.mpay.oversea.net;

public class TaskResult<T> {
    public final boolean success;
    public final T data;
    public final int messageId;
    public final ErrorInfo error;

    private TaskResult(boolean success, T data, int messageId, ErrorInfo error) {
        this.success = success;
        this.data = data;
        this.messageId = messageId;
        this.error = error;
    }

    public static <T> TaskResult<T> success(T data) {
        return new TaskResult<T>(true, data, 0, null);
    }

    public static <T> TaskResult<T> failure(int messageId, ErrorInfo error) {
        // A null error is replaced by a default ErrorInfo with code 10001. So a failure always
        // carries a non-null error, while a success always carries null.
        return new TaskResult<T>(false, null, messageId, error != null ? error : new ErrorInfo());
    }
}
