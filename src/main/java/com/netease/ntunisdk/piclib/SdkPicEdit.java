/*
 * Bridges extendFunc calls for the pic_edit channel to the picture picker. An openAlbum or
 * openCamera request is stored in the request field and starts PicLibActivity for a result.
 * sdkOnActivityResult then turns the returned code and media list into a JSON reply sent through
 * extendFuncCall. A requestPermission message is handed to the listeners registered with
 * UniExtendFuncHandler instead. Only one request is kept, so a second open call before the first
 * result replaces the stored JSON. Most of the other SdkBase overrides do nothing or return fixed
 * values, and init reports 0 at once.
 */
package com.netease.ntunisdk.piclib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.utils.UniExtendFuncHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图库渠道 pic_edit：游戏的 openAlbum / openCamera 打开 PicLibActivity，结果回给游戏；
 * 权限组件以 requestChannel 回到本渠道的 requestPermission 结果转给 PicLibActivity
 */
public class SdkPicEdit extends SdkBase {
    private static final String TAG = "SdkPicEdit";
    private static final String CHANNEL = "pic_edit";
    /**
     * The mask keeps the request code between 0 and 65535; sdkOnActivityResult compares against it
     * to skip results for other callers.
     */
    private static final int REQ_CODE = Math.abs(-1520318553) & 0xFFFF;

    // 正在进行的游戏请求，结果回调时带回
    private String request;

    public SdkPicEdit(Context context) {
        super(context);
        // Set in the constructor so both properties are in place before any other call on this
        // channel.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void extendFunc(String json) {
        try {
            JSONObject jo = new JSONObject(json);
            // A missing channel field never matches, so such messages are ignored like those for
            // other channels.
            if (!CHANNEL.equals(jo.optString("channel"))) {
                return;
            }
            String methodId = jo.optString("methodId");
            if ("requestPermission".equals(methodId)) {
                // The parsed object is forwarded rather than the raw string, so listeners get the
                // fields directly.
                UniExtendFuncHandler.notifyAllListener(jo);
            } else if ("openAlbum".equals(methodId) || "openCamera".equals(methodId)) {
                // The raw JSON is kept so the reply can echo every field of the original request.
                request = json;
                Intent intent = new Intent(myCtx, PicLibActivity.class);
                // PicLibActivity receives the whole request and reads its options from it.
                intent.putExtra("json", json);
                ((Activity) myCtx).startActivityForResult(intent, REQ_CODE);
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and the caller gets no reply in that case.
            UniSdkUtils.e(TAG, "extendFunc -> e: " + e.getMessage());
        }
    }

    /**
     * 回给游戏：原请求加 code（1 成功，-1 权限被拒，0 未选择就关闭）和 result（所选文件）
     */
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code, or one arriving when no request is pending, is
        // dropped.
        if (requestCode != REQ_CODE || request == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject(request);
            // Cleared before the reply is built, so a repeated result for the same code is dropped
            // by the check above.
            request = null;
            JSONArray result = new JSONArray();
            ArrayList<MediaInfoEntity> list = null;
            // Only PicLibActivity's own result code with data carries a code extra; any other
            // result code, or missing data, reports 0 with an empty result.
            if (resultCode == PicLibActivity.RES_CODE && data != null) {
                // A missing code extra also defaults to 0.
                jo.put("code", data.getIntExtra("code", 0));
                list = data.getParcelableArrayListExtra("result");
            } else {
                jo.put("code", 0);
            }
            if (list != null) {
                for (MediaInfoEntity entity : list) {
                    JSONObject item = new JSONObject();
                    item.put("name", entity.name);
                    item.put("path", entity.absolutePath);
                    // String.valueOf turns a null uri into the text null instead of failing.
                    item.put("uri", String.valueOf(entity.uri));
                    item.put("mimeType", entity.mimeType);
                    item.put("type", entity.mediaTypeString);
                    item.put("width", entity.width);
                    item.put("height", entity.height);
                    item.put("duration", entity.duration);
                    item.put("size", entity.size);
                    result.put(item);
                }
            }
            // result is always present, as an empty array when nothing was chosen.
            jo.put("result", result);
            // The reply is the original request plus code and result, so the caller can match it
            // by its own fields.
            extendFuncCall(jo.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "sdkOnActivityResult -> e: " + e.getMessage());
        }
    }

    @Override
    public void init(OnFinishInitListener listener) {
        // There is nothing to set up, so success (0) is reported immediately.
        listener.finishInit(0);
    }

    @Override
    public void login() {
    }

    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }

    @Override
    public String getLoginUid() {
        return "";
    }

    @Override
    public String getLoginSession() {
        return "";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }
}
