/*
 * Builds the security-mail list entries and their page descriptors and defines which step follows
 * which. Each entry pairs a numeric id with a descriptor made by newDescriptor, which fixes the
 * remaining PageInfo arguments. nextStep walks the chains 101→102→103 (set), 111→112→113→114→115
 * (modify), 121→122→123 (retrieve), 131→132→133 (unbind), 141→143→145 and 142→144, returning null
 * after the last step. The steps that build a result page (102, 114, 132, 143) also mark the
 * session initialized. isValidStep accepts exactly the ids that appear in those chains.
 */
package com.netease.mpay.oversea.emailpassword;

import android.content.Context;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageInfo;
import com.netease.mpay.oversea.ui.page.PageItem;

public class SecurityMailItems {
    /**
     * Set entry: id and descriptor mode are both 101, with the "security_email" tag and key
     * "setting".
     */
    static PageItem createSettingItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildSettingDescriptor(context, "security_email", 101, PluginHelper.getStringById(context, R.string.netease_mpay_oversea__safe_mail_setting));
        PageItem item = new PageItem(101, info, loginData);
        item.listener = callback;
        return item;
    }

    /**
     * Modify entry, id 111, starting the longest chain: code check, new address, second code
     * check, result.
     */
    static PageItem createModifyItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildModifyDescriptor(context);
        PageItem item = new PageItem(111, info, loginData);
        item.listener = callback;
        return item;
    }

    /**
     * Same descriptor as the set entry but with id 141 and a null tag.
     */
    public static PageItem createSafeMailItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildSettingDescriptor(context, null, 141, PluginHelper.getStringById(context, R.string.netease_mpay_oversea__safe_mail_setting));
        PageItem item = new PageItem(141, info, loginData);
        item.listener = callback;
        return item;
    }

    /**
     * Id 142 with a null tag; its chain has one step after it, 144, which has no successor.
     */
    public static PageItem createInheritVerifyItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildSettingDescriptor(context, null, 142, PluginHelper.getStringById(context, R.string.netease_mpay_oversea__inherit_verify));
        PageItem item = new PageItem(142, info, loginData);
        item.listener = callback;
        return item;
    }

    /**
     * Retrieve entry, id 121, with key "restore_account", which flowIdOf maps back to 121.
     */
    public static PageItem createRetrieveItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildRetrieveDescriptor(context);
        PageItem item = new PageItem(121, info, loginData);
        item.listener = callback;
        return item;
    }

    /**
     * Unbind entry, id 131; its descriptor is built with mode 121 while the item id is 131.
     */
    static PageItem createUnbindItem(Context context, TransmissionData.LoginData loginData, PageItem.ItemCallback callback) {
        PageInfo info = buildUnbindDescriptor(context);
        PageItem item = new PageItem(131, info, loginData);
        item.listener = callback;
        return item;
    }

    private static PageInfo buildRetrieveDescriptor(Context context) {
        return newDescriptor("restore_account", "security_email", PluginHelper.getStringById(context, R.string.netease_mpay_oversea__safe_mail_retrieving), 121);
    }

    /**
     * The context argument is not read; only tag, mode and text vary between setting-style
     * descriptors.
     */
    private static PageInfo buildSettingDescriptor(Context context, String tag, int mode, String text) {
        return newDescriptor("setting", tag, text, mode);
    }

    private static PageInfo buildUnbindDescriptor(Context context) {
        String unbindText = PluginHelper.getStringById(context, R.string.netease_mpay_oversea__safe_mail_unbind);
        return newDescriptor("unbind", "security_email", unbindText, 121);
    }

    private static PageInfo buildModifyDescriptor(Context context) {
        return newDescriptor("modify", "security_email", PluginHelper.getStringById(context, R.string.netease_mpay_oversea__safe_mail_edit), 111);
    }

    /**
     * The fixed arguments (1, 2, five empty strings, true) are the same for every descriptor built
     * here.
     */
    private static PageInfo newDescriptor(String key, String sessionNodeTag, String text, int mode) {
        return new PageInfo(key, sessionNodeTag, mode, text, 1, 2, "", "", "", "", "", true);
    }

    // Returns the page following the given step, or null when the step has no successor
    static PageItem nextStep(final PageItem item, final TransmissionData.LoginData loginData) {
        // Most steps copy the incoming key and text and use mode 0. Example: a 121 retrieve item
        // yields 122 with the same key, and 122 then yields 123 with a fixed "security_email" tag
        // and mode 123.
        switch (item.mode) {
            case 101: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, 0);
                return new PageItem(102, descriptor, loginData);
            }
            case 102: {
                // Marks the session initialized as soon as the result page is built, before that
                // page is shown.
                SdkContext.getSessionState().setInitialized(true);
                PageInfo descriptor = newDescriptor("security_result", item.key, item.text, 0);
                return new PageItem(103, descriptor, loginData);
            }
            case 121: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, 0);
                return new PageItem(122, descriptor, loginData);
            }
            case 122: {
                PageInfo descriptor = newDescriptor("restore_set_pwd", "security_email", item.text, 123);
                return new PageItem(123, descriptor, loginData);
            }
            case 131: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, 0);
                return new PageItem(132, descriptor, loginData);
            }
            case 132: {
                SdkContext.getSessionState().setInitialized(true);
                PageInfo descriptor = newDescriptor("security_result", item.key, item.text, 0);
                return new PageItem(133, descriptor, loginData);
            }
            case 111: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, 0);
                return new PageItem(112, descriptor, loginData);
            }
            case 112: {
                PageInfo descriptor = newDescriptor("security_input_mail", item.key, item.text, 0);
                return new PageItem(113, descriptor, loginData);
            }
            case 113: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, 0);
                return new PageItem(114, descriptor, loginData);
            }
            case 114: {
                SdkContext.getSessionState().setInitialized(true);
                PageInfo descriptor = newDescriptor("security_result", item.key, item.text, 0);
                return new PageItem(115, descriptor, loginData);
            }
            case 141: {
                // Unlike the other chains, 141 and 142 pass their own mode into the next
                // descriptor instead of 0.
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, item.mode);
                return new PageItem(143, descriptor, loginData);
            }
            case 142: {
                PageInfo descriptor = newDescriptor("security_input_code", item.key, item.text, item.mode);
                return new PageItem(144, descriptor, loginData);
            }
            case 143: {
                SdkContext.getSessionState().setInitialized(true);
                PageInfo descriptor = newDescriptor("security_result", item.key, item.text, 0);
                return new PageItem(145, descriptor, loginData);
            }
            // The final steps 103, 115, 123, 133, 144 and 145 and any unknown id end the flow with
            // null.
            default:
                return null;
        }
    }

    /**
     * Maps a descriptor key to a flow id: "security_email" gives 100, "restore_account" gives 121,
     * and any other key, including null, gives 0.
     */
    public static int flowIdOf(String descriptionKey) {
        if ("security_email".equals(descriptionKey)) {
            return 100;
        } else if ("restore_account".equals(descriptionKey)) {
            return 121;
        }
        return 0;
    }


    /**
     * Accepts exactly the ids that the entry factories and nextStep create, 101 through 145 in the
     * five chains; any other id returns false.
     */
    public static boolean isValidStep(int id) {
        switch (id) {
            case 101:
            case 102:
            case 103:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 121:
            case 122:
            case 123:
            case 131:
            case 132:
            case 133:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
                return true;
            default:
                return false;
        }
    }
}
