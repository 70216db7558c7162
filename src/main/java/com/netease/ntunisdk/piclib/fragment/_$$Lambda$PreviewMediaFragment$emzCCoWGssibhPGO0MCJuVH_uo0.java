/*
 * Forwards a lifecycle Observer callback to PreviewMediaFragment: it holds the fragment, a Button,
 * a FrameLayout, a View and two ints given at construction, and on each change passes them, with
 * the new value cast to LinkedList, to the fragment's _lambda$init$2$PreviewMediaFragment method.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;

import java.util.LinkedList;

public final class _$$Lambda$PreviewMediaFragment$emzCCoWGssibhPGO0MCJuVH_uo0 implements Observer {
    public final PreviewMediaFragment f$0;
    public final Button f$1;
    public final int f$2;
    public final FrameLayout f$3;
    public final View f$4;
    public final int f$5;

    public _$$Lambda$PreviewMediaFragment$emzCCoWGssibhPGO0MCJuVH_uo0(PreviewMediaFragment previewMediaFragment, Button button, int i, FrameLayout frameLayout, View view, int i2) {
        this.f$0 = previewMediaFragment;
        this.f$1 = button;
        this.f$2 = i;
        this.f$3 = frameLayout;
        this.f$4 = view;
        this.f$5 = i2;
    }

    @Override
    public final void onChanged(Object obj) {
        // The cast throws ClassCastException when the observed value is not a LinkedList, while
        // null passes through unchanged.
        this.f$0._lambda$init$2$PreviewMediaFragment(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, (LinkedList) obj);
    }
}
