/*
 * Shared constants for the picture library. They cover request keys and method names, default
 * counts and quality, the default output folder names, and the accepted image and video file
 * extensions. They also include permission-tip keys, a ViewModel factory and the media type enum.
 * Members of an interface are implicitly public static final, so these values are fixed at class
 * load.
 */
package com.netease.ntunisdk.piclib.constant;

import androidx.lifecycle.ViewModelProvider;

import java.util.Arrays;
import java.util.List;

public interface ConstLegacy {
    /**
     * 横向显示个数
     */
    int count = 4;
    /**
     * 图片类型
     */
    String TYPE_IMAGE = "image";
    /**
     * 视频类型
     */
    String TYPE_VIDEO = "video";
    /**
     * 最近
     */
    String RECENT_PROJECT = "最近项目";
    /**
     * 图片最大张数
     */
    String MAX_COUNT = "max_count";
    /**
     * openAlbum  打开相册
     */
    String METHOD_OPEN_ALBUM = "openAlbum";
    /**
     * openCamera  打开相机
     */
    String METHOD_OPEN_CAMERA = "openCamera";
    /**
     * saveAlbum    保存到相册
     */
    String METHOD_SAVE_ALBUM = "saveAlbum";
    /**
     * 方法ID
     */
    String METHOD_ID = "method_id";
    /**
     * 指定操作的资源类型 video
     */
    String MEDIA_TYPE = "media_type";
    /**
     * 是否显示动图入口
     */
    String SUPPORT_GIF = "support_gif";
    /**
     * 是否显示拍照入口
     */
    String SUPPORT_CAMERA = "support_camera";
    //结果KEY
    String RESULT = "result";
    //默认图片最大张数
    int DEFAULT_MAX_COUNT = 9;

    //保存图片路径
    String OUTPUT_IMAGE_DIR = "NtUniImage";
    //保存视频路径
    String OUTPUT_VIDEO_DIR = "NtUniVideo";

    /**
     * Key for the quality option; DEFAULT_QUALITY applies when it is absent.
     */
    String QUALITY = "quality";
    //默认质量3
    int DEFAULT_QUALITY = 3;

    /**
     * Both flags are read as off when absent or false.
     */
    String SELECT_TOGETHER = "selectTogether";//是否允许同时选图和视频 不传或者false 就不允许 true
    String SINGLE_SELECTED = "singleSelected"; //单选退出当前页 不传或者false 就不允许 true
    /**
     * Extensions are lowercase and carry no dot; the Arrays.asList lists are fixed-size, so add or
     * remove throws.
     */
    List<String> SUPPORT_IMAGE = Arrays.asList("jpg", "jpeg", "jpe", "gif", "png", "webp", "bmp", "heif", "heic");
    List<String> SUPPORT_VIDEO = Arrays.asList("3gp", "mp4", "webm", "mkv");

    /**
     * 创建viewModel的工厂
     */
    ViewModelProvider.Factory VMPFactory = new ViewModelProvider.NewInstanceFactory();

    /**
     * Each permission-tip constant's value is the same text as its own name.
     */
    String UNISDK_PIC_EDIT_RW_PERMISSION_TIPS = "UNISDK_PIC_EDIT_RW_PERMISSION_TIPS";//请求读写权限
    String UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_RW_PERMISSION_TIPS";//拒绝读写权限

    String UNISDK_PIC_EDIT_W_PERMISSION_TIPS = "UNISDK_PIC_EDIT_W_PERMISSION_TIPS";//请求写权限
    String UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_W_PERMISSION_TIPS";//拒绝写权限

    String UNISDK_PIC_EDIT_C_PERMISSION_TIPS = "UNISDK_PIC_EDIT_C_PERMISSION_TIPS";//请求相机权限
    String UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_C_PERMISSION_TIPS";//拒绝相机权限

    String UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS = "UNISDK_PIC_EDIT_RWC_PERMISSION_TIPS";//请求读写权限和拍照权限
    String UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS = "UNISDK_PIC_EDIT_REJECT_RWC_PERMISSION_TIPS";//拒绝读写权限和拍照权限


    //媒体文件类型
    enum MediaType {
        /**
         * Tells single-frame images apart from GIFs and videos; ShowLocalRecAdapter marks only GIF
         * and VIDEO.
         */
        SINGLE_FRAME_IMAGE,
        GIF,
        VIDEO
    }
}
