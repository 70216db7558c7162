/*
 * Inflates layouts with a fixed theme while keeping the original inflater's settings. Short tag
 * names are looked up in android.widget., android.webkit. and android.app. before the default
 * lookup runs.
 */
package com.netease.ntunisdk.ngplugin.skin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 使用宿主原始主题加载布局的 LayoutInflater
 */
public class AntiProxyLayoutInflater extends LayoutInflater {
    private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    private final Resources.Theme theme;

    public AntiProxyLayoutInflater(LayoutInflater original, Context newContext, Resources.Theme theme) {
        // ThemeContext gives getTheme() the given theme, so inflated views read their styles from
        // it.
        super(original, new ThemeContext(newContext, theme));
        this.theme = theme;
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Clones keep the same theme, so inflaters made from this one in another context still use
        // it.
        return new AntiProxyLayoutInflater(this, newContext, theme);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        // Example: the tag "WebView" fails as android.widget.WebView and is then found as
        // android.webkit.WebView.
        for (String prefix : PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                // 尝试下一个包名
            }
        }
        // None of the prefixes matched, so the base class tries its own default, the android.view.
        // prefix.
        return super.onCreateView(name, attrs);
    }

    private static class ThemeContext extends ContextWrapper {
        private final Resources.Theme theme;

        ThemeContext(Context base, Resources.Theme theme) {
            super(base);
            this.theme = theme;
        }

        @Override
        public Resources.Theme getTheme() {
            // A null theme falls back to the wrapped context's own theme.
            return theme != null ? theme : super.getTheme();
        }
    }
}
