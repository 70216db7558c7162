/*
 * Integer result codes for the picture library: 0 is success, 1 is cancel, 2 through 9 are
 * distinct failure reasons, and 99 is an unknown error.
 */
package com.netease.ntunisdk.piclib;

public interface SdkCallbackCode {
    int SUCCESS = 0;
    int CANCEL = 1;
    int ROM_NOT_ENOUGH = 2;
    int FAILED_TO_LOAD = 3;
    int FAILED_TO_OUTPUT = 4;
    int RES_NOT_EXIST = 5;
    int FAILED_TO_SAVE_MEDIA_TO_ALBUM = 6;
    int NO_PERMISSION_READ_ALBUM = 7;
    int NO_PERMISSION_WRITE_ALBUM = 8;
    int NOT_ACQUIRE_PERMISSION = 9;
    int UNKNOWN_ERROR = 99;
}
