/*
 * Base for themed dialogs whose subclasses build the content view and give its size. show and
 * showOfSaveImageDialog each ask a subclass method for a view. showView then sets it as content,
 * shows the dialog and sizes its window; a null view means nothing is shown.
 */
package com.netease.unisdk.gmbridge5.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.netease.unisdk.gmbridgelib.R;

/**
 * gmbridge 弹窗基类（主题 uni_gm_dialog）：子类给出内容 View 与宽高
 */
public abstract class BaseDialog extends Dialog {
    protected Context mContext;
    protected int mScreenWidth;
    protected int mScreenHeight;

    public BaseDialog(Context context) {
        super(context, R.style.uni_gm_dialog);
        mContext = context;
        // Screen size is captured once, at construction, for subclasses to size against.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // Touches outside do not dismiss; back-key cancelling is left at the Dialog default.
        setCanceledOnTouchOutside(false);
    }

    protected abstract View initDialogView();

    protected abstract int getDialogWidth();

    protected abstract int getDialogHeight();

    protected abstract View initDialogViewOfOnClickListener(View.OnClickListener onSureClickListener, View.OnClickListener onCancelClickListener);

    @Override
    public void show() {
        View view = initDialogView();
        if (view != null) {
            showView(view);
        }
    }

    /**
     * 保存图片确认框：确定 / 取消
     */
    public void showOfSaveImageDialog(View.OnClickListener onSureClickListener, View.OnClickListener onCancelClickListener) {
        View view = initDialogViewOfOnClickListener(onSureClickListener, onCancelClickListener);
        if (view != null) {
            showView(view);
        }
    }

    public void destroy() {
        if (isShowing()) {
            dismiss();
        }
    }

    private void showView(View view) {
        setContentView(view);
        super.show();
        // The subclass's width and height, in pixels or a LayoutParams constant, are applied to
        // the window once it is shown.
        getWindow().setLayout(getDialogWidth(), getDialogHeight());
    }
}
