/*
 * Full-screen dialog showing an inflated loading layout, sized to the screen width and height held
 * by BaseDialog.
 */
package com.netease.unisdk.gmbridge5.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.netease.unisdk.gmbridgelib.R;

public class LoadingDialog extends BaseDialog {
    public LoadingDialog(Context context){
        super(context);
    }

    @Override
    protected View initDialogView() {
        // With a null parent, the inflater does not apply the root element's layout params.
        return LayoutInflater.from(mContext).inflate(R.layout.uni_gm_loading_dialog, null);
    }

    @Override
    protected int getDialogWidth() {
        return mScreenWidth;
    }

    @Override
    protected int getDialogHeight() {
        return mScreenHeight;
    }

    /**
     * Ignores both listeners and returns no view; the loading layout comes from initDialogView.
     */
    @Override
    protected View initDialogViewOfOnClickListener(View.OnClickListener onSureClickListener, View.OnClickListener onCancelClickListener) {
        return null;
    }
}
