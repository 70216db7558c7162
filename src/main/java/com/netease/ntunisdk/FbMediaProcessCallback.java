package com.netease.ntunisdk;

import com.netease.ntunisdk.base.ShareInfo;

/** Told when the media of a share is ready (downloaded or saved to a local file, set as the ShareInfo's image). */
interface FbMediaProcessCallback {
    void done(boolean succeed, ShareInfo shareInfo);
}
