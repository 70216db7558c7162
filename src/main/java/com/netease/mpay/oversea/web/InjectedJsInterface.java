/*
 * Callbacks from the web layer to the host: JsBridgeChromeClient calls onProgress and closeWindow
 * itself and hands the same instance to the bridge API it builds.
 */
package com.netease.mpay.oversea.web;

public interface InjectedJsInterface {
    void saveMigrateCode(String code);

    void toast(String message);

    void onProgress(int progress);

    void alert(String nmo);

    void onReady();

    void closeWindow();

    void onError(int error_code, String desc);

    void onVerify(String data);

    void onPNLogin(String data);

    void onUserLogin(String data);

    void screenShot();

    void saveToClipboard(String data);

    void getSDKToken();
}
