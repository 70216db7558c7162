package com.netease.ntunisdk.linegamegrowthysdk_libproject;

public final class R {

}
