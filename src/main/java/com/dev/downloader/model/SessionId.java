/*
 * Random session id: a UUID with its four dashes removed, leaving 32 hex characters, fixed for the
 * object's lifetime.
 */
package com.dev.downloader.model;

import java.util.UUID;

/**
 * 一次下载任务（job）的会话id
 */
public class SessionId {

    private final String value;

    private SessionId(String value) {
        this.value = value;
    }

    public static SessionId newInstance() {
        return new SessionId(UUID.randomUUID().toString().replace("-", ""));
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
