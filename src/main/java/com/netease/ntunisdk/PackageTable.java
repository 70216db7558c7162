package com.netease.ntunisdk;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The apps ngshare_compat shares to, by UniSDK share channel: their package names (first one is the one
 * the store offers when none is installed), the activity to start (null: the app's own share target, picked
 * through the chooser), whether a video goes in as a media-store uri, and whether the back-to-game button
 * floats over the app. Channel 99 is the plain system chooser and has no row.
 */
class PackageTable {

    static final class Row {
        final String appName;
        final List<String> packages;
        final String className;
        final boolean insertUri;
        final boolean showFloating;

        Row(String appName, List<String> packages, String className, boolean insertUri, boolean showFloating) {
            this.appName = appName;
            this.packages = packages;
            this.className = className;
            this.insertUri = insertUri;
            this.showFloating = showFloating;
        }
    }

    static final SparseArray<Row> TABLE = new SparseArray<>();

    static {
        TABLE.put(108, new Row("Facebook", Collections.singletonList("com.facebook.katana"),
                "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias", true, true));
        TABLE.put(110, new Row("KakaoTalk", Collections.singletonList("com.kakao.talk"), null, false, true));
        TABLE.put(111, new Row("Twitter", Arrays.asList("com.twitter.android", "com.twitter.android.beta"), null, false, true));
        TABLE.put(114, new Row("LINE", Arrays.asList("jp.naver.line.android", "com.linecorp.linelite"), null, false, true));
        TABLE.put(115, new Row("Messenger", Arrays.asList("com.facebook.orca", "com.facebook.mlite"), null, true, true));
    }

    static boolean shouldInsertUri(int shareChannel) {
        Row row = TABLE.get(shareChannel);
        return null != row && row.insertUri;
    }

    static boolean shouldShowFloating(int shareChannel) {
        Row row = TABLE.get(shareChannel);
        return null != row && row.showFloating;
    }

    static List<String> getPackageSet(int shareChannel) {
        Row row = TABLE.get(shareChannel);
        return null == row ? null : row.packages;
    }

    static String getAppName(int shareChannel) {
        Row row = TABLE.get(shareChannel);
        return null == row ? null : row.appName;
    }

    static String getClassName(int shareChannel) {
        Row row = TABLE.get(shareChannel);
        return null == row ? null : row.className;
    }
}
