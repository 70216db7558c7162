/*
 * Builds a dialog with image, video and cancel options. Each option closes the dialog and reports
 * its ClickType to the optional listener. chooseCamera picks between the capture texts and the
 * other-source texts for the two option labels.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.netease.ntunisdk.piclib.utils.ResUtil;

public class ChooseDialog extends Dialog {


    public ChooseDialog(Context context, boolean chooseCamera, ChooseClickListener chooseClickListener) {
        // The style, layout, view ids and strings are all looked up by resource name through
        // ResUtil.
        super(context, ResUtil.getStyleId(context, "pic_edit_custom_dialog"));
        setContentView(ResUtil.getLayoutId(getContext(),"dialog_us_choose_image_video"));
        // Back presses do not close it, so the dialog ends only through one of the three options.
        setCancelable(false);
        TextView tvTakePhoto = findViewById(ResUtil.getIdId(getContext(),"tv_dialog_take_photo"));
        // 设置拍照的文本
        tvTakePhoto.setText(ResUtil.getString(context, chooseCamera ? "picedit_take_photo" : "picedit_get_other_image"));
        tvTakePhoto.setVisibility(View.VISIBLE);
        tvTakePhoto.setOnClickListener(v -> {
            // The dialog is dismissed before the listener runs, so the callback always sees it
            // closed; a null listener just closes it.
            dismiss();
            if (chooseClickListener != null) {
                chooseClickListener.onCallback(ChooseClickListener.ClickType.IMAGE);
            }
        });
        TextView tvTakeVideo = findViewById(ResUtil.getIdId(getContext(),"tv_dialog_take_video"));
        // 设置拍视频的文本
        tvTakeVideo.setText(ResUtil.getString(context, chooseCamera ? "picedit_take_video" : "picedit_get_other_video"));
        tvTakeVideo.setVisibility(View.VISIBLE);
        tvTakeVideo.setOnClickListener(v -> {
            dismiss();
            if (chooseClickListener != null) {
                chooseClickListener.onCallback(ChooseClickListener.ClickType.VIDEO);
            }
        });
        TextView tvOpenCameraCancel = findViewById(ResUtil.getIdId(getContext(),"tv_dialog_open_camera_cancel"));
        tvOpenCameraCancel.setOnClickListener(v -> {
            dismiss();
            if (chooseClickListener != null) {
                chooseClickListener.onCallback(ChooseClickListener.ClickType.CANCEL);
            }
        });
    }

    public interface ChooseClickListener {
        enum ClickType {
            IMAGE,
            VIDEO,
            CANCEL
        }

        void onCallback(ClickType clickType);
    }
}
