/*
 * Holds one country entry; the constructor takes code first, then name.
 */
package com.netease.mpay.oversea.loginpage;

public class CountryCode {
    public String name;
    public String code;

    public CountryCode(String code, String name) {
        this.name = name;
        this.code = code;
    }
}
