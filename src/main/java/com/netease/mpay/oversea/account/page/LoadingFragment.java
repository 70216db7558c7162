/*
 * Shows a plain loading layout and closes its host activity once any activity result arrives,
 * passing that result's code and data back unchanged.
 */
package com.netease.mpay.oversea.account.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.ui.page.BasePage;

public class LoadingFragment extends BasePage {
    @Override
    public String getPageName() {
        return null;
    }

    @Nullable
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.netease_mpay_oversea__loading_layout, container, false);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is set before finish so that whoever started the host activity receives it.
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
