/*
 * Builds a message label for a platform, optionally followed by a tag made from the stored device
 * id and an error code. The Builder collects a prefix used to look up the device record, a suffix
 * text and the tag value. build joins suffix and tag into the raw label and keeps the suffix alone
 * as the label, and report logs the raw label.
 */
package com.netease.mpay.oversea.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.login.model.KeyValueRecord;
import com.netease.mpay.oversea.storage.DeviceStore;
import com.netease.mpay.oversea.widget.LogUtil2;

public class PlatformLabel {
    public static class Builder {
        private String prefix;
        private String suffix;
        private String value;

        public Builder(String prefix) {
            this.prefix = prefix;
            this.suffix = "";
            this.value = "";
        }

        /**
         * The tag is dropped when no suffix is set, so setSuffixWithCode has no visible effect
         * without a suffix.
         */
        private String buildSuffix() {
            if (TextUtils.isEmpty(this.suffix)) {
                return "";
            } else {
                return this.suffix + this.value;
            }
        }

        public Builder setSuffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder setSuffixFromId(Activity activity, int id) {
            if (null != activity && !activity.isFinishing()) {
                this.suffix = PluginHelper.getStringById(activity, id);
            }
            return this;
        }

        /**
         * Does nothing for a null or finishing activity. For example, device id "ab" with code 7
         * gives "(#ab-7)", no device id gives "(#7)", and a device id with a null code gives
         * "(#ab)". With neither, value is left unchanged.
         */
        public Builder setSuffixWithCode(Activity activity, Integer errorCode) {
            if (null != activity && !activity.isFinishing()) {
                KeyValueRecord device = TextUtils.isEmpty(this.prefix) ? null : DeviceStore.getInstance(activity, this.prefix).getDevice();
                String clientCode = null == device || TextUtils.isEmpty(device.deviceId) ? "" : device.deviceId;
                if (null == errorCode && TextUtils.isEmpty(clientCode)) {
                    return this;
                } else {
                    StringBuilder sb = new StringBuilder("(#");
                    if (!TextUtils.isEmpty(clientCode)) {
                        sb.append(clientCode);
                    }
                    if (null != errorCode) {
                        if (!TextUtils.isEmpty(clientCode)) {
                            sb.append("-");
                        }
                        sb.append(errorCode);
                    }
                    sb.append(")");
                    this.value = sb.toString();
                }
            }
            return this;
        }

        public PlatformLabel build() {
            // Example: suffix "Failed" with tag "(#7)" gives the raw label "Failed(#7)", while
            // getLabel returns "Failed".
            PlatformLabel label = new PlatformLabel(buildSuffix());
            label.label = this.suffix;
            return label;
        }
    }

    private String rawLabel;

    private String label;

    public String getLabel() {
        return label;
    }

    private PlatformLabel(String rawLabel) {
        this.rawLabel = rawLabel;
    }

    public String getRawLabel() {
        return this.rawLabel;
    }

    public void report() {
        LogUtil2.Logger.log("error label:" + this.rawLabel);
    }
}
