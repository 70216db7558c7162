/*
 * Holds one HTTP reply as three plain fields: the status code, header names mapped to their
 * values, and the body split into lines. The setters store the given references as they are, and
 * each getter returns null until its setter has run.
 */
package com.netease.ntunisdk.external.protocol.utils;

import java.util.List;
import java.util.Map;

/** an HTTP answer: status, header fields and the body's lines */
public class Response {

    private int status;
    private Map<String, List<String>> header;
    private List<String> content;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Map<String, List<String>> getHeader() {
        return header;
    }

    public void setHeader(Map<String, List<String>> header) {
        this.header = header;
    }

    public List<String> getContent() {
        return content;
    }

    public void setContent(List<String> content) {
        this.content = content;
    }
}
