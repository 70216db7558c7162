/*
 * Declares a hook for focus changes and a wrapper listener that offers each change to the
 * interceptor first. The wrapper passes the change on to the wrapped listener only when the
 * interceptor is null or returns false.
 */
package com.netease.mcount.listener;

import android.view.View;

/**
 * FocusInterceptor used to intercept view focus event.
 */

public interface FocusInterceptor {

    boolean interceptFocusChange(FocusWrapper wrapper, View view, boolean hasFocus);

    class FocusWrapper implements View.OnFocusChangeListener{

        FocusInterceptor interceptor;
        View.OnFocusChangeListener originalListener;

        public FocusWrapper(View.OnFocusChangeListener l, FocusInterceptor t){
            interceptor = t;
            originalListener = l;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(interceptor == null || !interceptor.interceptFocusChange(this, v, hasFocus)){
                if(originalListener != null){
                    originalListener.onFocusChange(v, hasFocus);
                }
            }
        }
    }
}
