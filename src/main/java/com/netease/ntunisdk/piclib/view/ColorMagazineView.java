/*
 * Shows a horizontally scrolling palette of seven radio buttons and maps the checked button to a
 * color value resolved by resource name. A user tap, or a programmatic check(color), changes the
 * group's checked button, and its listener then updates currentColor and notifies the
 * OnColorChangedListener.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.netease.ntunisdk.piclib.utils.ResUtil;

public class ColorMagazineView extends HorizontalScrollView {
    RadioGroup rgColorMagazine;
    /**
     * The value from ResUtil.getColorId for the checked button; it starts at the white value.
     */
    int currentColor;
    int whiteColorId;
    int yellowColorId;
    int greenColorId;
    int blueColorId;
    int redColorId;
    int purpleColorId;
    int blackColorId;
    int whiteGbId;
    int yellowGbId;
    int greenGbId;
    int blueGbId;
    int redGbId;
    int purpleGbId;
    int blackGbId;
    RadioButton whiteRb;
    RadioButton yellowRb;
    RadioButton greenRb;
    RadioButton blueRb;
    RadioButton redRb;
    RadioButton purpleRb;
    RadioButton blackRb;

    public ColorMagazineView(Context context) {
        super(context);
        initMagazine();
    }

    /**
     * Must run after the palette layout is inflated, because it finds the seven buttons inside
     * contentView; each button id is paired with one color value in gbId2Color and check.
     */
    private void initId(Context context, View contentView) {
        whiteColorId = ResUtil.getColorId(context, "pic_lib_white");
        yellowColorId = ResUtil.getColorId(context, "color_yellow");
        greenColorId = ResUtil.getColorId(context, "color_green");
        blueColorId = ResUtil.getColorId(context, "color_blue");
        redColorId = ResUtil.getColorId(context, "color_red");
        purpleColorId = ResUtil.getColorId(context, "color_purple");
        blackColorId = ResUtil.getColorId(context, "color_black");
        whiteGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_white");
        yellowGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_yellow");
        greenGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_green");
        blueGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_blue");
        redGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_red");
        purpleGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_purple");
        blackGbId = ResUtil.getIdId(context, "rb_us_pic_edit_snapshot_black");
        whiteRb = contentView.findViewById(whiteGbId);
        yellowRb = contentView.findViewById(yellowGbId);
        greenRb = contentView.findViewById(greenGbId);
        blueRb = contentView.findViewById(blueGbId);
        redRb = contentView.findViewById(redGbId);
        purpleRb = contentView.findViewById(purpleGbId);
        blackRb = contentView.findViewById(blackGbId);
    }

    public ColorMagazineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMagazine();
    }

    private void initMagazine() {
        // Inflated without a parent and then added, so the child gets this scroll view's default
        // layout params.
        View contentView = LayoutInflater.from(getContext()).inflate(ResUtil.getLayoutId(getContext(), "view_color_magazine"), null, false);
        addView(contentView);
        initId(getContext(), contentView);
        //设置默认颜色
        currentColor = whiteColorId;
        rgColorMagazine = (RadioGroup) contentView.findViewById(ResUtil.getIdId(getContext(), "rg_us_pic_edit_color_magazine"));
        // Fires both for taps and for setChecked calls made by check; for example, tapping red
        // gives checkedId redGbId, which sets currentColor to redColorId and passes redColorId to
        // the listener.
        rgColorMagazine.setOnCheckedChangeListener((group, checkedId) -> {
            currentColor = gbId2Color(checkedId);
            if (onColorChangedListener != null) {
                onColorChangedListener.onColorChanged(currentColor);
            }
        });
    }

    public void check(int color) {
        // Returning on the current color stops the listener from firing again, which ends the loop
        // when two palettes call check on each other. A color outside the seven known values
        // changes nothing.
        if (color == currentColor) {
            return;
        }
        if (color == whiteColorId) {
            whiteRb.setChecked(true);
        } else if (color == yellowColorId) {
            yellowRb.setChecked(true);
        } else if (color == greenColorId) {
            greenRb.setChecked(true);
        } else if (color == blueColorId) {
            blueRb.setChecked(true);
        } else if (color == redColorId) {
            redRb.setChecked(true);
        } else if (color == purpleColorId) {
            purpleRb.setChecked(true);
        } else if (color == blackColorId) {
            blackRb.setChecked(true);
        }
    }

    /**
     * Any id not among the seven, such as -1 when the group is cleared, maps to white.
     */
    private int gbId2Color(int gbId) {
        if (gbId == whiteGbId) {
            return whiteColorId;
        }
        if (gbId == yellowGbId) {
            return yellowColorId;
        }
        if (gbId == greenGbId) {
            return greenColorId;
        }
        if (gbId == blueGbId) {
            return blueColorId;
        }
        if (gbId == redGbId) {
            return redColorId;
        }
        if (gbId == purpleGbId) {
            return purpleColorId;
        }
        if (gbId == blackGbId) {
            return blackColorId;
        }
        return whiteColorId;
    }

    /**
     * When null, color changes are still recorded but no one is notified.
     */
    OnColorChangedListener onColorChangedListener;

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }
}
