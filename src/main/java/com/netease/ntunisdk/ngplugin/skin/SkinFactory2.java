/*
 * Creates each view during inflation through the given context's class loader, and then lets
 * SkinUtils swap in dynamic text and adjust the text selection handles for the skin. When no class
 * matches or construction fails it returns null, which lets LayoutInflater create the view itself.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

/**
 * 布局加载时创建View，并替换动态文字、修复文本选择柄
 */
public class SkinFactory2 implements LayoutInflater.Factory2 {
    private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

    private final String pluginKey;

    public SkinFactory2(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The parent view is not used, so both Factory2 entry points create views the same way.
        return onCreateView(name, context, attrs);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = createView(name, context, attrs);
        if (view != null) {
            // Applied only to views made here, not to ones the inflater falls back to creating.
            SkinUtils.dynamicText(view, attrs, pluginKey);
            SkinUtils.fixTextSelectHandleBug(view, pluginKey);
        }
        return view;
    }

    private View createView(String name, Context context, AttributeSet attrs) {
        // A name with a dot is already a full class name, such as a custom view, and is tried as
        // it is.
        if (name.indexOf('.') != -1) {
            return newView(name, context, attrs);
        }
        // Example: "Button" is tried as android.widget.Button first, then android.view.Button,
        // then android.webkit.Button.
        for (String prefix : PREFIXES) {
            View view = newView(prefix + name, context, attrs);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private View newView(String className, Context context, AttributeSet attrs) {
        try {
            // The class is loaded without initialization through the context's class loader. It
            // must extend View and have a public (Context, AttributeSet) constructor.
            Class<? extends View> clazz = Class.forName(className, false, context.getClassLoader()).asSubclass(View.class);
            return clazz.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        } catch (ClassNotFoundException e) {
            // A missing class is expected while trying prefixes, so it is not logged.
            return null;
        } catch (Exception e) {
            PluginLogger.detail("SkinFactory2 create " + className + " failed: " + e);
            return null;
        }
    }
}
