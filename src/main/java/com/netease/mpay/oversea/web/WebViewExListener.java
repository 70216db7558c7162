/*
 * Everything a host must implement to use WebViewEx.registered: the bridge callbacks it inherits,
 * plus the title, load start, finish, error and URL-override hooks that the view's clients forward
 * to it.
 */
package com.netease.mpay.oversea.web;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface WebViewExListener extends InjectedJsInterface {
    void onReceivedTitle(WebView view, String title);

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    boolean shouldOverrideUrlLoading(WebView view, String url);

    @Override
    void onVerify(String data);

    @Override
    void onPNLogin(String data);
}
