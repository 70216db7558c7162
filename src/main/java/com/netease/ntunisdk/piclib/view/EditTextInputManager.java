/*
 * Manages a text-entry overlay with two color palettes. show adds the view, which is inflated
 * once, to the container and opens the soft keyboard. dismiss hides the keyboard and removes the
 * view. Done also reports the text and color to OnOutputListener. A global layout listener on the
 * window's decor view compares the visible height while the overlay is showing, and moves the
 * dynamic palette above the keyboard or hides it. The listener is added in the constructor and
 * stays until release is called.
 */
package com.netease.ntunisdk.piclib.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.ntunisdk.piclib.utils.ResUtil;

public class EditTextInputManager {
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    private static final String TAG = "EditTextInputManager";
    private final ViewGroup container;
    private final Window window;
    private InputMethodManager inputMethodManager;
    private EditText etInput;
    private ColorMagazineView cmvColorMagazineBase;
    private ColorMagazineView cmvColorMagazineDynamic;
    private int currentTextColor;
    private int defaultColor;
    private boolean showing;
    private OnOutputListener onOutputListener;
    private Context context;
    private View inflate;
    /**
     * 20 dp converted to pixels, the gap kept between the keyboard and the dynamic palette; at
     * density 3 this is 60 px.
     */
    private float offset;

    public EditTextInputManager(ViewGroup container, Window window) {
        this.container = container;
        this.window = window;
        this.context = container.getContext();
        init();
    }

    private void init() {
        offset = context.getResources().getDisplayMetrics().density * 20;
        // The value setColor uses when it is given 0.
        defaultColor = ResUtil.getColorId(context, "pic_lib_white");
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inflate = LayoutInflater.from(context).inflate(ResUtil.getLayoutId(context, "view_edit_text_input"), null, false);
        etInput = inflate.findViewById(ResUtil.getIdId(context, "et_us_pic_text_input"));
        // 默认白色
        currentTextColor = Color.WHITE;
        etInput.setTextColor(Color.WHITE);
        cmvColorMagazineBase = inflate.findViewById(ResUtil.getIdId(context, "cmv_us_pic_text_color_magazine_base"));
        cmvColorMagazineDynamic = inflate.findViewById(ResUtil.getIdId(context, "cmv_us_pic_text_color_magazine_dynamic"));

        // Shared by both palettes to keep them in step. For example, tapping red on the base
        // palette checks red on the dynamic palette. That fires the listener again, and both check
        // calls then return early because each palette's currentColor is already red.
        ColorMagazineView.OnColorChangedListener colorChangeListener = color -> {
            etInput.setTextColor(color);
            currentTextColor = color;
            cmvColorMagazineBase.check(currentTextColor);
            cmvColorMagazineDynamic.check(currentTextColor);
        };
        cmvColorMagazineBase.setOnColorChangedListener(colorChangeListener);
        cmvColorMagazineDynamic.setOnColorChangedListener(colorChangeListener);

        TextView tvInputCancel = inflate.findViewById(ResUtil.getIdId(context, "tv_us_pic_text_input_cancel"));
        tvInputCancel.setOnClickListener(v -> {
            // Cancel hides the overlay without an output callback; the typed text stays in the
            // field for the next show.
            dismiss();
        });
        Button btInputOk = inflate.findViewById(ResUtil.getIdId(context, "bt_us_pic_text_input_done"));
        btInputOk.setOnClickListener(v -> {
            // The text is read after dismiss, which is fine because the field is never cleared.
            dismiss();
            if (onOutputListener != null) {
                onOutputListener.onOutput(etInput.getText().toString(), currentTextColor);
            }
        });

        decorView = window.getDecorView();
        // 根据可见区域高度变化判断软键盘弹出或收起，移动动态色板
        globalLayoutListener = () -> {
            // Ignored while hidden, so the saved heights keep the values from the last time the
            // overlay was shown.
            if (showing) {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int orientation = container.getResources().getConfiguration().orientation;
                switch (orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        // 0 means there is no baseline yet, so the first layout in each
                        // orientation only records a height; portrait and landscape keep separate
                        // baselines.
                        if (lastPortraitHeight == 0) {
                            lastPortraitHeight = rect.height();
                            return;
                        }

                        // For example, going from a baseline of 2000 to a frame of 1200 gives dh
                        // 800, which is over 200, so the palette is shown at base Y minus 800
                        // minus offset. Going back to 2000 gives uh 800 and hides it. Changes of
                        // 200 px or less only move the baseline.
                        int dh = lastPortraitHeight - rect.height();
                        int uh = rect.height() - lastPortraitHeight;
                        lastPortraitHeight = rect.height();
                        if (dh > 200) {
                            cmvColorMagazineDynamic.setVisibility(View.VISIBLE);
                            cmvColorMagazineDynamic.setY(cmvColorMagazineBase.getY() - dh - offset);
                        } else if (uh > 200) {
                            cmvColorMagazineDynamic.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        if (lastLandscapeHeight == 0) {
                            lastLandscapeHeight = rect.height();
                            return;
                        }

                        int ldh = lastLandscapeHeight - rect.height();
                        int luh = rect.height() - lastLandscapeHeight;
                        lastLandscapeHeight = rect.height();
                        if (ldh > 200) {
                            cmvColorMagazineDynamic.setVisibility(View.VISIBLE);
                            cmvColorMagazineDynamic.setY(cmvColorMagazineBase.getY() - ldh - offset);
                        } else if (luh > 200) {
                            cmvColorMagazineDynamic.setVisibility(View.INVISIBLE);
                        }
                        break;
                    default:
                        // Any orientation other than portrait or landscape hides the palette
                        // completely.
                        cmvColorMagazineDynamic.setVisibility(View.GONE);
                        break;
                }

            }
        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    public void setText(String text) {
        if (etInput != null) {
            etInput.setText(text);
        }
    }

    public void setColor(int color) {
        if (etInput != null) {
            // 0 means the default color; only the field's text color changes, and neither
            // palette's checked button is updated.
            currentTextColor = color == 0 ? defaultColor : color;
            etInput.setTextColor(currentTextColor);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        // The guard stops inflate from being added twice, which would throw because the view
        // already has a parent.
        if (showing) {
            return;
        }

        showing = true;
        container.addView(inflate);
        showSoftInput();
        if (onShowOrDismissListener != null) {
            onShowOrDismissListener.onShow();
        }
    }

    public void dismiss() {
        if (!showing) {
            return;
        }

        // The keyboard is hidden before the view is removed, while etInput is still attached and
        // still has a window token.
        dismissSoftInput();
        container.removeView(inflate);
        showing = false;
        if (onShowOrDismissListener != null) {
            onShowOrDismissListener.onDismiss();
        }
    }

    private void showSoftInput() {
        if (inputMethodManager != null) {
            etInput.requestFocus();
            inputMethodManager.showSoftInput(etInput, 0);
        }
    }

    private void dismissSoftInput() {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(etInput.getWindowToken(), 0);
        }
    }

    /**
     * Hides the keyboard and the dynamic palette but leaves the overlay attached and showing set
     * to true.
     */
    public void reset() {
        dismissSoftInput();
        cmvColorMagazineDynamic.setVisibility(View.INVISIBLE);
    }

    public void setOnOutputListener(OnOutputListener onOutputListener) {
        this.onOutputListener = onOutputListener;
    }

    public interface OnOutputListener {
        void onOutput(String text, int currentTextColorR);
    }

    private View decorView;
    private int lastPortraitHeight;
    private int lastLandscapeHeight;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Until this runs, the decor view keeps the layout listener and, through it, this manager.
     */
    public void release() {
        if (decorView != null) {
            decorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    private OnShowOrDismissListener onShowOrDismissListener;

    public void setOnShowOrDismissListener(OnShowOrDismissListener onShowOrDismissListener) {
        this.onShowOrDismissListener = onShowOrDismissListener;
    }

    public interface OnShowOrDismissListener {
        void onShow();

        void onDismiss();
    }
}
