// Stands in for Login with Amazon's RequestContext (not served): the activity's registered authorize listeners.
package com.amazon.identity.auth.device.api.workflow;

import android.app.Activity;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {
    private final List<AuthorizeListener> listeners = new ArrayList<AuthorizeListener>();

    private RequestContext() {
    }

    /**
     * This stub ignores the activity; the library's context is bound to it.
     */
    public static RequestContext create(Activity activity) {
        return new RequestContext();
    }

    public synchronized void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    public synchronized List<AuthorizeListener> getListeners() {
        return new ArrayList<AuthorizeListener>(listeners);
    }

    /** answers are delivered when they come, so nothing waits for the activity */
    public void onResume() {
    }
}
