/*
 * Fills the shared TaskHandle's DNS maps with answers for several hosts, then builds the report in
 * full and brief form. It checks that answers are grouped under channel and key, that DNS cost
 * times are summed, and that a host outside the channels is dropped. A second test builds the
 * report under a German default locale. The sorted helper makes nested objects print with ordered
 * keys, so comparisons do not depend on key order.
 */
package com.netease.download.reporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.download.downloader.TaskHandle;
import com.netease.download.downloader.TaskHandleOp;

import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy report groups the task's DNS answers by download channel (gph/gdl/update) and by CDN index or host. */
@RunWith(RobolectricTestRunner.class)
public class ReportInfoTest {

    @Test
    public void dnsAnswersAreGroupedByChannelAndCdnAndOtherHostsLeftOut() throws Exception {
        // Entries put on this handle appear in the report. The finally block clears the three maps
        // so other tests start empty.
        TaskHandle handle = TaskHandleOp.getInstance().getTaskHandle();
        // Keyed by a full URL with scheme, port and path, yet the expected output files it under
        // gph as cdn2. The host is taken out of the URL and its cdn index becomes the key.
        handle.getChannelDnsIpMap().put("https://ma100-cdn2.gph.netease.com:443/patch", new JSONArray().put("10.0.0.2"));
        // A host with no cdn part is keyed by its first label, ma100, next to cdn2 under gph.
        handle.getChannelDnsIpMap().put("ma100.gph.netease.com", new JSONArray().put("10.0.0.1"));
        handle.getChannelDnsIpMap().put("ma100.update.easebar.com", new JSONArray().put("10.0.0.3"));
        // A host in none of the channels: neither this entry nor its httpdns answer shows up, so
        // httpdns_ips comes out as {}.
        handle.getChannelDnsIpMap().put("cdn1.files.example.org", new JSONArray().put("10.0.0.4"));
        handle.getChannelHttpdnsIpMap().put("cdn1.files.example.org", new JSONArray().put("10.0.0.5"));
        handle.getChannelDnsCostTimeMap().put("ma100-cdn2.gph.netease.com", 40L);
        // dl_task_cost.dns is the sum of the listed times: 40 + 2 = 42.
        handle.getChannelDnsCostTimeMap().put("ma100.update.easebar.com", 2L);
        try {
            JSONObject full = new JSONObject(ReportInfo.getInstance().getInfo(false));
            JSONObject brief = new JSONObject(ReportInfo.getInstance().getInfo(true));

            assertEquals("{\"gph\":{\"cdn2\":[\"10.0.0.2\"],\"ma100\":[\"10.0.0.1\"]},\"update\":{\"ma100\":[\"10.0.0.3\"]}}",
                    sorted(full.getJSONObject("localdns_ips")));
            assertEquals("{\"gph\":{\"cdn2\":40},\"update\":{\"ma100\":2}}", sorted(full.getJSONObject("localdns_time")));
            assertEquals(42, full.getJSONObject("dl_task_cost").getLong("dns"));
            assertEquals(0.0, full.getDouble("complete_rate"), 0);
            // The brief form, getInfo(true), still carries udt_ver but leaves out localdns_ips.
            assertEquals("2.8.2", brief.getString("udt_ver"));
            assertFalse(brief.has("localdns_ips"));
            assertEquals("{}", full.getJSONObject("httpdns_ips").toString());
        } finally {
            handle.getChannelDnsIpMap().clear();
            handle.getChannelHttpdnsIpMap().clear();
            handle.getChannelDnsCostTimeMap().clear();
        }
    }

    @Test
    public void aDeviceThatWritesDecimalCommasStillReportsTheTask() throws Exception {
        Locale locale = Locale.getDefault();
        // The German locale formats decimals with a comma. The report must still parse as JSON and
        // give dl_merge_rate as 0.0. The old default is restored in finally so later tests keep
        // it.
        Locale.setDefault(Locale.GERMANY);
        try {
            JSONObject full = new JSONObject(ReportInfo.getInstance().getInfo(false));
            assertEquals(0.0, full.getDouble("dl_merge_rate"), 0);
            assertTrue(full.has("dl_task_cost"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    /**
     * Copies the keys into a TreeMap so they reach the new JSONObject in sorted order. Nested
     * objects are sorted recursively and re-parsed from their string, while arrays and numbers are
     * kept as they are. For example, a map with update before gph prints gph first.
     */
    private static String sorted(JSONObject object) throws Exception {
        TreeMap<String, Object> map = new TreeMap<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? new JSONObject(sorted((JSONObject) value)) : value);
        }
        return new JSONObject(map).toString();
    }
}
