/*
 * Base for adapter items that gives each one a string tag; MediaBucketEntity extends it.
 */
package com.netease.ntunisdk.piclib.dataholder;

// 选择用载体
public class SelFreAdapterEntity {
    public String tag;
}
