/*
 * Stops a request before it is sent by throwing NoNetworkException when no network is available.
 * For tasks whose settings require Wi-Fi, it also throws when Wi-Fi is not available. Requests
 * tagged with a String or a ConfigTask2 skip both checks.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ConfigTask2;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.ConnectivityUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class NetworkCheckInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        String taskTagStr = original.tag(String.class);

        ConfigTask2 configTaskTag = original.tag(ConfigTask2.class);

        if (taskTagStr == null && configTaskTag == null) {

            ItemTask taskTag = original.tag(ItemTask.class);

            // Without an ItemTask tag, baseModel stays null and the availability check receives
            // null.
            BaseModel baseModel = null;
            if (taskTag != null) {
                baseModel = taskTag.downFile.base;
            }

            // Throwing here makes the call fail at once with an IOException-style error instead of
            // waiting for a connect timeout.
            boolean available = ConnectivityUtil.isNetworkAvailable(baseModel);

            if (!available) {
                throw new NoNetworkException("network unavailable");
            }

            // The Wi-Fi rule is read from the task's BaseModel, so only requests with an ItemTask
            // tag can be held to it.
            if (taskTag != null) {

                boolean wifionly = baseModel.wifionly;

                if (wifionly) {

                    boolean wifi = ConnectivityUtil.isWifiAvailable(baseModel);

                    if (!wifi) {
                        throw new NoNetworkException("network unavailable");
                    }
                }
            }
        }

        return chain.proceed(original);
    }
}
