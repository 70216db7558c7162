/*
 * Exposes the device game mode from GameModeUtil under two ids. "registerGameMode" records whether
 * a mode is available and returns that as "result". "getGameMode" adds the mode and text, or 0 and
 * "UNSUPPORTED" when none is available. If registration succeeded, each onResume pushes the
 * current mode with methodId "getGameMode".
 */
package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.gamemode.GameModeUtil;

import org.json.JSONObject;

public class GameMode implements ExtendFuncManager.ExtendFuncInterface {

    /**
     * Set only by registerGameMode; it stays false if no mode was found, which keeps onResume
     * quiet.
     */
    private boolean enable = false;
    private static final String[] METHODIS = new String[]{"registerGameMode", "getGameMode"}; // 注册游戏模式//获取游戏模式

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        // The mode is queried before the id is checked, so an unknown id still sends the request
        // back unchanged.
        GameModeUtil.Unit unitInfo = GameModeUtil.getGameMode(context);
        try {
            if (METHODIS[0].equalsIgnoreCase(s)) {
                enable = unitInfo != null;
                jsonObject.putOpt("result", enable);
            } else if (METHODIS[1].equalsIgnoreCase(s)) {
                if (null != unitInfo) {
                    jsonObject.putOpt("mode", unitInfo.mode);
                    jsonObject.putOpt("text", unitInfo.text);
                } else {
                    jsonObject.putOpt("mode", 0);
                    jsonObject.putOpt("text", "UNSUPPORTED");
                }
            }

            // Replies by sending the caller's JSON back with the fields added; exceptions are
            // swallowed with no reply.
            sdkBase.extendFuncCall(jsonObject.toString());
        } catch (Exception ignore) {
        }
    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {
    }

    @Override
    public void onResume(SdkBase sdkBase, Context context) {
        if (enable) {
            try {
                GameModeUtil.Unit resultMode = GameModeUtil.getGameMode(context);
                // No callback is sent if the mode has become unavailable.
                if (null != resultMode) {
                    JSONObject resultObj = new JSONObject();
                    resultObj.putOpt("methodId", METHODIS[1]);
                    resultObj.putOpt("mode", resultMode.mode);
                    resultObj.putOpt("text", resultMode.text);

                    sdkBase.extendFuncCall(resultObj.toString());
                }
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sb, Context context) {
    }
}
