/*
 * Maps an exception raised while downloading an item to an ErrorState in the task's finishState.
 * The types are checked in order and the first match wins. A socket timeout also writes a log line
 * with the url, file path, range and mapped status.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ErrorStateUtil {

    public static void setErrorCode(ItemTask itemTask, Exception e) {
        if (12 == itemTask.state) {
            // state 12 keeps its existing error state.
            return;
        }
        if (e instanceof DnsTimeoutException) {
            itemTask.finishState = ErrorState.DnsTimeout;
        } else if (e instanceof UnknownHostException) {
            itemTask.finishState = ErrorState.InvalidDomain;
        } else if (e instanceof ConnectException) {
            itemTask.finishState = ErrorState.LinkError;
        } else if (e instanceof InterruptedIOException || e instanceof SocketTimeoutException) {
            // Only state -1 yields ReadContentTimeout; a timeout in any other state, for example
            // state 0, is a LinkError.
            if (-1 == itemTask.state) {
                // read content time out.
                itemTask.finishState = ErrorState.ReadContentTimeout;
            } else {
                itemTask.finishState = ErrorState.LinkError;
            }
        } else if (e instanceof NoNetworkException) {
            itemTask.finishState = ErrorState.LinkError;
        } else if (e instanceof SSLPeerUnverifiedException || e instanceof SSLHandshakeException) {
            itemTask.finishState = ErrorState.CertificateError;
        } else {
            itemTask.finishState = ErrorState.UnknownError;
        }
        if (e instanceof SocketTimeoutException) {
            // This logging runs after finishState is set, so Status shows the mapped code.
            DownFile downFile = itemTask.downFile;
            LogUtil.i("ErrorStateUtil", "(" + android.os.Process.myPid() + ")"
                    + " Download Params=\"" + downFile.targeturl
                    + " Filepath=\"" + downFile.filepath
                    + "\" Range=" + itemTask.range
                    + " Status==" + (int) itemTask.finishState.code
                    + " Error=\"timeout\"");
        }
    }
}
