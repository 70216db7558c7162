package com.netease.pushclient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Trampoline activity that opens the app's own launcher screen and then closes itself.
 */
public class NgpushActvity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// 启动主Activity
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// Limiting the launcher intent to this package makes it resolve to this app's own
			// entry activity.
			launcherIntent.setPackage(getPackageName());
			PackageManager pkgManager = getPackageManager();
			pkgManager.queryIntentActivities(launcherIntent, 0);
			startActivity(launcherIntent);

		} catch (Throwable t) {
			// Any failure, such as no matching activity, is only logged.
			Log.e("NgpushActvity", "get Activity error", t);
		}
		// Runs whether or not the start succeeded, so this activity never stays on screen.
		finish();
	}

	private void jumpOtherChannelUrl(String targetActivity){
		try {
			Log.i("NgpushActvity", "NgpushActvity receiver jumpOtherChannelUrl targetActivity :"+targetActivity);
			Uri uri=Uri.parse(targetActivity);
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(intent);
		}catch (Throwable t){
			Log.e("NgpushActvity", "openUrl error.", t);
		}
	}

	/**
	 * A new intent delivered to an existing instance does nothing; the launcher starts only from
	 * onCreate.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}
}
