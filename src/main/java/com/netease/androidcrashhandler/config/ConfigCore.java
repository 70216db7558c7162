/*
 * Lazily created singleton holding two feature switches, both true from construction; getInstance
 * builds it once under the class lock.
 */
package com.netease.androidcrashhandler.config;

/**
 * CrashHunter 的功能开关
 */
public class ConfigCore {
    private static ConfigCore sConfigCore;
    // 记录主线程处理过的 message
    private boolean mMessageEnabled = true;
    // watchDog 检测 anr
    private boolean mWacthDogEnabled = true;

    private ConfigCore() {
    }

    public static synchronized ConfigCore getInstance() {
        if (sConfigCore == null) {
            sConfigCore = new ConfigCore();
        }
        return sConfigCore;
    }

    public boolean ismMessageEnabled() {
        return mMessageEnabled;
    }

    public boolean isWacthDogEnabled() {
        return mWacthDogEnabled;
    }
}
