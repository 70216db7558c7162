/*
 * Filled by FetchUrl: status code, whole body bytes, first value per header.
 */
package com.netease.ntunisdk.core.network;

import java.util.HashMap;

public class UrlResponse {
    public int code;
    public byte[] content;
    public HashMap<String, String> headers;
}
