/*
 * API result that holds a single public string value set at construction.
 */
package com.netease.mpay.oversea.data;

public class LoginResult2 extends ApiResult {
    
    public String value;

    public LoginResult2(String value) {
        this.value = value;
    }
}
