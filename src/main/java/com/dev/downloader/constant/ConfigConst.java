/*
 * Supplies the built-in download configuration as JSON text, choosing between two fixed templates
 * by region code. The two templates have the same FileSplit threshold, Mirror lists, Removable
 * slow-CDN settings and MultiRange flag. They differ only in the Resolve address lists and the
 * Report url.
 */
package com.dev.downloader.constant;

public class ConfigConst {

    /**
     * Template used when regionCode is zero or negative; its Resolve section lists four update
     * addresses and one httpdns address.
     */
    private static final String DOMESTIC =
            "{\n" +
            "    \"FileSplit\": {\n" +
            "        \"threshold\": 104857600\n" +
            "    },\n" +
            "    \"Mirror\": {\n" +
            "        \"gph\": [],\n" +
            "        \"gdl\": [],\n" +
            "        \"update\": [],\n" +
            "        \"gsf\": []\n" +
            "    },\n" +
            "    \"Removable\": {\n" +
            "        \"enable\": false,\n" +
            "        \"SlowCDNPercent\": 0.05,\n" +
            "        \"SlowCDNSpeed\": 307200,\n" +
            "        \"SlowCDNTime\": 15000\n" +
            "    },\n" +
            "    \"Resolve\": {\n" +
            "        \"update\": [\n" +
            "            \"203.0.113.1\",\n" +
            "            \"203.0.113.2\",\n" +
            "            \"203.0.113.3\",\n" +
            "            \"203.0.113.4\"\n" +
            "        ],\n" +
            "        \"httpdns\": [\n" +
            "            \"203.0.113.5\"\n" +
            "        ]\n" +
            "    },\n" +
            "    \"Report\": {\n" +
            "        \"enable\": true,\n" +
            "        \"url\": \"https://report.domestic.example/default\"\n" +
            "    },\n" +
            "    \"MultiRange\": {\n" +
            "        \"enable\": false\n" +
            "    }\n" +
            "}\n";

    /**
     * Template used when regionCode is positive; its Resolve section lists two update addresses
     * and two httpdns addresses.
     */
    private static final String OVERSEA =
                    "{\n" +
                    "    \"FileSplit\": {\n" +
                    "        \"threshold\": 104857600\n" +
                    "    },\n" +
                    "    \"Mirror\": {\n" +
                    "        \"gph\": [],\n" +
                    "        \"gdl\": [],\n" +
                    "        \"update\": [],\n" +
                    "        \"gsf\": []\n" +
                    "    },\n" +
                    "    \"Removable\": {\n" +
                    "        \"enable\": false,\n" +
                    "        \"SlowCDNPercent\": 0.05,\n" +
                    "        \"SlowCDNSpeed\": 307200,\n" +
                    "        \"SlowCDNTime\": 15000\n" +
                    "    },\n" +
                    "    \"Resolve\": {\n" +
                    "        \"update\": [\n" +
                    "            \"203.0.113.6\",\n" +
                    "            \"203.0.113.7\"\n" +
                    "        ],\n" +
                    "        \"httpdns\": [\n" +
                    "            \"203.0.113.8\",\n" +
                    "            \"203.0.113.9\"\n" +
                    "        ]\n" +
                    "    },\n" +
                    "    \"Report\": {\n" +
                    "        \"enable\": true,\n" +
                    "        \"url\": \"https://report.oversea.example/default\"\n" +
                    "    },\n" +
                    "    \"MultiRange\": {\n" +
                    "        \"enable\": false\n" +
                    "    }\n" +
                    "}\n";

    /**
     * Returns the chosen template with every "{PROJECTID}" token replaced by projectid; for
     * example regionCode 0 or -3 yields the domestic text and regionCode 1 the oversea one. A null
     * projectid makes String.replace throw a NullPointerException.
     */
    public static String getConfig(final String projectid, final int regionCode) {
        return  regionCode <= 0 ? DOMESTIC.replace("{PROJECTID}", projectid) : OVERSEA.replace("{PROJECTID}", projectid);
    }
}
