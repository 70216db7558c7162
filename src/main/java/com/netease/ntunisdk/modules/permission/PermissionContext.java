/*
 * Lets an implementing type supply the Android Context that callers need.
 */
package com.netease.ntunisdk.modules.permission;

import android.content.Context;

public interface PermissionContext {
    Context getContext();
}
