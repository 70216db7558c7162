/*
 * OkHttp Dns that runs each lookup on one background thread and waits at most timeout milliseconds
 * for it. Resolution prefers addresses from the HTTPDNS cache. Otherwise it uses system DNS and
 * records the host, its addresses and the time taken in DnsRecords. Non-empty results are kept per
 * host, and a later lookup that throws falls back to the kept list. A lookup that runs too long is
 * cancelled and reported as DnsTimeoutException.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OrbitClientDns implements Dns {

    /**
     * Shared instance created at class load; the protected constructor lets subclasses set their
     * own timeout and history options.
     */
    public static final OrbitClientDns instance = new OrbitClientDns();

    /**
     * One thread serves all lookups, so they run one after another, and time spent queued behind a
     * slow lookup counts against a later caller's timeout.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(Untitles.threadFactory("Orbit Dns Timeout"));

    protected int timeout = 10 * 1000; // default 10s
    protected boolean useHistory = true;
    /**
     * Read and written only inside the submitted task, so it is touched only by the single
     * executor thread.
     */
    private final HashMap<String, List<InetAddress>> history = new HashMap<>();

    protected OrbitClientDns() {

    }

    /**
     * Applies to lookups that start after the call.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    // httpdns cache first, otherwise system dns (recorded in DnsRecords)
    protected List<InetAddress> innerLookup(String host) throws Exception {

        Collection<InetAddress> httpdnsIpList = HttpDnsModel2.get(host);

        if (null != httpdnsIpList && !httpdnsIpList.isEmpty()) {
            return new ArrayList<>(httpdnsIpList);

        } else {

            long timeStamp = System.currentTimeMillis();
            List<InetAddress> systemDns = Dns.SYSTEM.lookup(host);

            // Stores the elapsed resolver time in milliseconds together with the host and its
            // addresses.
            DnsRecords.appendLocal(host, systemDns, System.currentTimeMillis() - timeStamp);

            return systemDns;
        }
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {

        List<InetAddress> addressList = null;

        Future<List<InetAddress>> future = executor.submit(new Callable<List<InetAddress>>() {

            @Override
            public List<InetAddress> call() throws Exception {

                List<InetAddress> resultList = null;

                Exception exception = null;

                try {

                    resultList = innerLookup(hostname);

                    if (!resultList.isEmpty() && useHistory) {

                        history.put(hostname, resultList);
                    }
                } catch (Exception e) {

                    exception = e;
                }

                // The remembered list is used only when resolution threw. Example: a host resolved
                // earlier to [A] now fails and still returns [A].
                if (resultList == null) {
                    resultList = history.get(hostname);
                }

                // An empty result without an exception is returned as is; the error is rethrown
                // only when nothing usable was found.
                if ((resultList == null || resultList.isEmpty()) && exception != null) {

                    throw exception;
                }

                return resultList;
            }
        });

        try {

            addressList = future.get(timeout, TimeUnit.MILLISECONDS);

            StringBuilder sb = new StringBuilder();
            for (InetAddress addr : addressList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(addr.getHostAddress());
            }

            final String logsb = sb.toString();

            final String TAG = "OrbitClientDns";

            final String LOG = "DNS result " + hostname + " : " + logsb;

            LogUtil.i(TAG, LOG);

        } catch (ExecutionException ee) {

            // An UnknownHostException from the resolver reaches OkHttp as it is; any other failure
            // is only printed, and the method then returns an empty list.
            Throwable cause = ee.getCause();

            if (cause instanceof UnknownHostException) {

                throw (UnknownHostException) cause;

            } else {

                ee.printStackTrace();
            }

        } catch (TimeoutException te) {

            // Cancelling with interrupt frees the single executor thread for the next lookup.
            future.cancel(true);

            te.printStackTrace();

            throw new DnsTimeoutException(te.getMessage());

        } catch (InterruptedException e) {

            e.printStackTrace();

            throw new UnknownHostException(e.getMessage());
        }

        return addressList != null ? addressList : new ArrayList<InetAddress>(0);
    }
}
