package com.netease.ntunisdk.external.protocol;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * 发布地区
 */


@Retention(RetentionPolicy.SOURCE)
public @interface PublishArea {
    /** 不区分版本 */
    int PUBLISH_NONE = -1;
    /** 大陆 */
    int PUBLISH_MAIN_LAND = 0;
    /** 海外 */
    int PUBLISH_OVERSEA = 1;
    /** 海外测试环境 */
    int PUBLISH_OVERSEA_TEST = 99;

}
