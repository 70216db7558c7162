/*
 * Default release and debug endpoints that ConfigManager starts from.
 */
package com.netease.mcount;

class ServerUrls {

    static final String releaseUrl = "https://analytics.example";
    static final String debugUrl = "https://analytics.example";

}
