package com.netease.ntunisdk.catchscreen;

/**
 * Texts of the catch_screenshot channel's answers: respCode says whether the methodId was served,
 * errorCode what went wrong while serving it.
 */
public class RespUtil {

    /** respCode: 0 served, 1 methodId not supported */
    public static String parseCode(int code) {
        switch (code) {
        case 0:
            return "success";
        case 1:
            return "methodId not supported";
        default:
            return "unknown respCode " + code;
        }
    }

    /** errorCode: 1 the new image could not be read, 2 no permission kit to ask with, 3 not registered */
    public static String parseErrorCode(int code) {
        switch (code) {
        case 1:
            return "failed to read the screenshot";
        case 2:
            return "permission kit (SdkPermissionKit) not packed";
        case 3:
            return "registerSystemScreenshot not called yet";
        default:
            return "unknown errorCode " + code;
        }
    }
}
