/*
 * Task id made of the session id, a dash and a process-wide counter starting at 1; e.g. session
 * abc and the third id give abc-3.
 */
package com.dev.downloader.model;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务id：会话id + 进程内序号，随请求头 X-Ntes-Orbit-ID 发送，也是汇报记录的键
 */
public class OrbitId {

    private static final AtomicInteger counter = new AtomicInteger(0);

    private final String value;

    private OrbitId(String value) {
        this.value = value;
    }

    public static OrbitId newInstance(SessionId sessionId) {
        return new OrbitId(sessionId.value() + "-" + counter.incrementAndGet());
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
