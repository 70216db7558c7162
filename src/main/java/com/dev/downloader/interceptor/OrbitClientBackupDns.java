/*
 * A lazily created single instance of OrbitClientDns with a 30 second timeout and no remembered
 * results. It reuses the parent's timed lookup and overrides only the resolution step. HTTPDNS
 * addresses are returned as they are. Otherwise system DNS addresses are returned with the first
 * one moved to the end, so connections try a different address first.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Dns;

import java.net.InetAddress;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * - resolve dns failed
 * - return address list of remote host
 * - does not return address list of local host
 * <p/>
 */
public class OrbitClientBackupDns extends OrbitClientDns {

    private static final String TAG = OrbitClientBackupDns.class.getSimpleName();

    private static OrbitClientBackupDns instance = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static OrbitClientBackupDns getInstance() {

        if (instance == null) {
            instance = new OrbitClientBackupDns();
        }

        return instance;
    }

    private OrbitClientBackupDns() {
        super();

        // With history off, a failed lookup is never answered with an earlier successful result.
        this.useHistory = false;

        // In milliseconds; the inherited lookup waits this long for the background resolution.
        this.timeout = 30000;
    }

    @Override
    protected List<InetAddress> innerLookup(String host) throws Exception {

        LogUtil.i(TAG, "innerLookup: " + host);

        List<InetAddress> resultList = new LinkedList<>();

        Collection<InetAddress> httpdnsIpList = HttpDnsModel2.get(host);

        if (null != httpdnsIpList && !httpdnsIpList.isEmpty()) {

            resultList.addAll(httpdnsIpList);
        } else {

            LogUtil.e(TAG, "no resolved ip address for [" + host + "]");

            // system dns
            List<InetAddress> addressList = Dns.SYSTEM.lookup(host);

            // The rotation works on a copy, so the list from the system resolver is left as it
            // was. Example: [A, B, C] becomes [B, C, A].
            List<InetAddress> tempAddressList = new LinkedList<>(addressList);

            // move the first address to the end
            InetAddress ip = tempAddressList.remove(0);

            tempAddressList.add(ip);

            resultList.addAll(tempAddressList);
        }

        return resultList;
    }
}
