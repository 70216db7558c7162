/*
 * Walks a view tree and wraps listeners so their events reach the interceptor registered for an
 * appKey/libTag pair. It wraps click listeners of clickable views, focus listeners of EditText
 * leaves and item-click listeners of AdapterViews. registerTracker fills the trackers map.
 * hookView looks up the interceptor, resolves View's private listener holder through cached
 * reflection, then recurses through visible children. AdapterView and RecyclerView get a scroll or
 * attach listener once per key, recorded in a weak map, which re-hooks children as they appear.
 */
package com.netease.mcount.listener;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mcount.util.SdkUtils;
import com.netease.mcount.util.WidgetReflector;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ViewEventHooker {

    /**
     * Keyed by joinKey(appKey, libTag); registering the same pair again replaces its interceptor.
     */
    private Map<String, CombinedEventInterceptor> trackers;

    /**
     * Weak keys let a recorded view be collected once nothing else references it; each value holds
     * the tracker keys that already attached a listener to that view.
     */
    private final Map<View, Set<String>> hookedGroups = new WeakHashMap<View, Set<String>>();

    // Returns true only the first time a group is marked for the given tracker key
    private boolean markHooked(View view, String key) {
        synchronized (hookedGroups) {
            Set<String> keys = hookedGroups.get(view);
            if (keys == null) {
                keys = new HashSet<String>();
                hookedGroups.put(view, keys);
            }
            // Set.add returns false when the key is already present, so a second pass over the
            // same group and key adds no second listener.
            return keys.add(key);
        }
    }

    /**
     * Reflection handles filled in by initReflection; each stays null until its lookup succeeds.
     */
    private Method getListenerInfoMethod;
    private Field onClickListenerField;
    private Field onFocusChangeListenerField;

    private ViewEventHooker(){
        trackers = new ConcurrentHashMap<String, CombinedEventInterceptor>();
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, under the JVM's
     * class-initialization locking.
     */
    private static class SingletonHolder{
        private static final ViewEventHooker instance = new ViewEventHooker();
    }

    public static ViewEventHooker getInstance(){
        return SingletonHolder.instance;
    }

    private void hookFocusListener(View view, CombinedEventInterceptor interceptor) {
        try {
            Object listenerInfo = getListenerInfoMethod.invoke(view);
            View.OnFocusChangeListener originListener = listenerInfo == null ? null : (View.OnFocusChangeListener)onFocusChangeListenerField.get(listenerInfo);
            if(originListener == null) {
                // With no existing listener the public setter installs a wrapper with no original,
                // so only the interceptor sees the change.
                view.setOnFocusChangeListener(new FocusInterceptor.FocusWrapper(null, interceptor));
            } else if (!(originListener instanceof FocusInterceptor.FocusWrapper)) {
                // Writes the stored listener in place and keeps the original inside the wrapper;
                // an existing FocusWrapper is left as is, so repeated passes never nest wrappers.
                onFocusChangeListenerField.set(listenerInfo, new FocusInterceptor.FocusWrapper(originListener, interceptor));
            }
        } catch (Exception e) {
            SdkUtils.handleError(e);
        }
    }

    private void hookAdapterItemClick(AdapterView view, CombinedEventInterceptor interceptor) {
        AdapterView.OnItemClickListener originListener = view.getOnItemClickListener();
        // Only an item-click listener that is already set gets wrapped; an AdapterView without one
        // is left unchanged.
        if (originListener != null &&  !(originListener instanceof ClickInterceptor.ItemClickWrapper)) {
            view.setOnItemClickListener(new ClickInterceptor.ItemClickWrapper(originListener, interceptor));
        }
    }

    private void hookChildren(final String appKey, final String libTag, ViewGroup group) {
        int childrenCount = group.getChildCount();
        for(int i = 0;i < childrenCount;++i){
            View child = group.getChildAt(i);
            hookView(appKey, libTag, child);
        }
    }

    private void hookClickListener(View view, CombinedEventInterceptor interceptor) {
        if (view.isClickable()) {
            try {
                Object listenerInfo = getListenerInfoMethod.invoke(view);
                View.OnClickListener originListener = listenerInfo == null ? null : (View.OnClickListener) onClickListenerField.get(listenerInfo);
                if (originListener == null) {
                    // A clickable view with no click listener gets a wrapper only if it is an
                    // EditText; other such views are skipped.
                    if(view instanceof EditText) {
                        view.setOnClickListener(new ClickInterceptor.ViewClickWrapper(originListener, interceptor));
                    }
                } else if (!(originListener instanceof ClickInterceptor.ViewClickWrapper)) {
                    onClickListenerField.set(listenerInfo, new ClickInterceptor.ViewClickWrapper(originListener, interceptor));
                }
            } catch (Exception e) {
                SdkUtils.handleError(e);
            }
        }
    }

    // Resolves View's hidden listener holder and its listener fields via reflection
    private boolean initReflection() {
        // A lookup that failed is retried on later calls while its handle is still null; any
        // failure returns false, and hookView then stops for that call.
        if(getListenerInfoMethod == null) {
            try {
                Class viewClass = Class.forName("android.view.View");
                getListenerInfoMethod = viewClass.getDeclaredMethod("getListenerInfo");
                getListenerInfoMethod.setAccessible(true);
            } catch (Exception e) {
                SdkUtils.handleError(e);
                return false;
            }
        }

        // The two fields are checked one by one, so a field found earlier is not looked up again.
        if(onClickListenerField == null || onFocusChangeListenerField == null) {
            try {
                Class listenerClass = Class.forName("android.view.View$ListenerInfo");
                if(onClickListenerField == null) {
                    onClickListenerField = listenerClass.getDeclaredField("mOnClickListener");
                    onClickListenerField.setAccessible(true);
                }
                if(onFocusChangeListenerField == null) {
                    onFocusChangeListenerField = listenerClass.getDeclaredField("mOnFocusChangeListener");
                    onFocusChangeListenerField.setAccessible(true);
                }
            } catch (Exception e) {
                SdkUtils.handleError(e);
                return false;
            }
        }
        return true;
    }

    public void hookView(final String appKey, final String libTag, View view) {
        String key = SdkUtils.joinKey(appKey, libTag);
        CombinedEventInterceptor interceptor = trackers.get(key);
        if(interceptor == null){
            SdkUtils.logWithTag(appKey, libTag, "ViewEventsTriggeredHooker尚未进行初始化");
            return;
        }
        if(!initReflection()){
            SdkUtils.logWithTag(appKey, libTag, "mHookMethod或mHookField初始化失败");
            return;
        }
        // An invisible or gone view and its whole subtree are skipped for this call; a later call
        // hooks them if they have become visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            if (group instanceof AdapterView) {
                hookAdapterItemClick((AdapterView) view, interceptor);
                // The scroll listener sits on the group's ViewTreeObserver and re-hooks this
                // group's current children, so rows bound after the first pass also get wrapped.
                if (markHooked(group, key)) group.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        hookChildren(appKey, libTag, group);
                    }
                });
            } else if (WidgetReflector.isRecyclerView(group)) {
                RecyclerView recyclerView = (RecyclerView) group;
                if (markHooked(recyclerView, key)) recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
                        // Hooks each child as RecyclerView attaches it, covering items bound after
                        // the initial walk.
                        hookView(appKey, libTag, view);
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                    }
                });
            } else {
                // Only plain groups have their own click listener checked; adapter and recycler
                // views are handled through their item or child hooks.
                hookClickListener(view, interceptor);
            }
            // Every group branch then recurses into the children present right now.
            hookChildren(appKey, libTag, group);
        } else {
            hookClickListener(view, interceptor);
            if (view instanceof EditText) {
                hookFocusListener(view, interceptor);
            }
        }
    }

    public void registerTracker(String appKey, String libTag, CombinedEventInterceptor interceptor){
        String key = SdkUtils.joinKey(appKey, libTag);
        // Resolves reflection eagerly; the result is ignored here because hookView checks it
        // again.
        trackers.put(key, interceptor);
        initReflection();
    }
}
