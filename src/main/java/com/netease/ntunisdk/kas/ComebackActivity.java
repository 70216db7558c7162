/*
 * Started from the keep-alive notification, this activity brings the app's launch activity forward
 * only when it is the root of its own task, then always finishes itself.
 */
package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 点击保活通知后回到游戏：把应用的启动界面带回前台，然后结束自己
 */
public class ComebackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null && isTaskRoot()) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
    }
}
