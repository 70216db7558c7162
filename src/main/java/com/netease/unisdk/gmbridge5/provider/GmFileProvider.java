package com.netease.unisdk.gmbridge5.provider;

import androidx.core.content.FileProvider;

/**
 * gmbridge 自己的 FileProvider（authority: 包名.gmbridge.fileprovider），
 * 与其它 SDK 的 FileProvider 分开声明，路径见 xml/uni_gm_file_paths
 */
public class GmFileProvider extends FileProvider {
}
