package com.netease.cc.voice;

// filled by the native voice engine, which sets the fields by name
public class JNIRetObject {
    public int context;
    public String result;
    public int retVal;

    public JNIRetObject() {
        this.context = 0;
        this.result = "";
        this.retVal = -1;
    }
}
