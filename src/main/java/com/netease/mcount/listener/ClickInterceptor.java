package com.netease.mcount.listener;

import android.view.View;
import android.widget.AdapterView;

/**
 * ClickInterceptor used to intercept view click event.
 */

public interface ClickInterceptor {

    /**
     * to intercept view item click event
     * @param wrapper ItemClickWrapper
     * @param adapterView parent AdapterView
     * @param view click item view
     * @param positition view position
     * @return true if handled false else
     */
    boolean interceptItemClick(ItemClickWrapper wrapper, AdapterView<?> adapterView, View view, int positition);

    /**
     * to intercept click event
     * @param wrapper ViewClickWrapper
     * @param view click view
     * @return true if handled false else
     */
    boolean interceptViewClick(ViewClickWrapper wrapper, View view);

    /**
     * Replaces a view's click listener. If the interceptor returns true, the original listener is
     * not called; with no interceptor every click passes through.
     */
    class ViewClickWrapper implements View.OnClickListener{

        View.OnClickListener originalListener;
        ClickInterceptor interceptor;

        public ViewClickWrapper(View.OnClickListener l, ClickInterceptor t){
            originalListener = l;
            interceptor = t;
        }

        @Override
        public void onClick(View v) {
            // The original listener may be null (wrapped EditText). Then the click only reaches
            // the interceptor.
            if (interceptor == null || !interceptor.interceptViewClick(this, v)){
                if(originalListener != null){
                    originalListener.onClick(v);
                }
            }
        }
    }

    /**
     * Same rule for AdapterView item clicks: a true return from interceptItemClick suppresses the
     * original callback.
     */
    class ItemClickWrapper implements AdapterView.OnItemClickListener{

        AdapterView.OnItemClickListener originalListener;
        ClickInterceptor interceptor;

        public ItemClickWrapper(AdapterView.OnItemClickListener l, ClickInterceptor t){
            originalListener = l;
            interceptor = t;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(interceptor == null || !interceptor.interceptItemClick(this, parent, view, position)){
                if(originalListener != null){
                    originalListener.onItemClick(parent, view, position, id);
                }
            }
        }
    }
}
