/*
 * Holds a single shared key string, "folder".
 */
package com.netease.ntunisdk.piclib.constant;

public interface ConstFiled {
    String FOLDER = "folder";
}
