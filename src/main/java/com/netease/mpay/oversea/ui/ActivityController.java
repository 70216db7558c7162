/*
 * Base controller that an activity hands its lifecycle, input, permission and result callbacks to.
 * Every hook here is an empty default, so subclasses override only the ones they need. On
 * construction it builds a LoginResultHandler for the activity and creates an EventHub, then
 * registers itself as that hub's receiver and keeps the returned Receiver.
 */
package com.netease.mpay.oversea.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.netease.mpay.oversea.event.Event;
import com.netease.mpay.oversea.event.EventHub;
import com.netease.mpay.oversea.event.Invoker;
import com.netease.mpay.oversea.event.Listener2;
import com.netease.mpay.oversea.event.Receiver;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class ActivityController implements Listener2<Invoker> {

    protected PageManager uiState;
    protected final Activity activity;
    protected LoginResultHandler loadingHelper;
    protected EventHub serverClient;
    protected Receiver serverRequest;

    public ActivityController(Activity activity) {
        this.activity = activity;
        this.loadingHelper = new LoginResultHandler(activity);
        this.serverClient = EventHub.createEventHub(activity);
        // Passing this means events the hub delivers to this receiver arrive at onEvent below.
        serverRequest = serverClient.registerReceiver(this);
    }

    public void close() {
        // Closing only delegates to the handler's finish; none of the other fields are touched.
        loadingHelper.finish();
    }

    @Override
    public boolean onEvent(Invoker sender, Event event) {
        Logger.log("onReceive[server]：" + event.getType());
        // The default only logs the event type and returns false for every event; subclasses
        // override it to act on events.
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void onCreate(Bundle state) {}

    public void onKeyEvent(KeyEvent event) {}

    public void onTouchEvent(MotionEvent event) {}

    public void onWindowFocus(boolean hasFocus) {}

    public void onRestoreState(Bundle state) {}

    public void onSaveState(Bundle state) {}

    /**
     * Returns false unless a subclass overrides it to handle the back press itself.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onDestroy() {}

    public void onRestart() {}
}
