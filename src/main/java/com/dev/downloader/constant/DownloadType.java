/*
 * Names each download category and pairs it with a lowercase tag, for example Gdl with "gdl".
 */
package com.dev.downloader.constant;

public enum DownloadType {
    Other("other"),
    Update("update"),
    List("list"),
    Gdl("gdl"),
    Gph("gph"),
    Gsf("gsf"),
    Patch("patch"),
    ;

    public String value;

    DownloadType(String value) {
        this.value = value;
    }
}
