/*
 * Maps page names to PageItems, and mode numbers back to names, for four pages: input mail (1),
 * upload image (2), waiting result (3) and person info (300). Each create method uses the same
 * number for the PageItem and its PageInfo mode, so pageNameOf of an item's mode gives back the
 * name that built it.
 */
package com.netease.mpay.oversea.loginpage;

import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageInfo;
import com.netease.mpay.oversea.ui.page.PageItem;

public class LoginViewFactory {

    /**
     * Unknown names return null, including "lvu_query", the fallback name that pageNameOf
     * produces.
     */
    public static PageItem createLoginViewFor(String nav, String info, TransmissionData.LoginData loginData) {
        switch (nav) {
            case "lvu_upload_image":
                return createUploadImageView(info, loginData);
            case "lvu_input_mail":
                return createInputMailView(info, loginData);
            case "lvu_waiting_result":
                return createWaitingResultView(info, loginData);
            case "lvu_person_info":
                return createPersonInfoView(info, loginData);
        }
        return null;
    }

    public static PageItem createPersonInfoView(String info, TransmissionData.LoginData loginData) {
        return new PageItem(300, createPageInfo("lvu_person_info", info, "", 300), loginData);
    }

    public static PageItem createUploadImageView(String info, TransmissionData.LoginData loginData) {
        return new PageItem(2, createPageInfo("lvu_upload_image", info, "", 2), loginData);
    }

    public static PageItem createWaitingResultView(String info, TransmissionData.LoginData loginData) {
        return new PageItem(3, createPageInfo("lvu_waiting_result", info, "", 3), loginData);
    }

    public static PageItem createInputMailView(String info, TransmissionData.LoginData loginData) {
        return new PageItem(1, createPageInfo("lvu_input_mail", info, "", 1), loginData);
    }

    private static PageInfo createPageInfo(String nav, String info, String lastname, int mode) {
        // All pages share these fixed remaining PageInfo fields; callers here always pass an empty
        // lastname.
        return new PageInfo(nav, info, mode, lastname, 1, 2, "", "", "", "", "", true);
    }

    /**
     * For example, 3 gives "lvu_waiting_result", and passing that to createLoginViewFor yields a
     * mode-3 item again; any unmapped mode, such as 0, gives "lvu_query".
     */
    public static String pageNameOf(int mode) {
        switch (mode) {
            case 1:
                return "lvu_input_mail";
            case 3:
                return "lvu_waiting_result";
            case 2:
                return "lvu_upload_image";
            case 300:
                return "lvu_person_info";
        }
        return "lvu_query";
    }
}
