package com.netease.ntunisdk.core.network;

public enum UrlMethod {
    GET,
    POST
}
