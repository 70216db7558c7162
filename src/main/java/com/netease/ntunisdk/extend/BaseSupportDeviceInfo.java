/*
 * Answers a device-info request by sending the caller's JSON back through sdkBase.extendFuncCall.
 * When the comma-separated "category" field lists "screen", it first adds a "screen" block. That
 * block holds the real display size in pixels and divided by density, the density itself, and
 * safe-area insets built from the cutout height that CutoutUtil reports. The inset goes on the
 * left in landscape and on top otherwise. The only method id it registers with ExtendFuncManager
 * is "BaseSupportDeviceInfo", and the other interface callbacks do nothing.
 */
package com.netease.ntunisdk.extend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.util.cutout.CutoutUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class BaseSupportDeviceInfo implements ExtendFuncManager.ExtendFuncInterface {

    private final static String TAG = "BaseSupportDeviceInfo";

    /**
     * This is the only id under which ExtendFuncManager routes calls here; extendFunc itself does
     * not check the id it receives.
     */
    private static final String[] METHODIS = new String[]{"BaseSupportDeviceInfo"};
    @Override
    public void onResume(SdkBase sdkBase, Context context) {
    }

    @Override
    public void onActivityResult(int i, int i1, Intent intent, SdkBase sdkBase, Context context) {

    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context, Object... objects) {

    }

    @Override
    public void extendFunc(String s, JSONObject jsonObject, SdkBase sdkBase, Context context) {
        try {
            UniSdkUtils.i(TAG,"BaseSupportDeviceInfo");

            // optString yields an empty string when "category" is absent, so the split gives one
            // empty item and the screen block is skipped, but the request is still sent back.
            String deviceinfo = jsonObject.optString("category");
            List<String> items = Arrays.asList(deviceinfo.split(","));
            if (items.contains("screen")){
                // Screen data needs an Activity; any other Context throws ClassCastException here,
                // which the catch below prints, and then no callback is sent.
                Activity activity = (Activity) context;
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                int heigth = metrics.heightPixels;
                int width = metrics.widthPixels;
                UniSdkUtils.i(TAG,"heigth:"+heigth);
                UniSdkUtils.i(TAG,"width:"+width);

                DisplayMetrics dm = new DisplayMetrics();
                // getRealMetrics fills in the full display size, unlike the resource metrics
                // logged above. It needs API 17 or later; below that, dm keeps the values of a
                // freshly constructed DisplayMetrics.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    display.getRealMetrics(dm);
                }
                int widthPixels = dm.widthPixels;
                int heightPixels = dm.heightPixels;
                float density = dm.density;
                UniSdkUtils.i(TAG,"heigth2:"+heightPixels);
                UniSdkUtils.i(TAG,"width2:"+widthPixels);
                UniSdkUtils.i(TAG,"density:"+density);

                boolean hasCutout = CutoutUtil.hasCutout(activity);
                int[] cutoutWidthHeight = CutoutUtil.getCutoutWidthHeight(activity);
                UniSdkUtils.i(TAG,"hasCutout:"+hasCutout);
                UniSdkUtils.i(TAG,"wh:"+cutoutWidthHeight[0]+","+cutoutWidthHeight[1]);

                JSONObject screen = new JSONObject();
                JSONObject screen_size = new JSONObject();
                // The density-independent size is pixels divided by density: for example, 1080 x
                // 2400 px at density 2.75 gives about 392.7 x 872.7.
                screen_size.putOpt("width",widthPixels/density);
                screen_size.putOpt("height",heightPixels/density);

                screen.putOpt("screen_size",screen_size);

                JSONObject screen_resoultion = new JSONObject();
                screen_resoultion.putOpt("width",widthPixels);
                screen_resoultion.putOpt("height",heightPixels);

                screen.putOpt("screen_resoultion",screen_resoultion);

                JSONObject safe_area_inset_px = new JSONObject();
                JSONObject safe_area_inset_pt = new JSONObject();
                Configuration mConfiguration = activity.getResources().getConfiguration(); //获取设置的配置信息
                int ori = mConfiguration.orientation; //获取屏幕方向
                // Only the cutout's second value, its height, is used. In landscape it becomes the
                // left inset, otherwise the top inset. The pt form divides by density, so 80 px at
                // 2.75 is about 29.1.
                if (ori == Configuration.ORIENTATION_LANDSCAPE) { //横屏
                    UniSdkUtils.d(TAG, "configuration : 横屏");
                    safe_area_inset_px.putOpt("bottom",0);
                    safe_area_inset_px.putOpt("left",cutoutWidthHeight[1]);
                    safe_area_inset_px.putOpt("right",0);
                    safe_area_inset_px.putOpt("top",0);

                    safe_area_inset_pt.putOpt("bottom",0);
                    safe_area_inset_pt.putOpt("left",cutoutWidthHeight[1]/density);
                    safe_area_inset_pt.putOpt("right",0);
                    safe_area_inset_pt.putOpt("top",0);
                } else { //竖屏
                    UniSdkUtils.d(TAG, "configuration : 竖屏");
                    safe_area_inset_px.putOpt("bottom",0);
                    safe_area_inset_px.putOpt("left",0);
                    safe_area_inset_px.putOpt("right",0);
                    safe_area_inset_px.putOpt("top",cutoutWidthHeight[1]);

                    safe_area_inset_pt.putOpt("bottom",0);
                    safe_area_inset_pt.putOpt("left",0);
                    safe_area_inset_pt.putOpt("right",0);
                    safe_area_inset_pt.putOpt("top",cutoutWidthHeight[1]/density);
                }


                screen.putOpt("safe_area_inset_px",safe_area_inset_px);
                screen.putOpt("safe_area_inset_pt",safe_area_inset_pt);

                screen.putOpt("density",density);

                jsonObject.putOpt("screen",screen);
            }

            // Sends the original request object, with "screen" added when it was asked for. An
            // exception anywhere above is printed and skips this call.
            sdkBase.extendFuncCall(jsonObject.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String[] getMethodIds() {
        return METHODIS;
    }
}
