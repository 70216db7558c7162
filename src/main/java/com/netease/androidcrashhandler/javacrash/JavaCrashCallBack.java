package com.netease.androidcrashhandler.javacrash;

/**
 * java 崩溃时的回调，由 AnrProxy 保管
 */
public interface JavaCrashCallBack {
}
