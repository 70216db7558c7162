/*
 * Confirmation dialog for saving an image: it inflates a confirm layout, fills its title and two
 * button labels from i18n data or bundled string resources, and attaches sure and cancel
 * callbacks. The buttons are TextViews driven by a touch listener, which dims the text on press
 * and fires the callback on release. The size comes from fixed dimension resources. initDialogView
 * returns null, and the content view is built in initDialogViewOfOnClickListener.
 */
package com.netease.unisdk.gmbridge5.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridge5.utils.ResIdReader;
import com.netease.unisdk.gmbridgelib.R;

public class SaveImageConfirmDialog extends BaseDialog
{
    /** text color settings **/
    private int mTextColor = Color.parseColor("#ffffff");
    /**
     * Half-transparent white shown while a button is held down; mTextColor is restored on release.
     */
    private int mPressTextColor = Color.parseColor("#80ffffff");

    /**
     * Resource name prefixes; "_tv" is appended to find each button's TextView id.
     */
    private static final String RES_ID_SURE = "sure";
    private static final String RES_ID_CANCEL = "cancel";

    public SaveImageConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected View initDialogView() {
        NgLog.d("SaveImageConfirmDialog: ", "initDialogView");
        return null;
    }

    @Override
    protected int getDialogWidth() {

        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_confirm_dialog_height);
    }

    @Override
    protected View initDialogViewOfOnClickListener(View.OnClickListener onSureClickListener, View.OnClickListener onCancelClickListener) {
        NgLog.d("SaveImageConfirmDialog: ", "initDialogViewOfOnClickListener");
        View v = LayoutInflater.from(mContext).inflate(R.layout.uni_gm_confirm_dialog, null);
        I18nInfo info = I18nManager.getI18nInfo();
        TextView confirm1Tv = (TextView) v.findViewById(R.id.confirm1_tv);
        TextView confirm2Tv = (TextView) v.findViewById(R.id.confirm2_tv);
        TextView cancelTv = (TextView) v.findViewById(R.id.cancel_tv);
        TextView sureTv = (TextView) v.findViewById(R.id.sure_tv);
        // INVISIBLE hides the first text line but keeps its space in the layout, unlike GONE.
        confirm1Tv.setVisibility(View.INVISIBLE);
        // Localized texts from I18nManager take priority; without them, the bundled string
        // resources supply the title and labels.
        if (info != null) {
            confirm2Tv.setText(info.mSaveImageTittle);
            cancelTv.setText(info.mSaveImageCancel);
            sureTv.setText(info.mSaveImageOk);
        } else {
            confirm2Tv.setText(mContext.getResources().getString(R.string.uni_gm_save_image_tittle));
            cancelTv.setText(mContext.getResources().getString(R.string.uni_gm_save_image_cancel));
            sureTv.setText(mContext.getResources().getString(R.string.uni_gm_save_image_sure));
        }
        setOnclickListener(v, RES_ID_CANCEL, onCancelClickListener);
        setOnclickListener(v, RES_ID_SURE, onSureClickListener);
        return v;
    }

    private void setOnclickListener(View v, final String resName, final View.OnClickListener onClickListener) {
        // The id is resolved by name at runtime, so "cancel" finds the view whose id is cancel_tv.
        final TextView textView = (TextView) v.findViewById(ResIdReader.getId(mContext, resName + "_tv"));
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // DOWN dims the text, MOVE is consumed with no change, and UP restores the color
                // and fires the callback; any other action returns false.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        textView.setTextColor(mPressTextColor);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        textView.setTextColor(mTextColor);
                        // The TextView itself is passed as the clicked view.
                        onClickListener.onClick(textView);
                        break;
                    default:
                        return false;
                }
                // Returning true for DOWN consumes the gesture, so the following MOVE and UP
                // events keep arriving at this listener.
                return true;
            }
        });
    }
}
