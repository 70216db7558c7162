/*
 * A FileProvider subclass with no added behaviour, so it can be registered as a content provider
 * of its own.
 */
package com.netease.ntunisdk.piclib;

import androidx.core.content.FileProvider;

public class OtherWayFileProvider extends FileProvider {
}
