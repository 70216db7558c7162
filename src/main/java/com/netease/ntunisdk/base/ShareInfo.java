/*
 * Mutable holder of one share request, with text fields that default to "" and shareChannel to 0,
 * plus static converters to and from JSON for its nine non-bitmap fields. The two bitmaps never go
 * into the JSON, so a round trip through obj2JsonStr and jsonStr2Obj drops them.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/** What the game shares: type is TYPE_LINK, TYPE_IMAGE, TYPE_VIDEO ...; shareChannel picks the channel (108 facebook ...). */
public class ShareInfo {
    private static final String TAG = "UniSDK ShareInfo";

    private String type = "";
    private String title = "";
    private String text = "";
    private String desc = "";
    private String link = "";
    private String image = "";
    private String videoUrl = "";
    private String toUser = "";
    private int shareChannel = 0;
    /**
     * The bitmaps live only on this object and are left out of both JSON converters.
     */
    private Bitmap shareBitmap;
    private Bitmap shareThumb;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getToUser() { return toUser; }
    public void setToUser(String toUser) { this.toUser = toUser; }
    public int getShareChannel() { return shareChannel; }
    public void setShareChannel(int shareChannel) { this.shareChannel = shareChannel; }
    public Bitmap getShareBitmap() { return shareBitmap; }
    public void setShareBitmap(Bitmap shareBitmap) { this.shareBitmap = shareBitmap; }
    public Bitmap getShareThumb() { return shareThumb; }
    public void setShareThumb(Bitmap shareThumb) { this.shareThumb = shareThumb; }

    public static String obj2JsonStr(ShareInfo s) {
        JSONObject json = new JSONObject();
        // A null ShareInfo gives the empty object "{}" instead of throwing.
        if (s == null) {
            return json.toString();
        }
        try {
            json.put("type", s.type);
            json.put("title", s.title);
            json.put("text", s.text);
            json.put("desc", s.desc);
            json.put("link", s.link);
            json.put("image", s.image);
            json.put("videoUrl", s.videoUrl);
            json.put("toUser", s.toUser);
            json.put("shareChannel", s.shareChannel);
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "obj2JsonStr: " + e.getMessage());
        }
        return json.toString();
    }

    public static ShareInfo jsonStr2Obj(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            ShareInfo s = new ShareInfo();
            // optString gives "" and optInt gives 0 for a missing key. So {"type":"x"} yields a
            // ShareInfo with only its type set and the rest at their defaults.
            s.type = json.optString("type");
            s.title = json.optString("title");
            s.text = json.optString("text");
            s.desc = json.optString("desc");
            s.link = json.optString("link");
            s.image = json.optString("image");
            s.videoUrl = json.optString("videoUrl");
            s.toUser = json.optString("toUser");
            s.shareChannel = json.optInt("shareChannel");
            return s;
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "jsonStr2Obj: " + e.getMessage());
            // Text that does not parse as a JSON object gives null, so callers must check the
            // result before use.
            return null;
        }
    }
}
