/*
 * Source-retained annotation naming five int protocol states, 0 to 4, for marking int values; it
 * leaves nothing in compiled classes.
 */
package com.netease.ntunisdk.external.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * 协议状态
 */


@SuppressWarnings("unused")
@Retention(RetentionPolicy.SOURCE)
public @interface ProtocolStatus {
    int NO_ACCEPT = 0;
    int HAS_ACCEPT = 1;
    int HAS_CHECK_UPDATE = 2;
    int NEED_ACCEPT_UPDATE = 3;
    int NEW_PROTOCOL = 4;

}
