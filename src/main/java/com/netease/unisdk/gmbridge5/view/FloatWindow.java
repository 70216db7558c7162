/*
 * Draws a floating GM button in its own window above the activity, with a horizontal row of menu
 * entries beside it. A tap on the collapsed button only calls GmBridge.requestMenus; the row
 * appears when showExpandLayout is called, which rebuilds it from DataManager's menus and red-dot
 * ids. Picking an entry clears its red dot, collapses the row and opens the page for that entry's
 * refer, while the close entry confirms before hiding through GmBridge. showRed keeps the button
 * dot, and the row when open, in step with the stored ids.
 */
package com.netease.unisdk.gmbridge5.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.data.DataManager;
import com.netease.unisdk.gmbridge5.data.I18nInfo;
import com.netease.unisdk.gmbridge5.data.I18nManager;
import com.netease.unisdk.gmbridge5.log.NgLog;
import com.netease.unisdk.gmbridgelib.R;

import java.util.Set;

/**
 * GM 悬浮按钮：点击后向游戏要 token 并展开菜单（菜单来自 genToken 的结果），
 * 有新消息的菜单显示红点；最后一项可关闭悬浮按钮
 */
public class FloatWindow {
    private static final String TAG = "gm_bridge#float";

    private final Context mContext;
    private final GmBridge mGmBridge;
    private final WindowManager mWindowManager;
    private final WindowManager.LayoutParams mParams;
    private final LinearLayout mRootView;
    private final ImageView mRedDot;
    private final LinearLayout mExpandLayout;
    /**
     * Tracks whether mRootView is in the WindowManager, so show and hide can be called repeatedly;
     * adding twice or removing an unattached view would throw.
     */
    private boolean mAdded;

    public FloatWindow(Context context, GmBridge gmBridge, int gravity) {
        mContext = context;
        mGmBridge = gmBridge;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION windows need an activity's window token, so the context must be an
        // Activity; FLAG_NOT_FOCUSABLE keeps key input with the game window.
        mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // The caller-chosen gravity positions the whole window; no x or y offset is set.
        mParams.gravity = gravity;

        mRootView = new LinearLayout(context);
        mRootView.setOrientation(LinearLayout.HORIZONTAL);
        mRootView.setGravity(Gravity.CENTER_VERTICAL);

        FrameLayout button = new FrameLayout(context);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.uni_gm_float_btn);
        button.addView(icon, new FrameLayout.LayoutParams(dp(48), dp(48)));
        mRedDot = newRedDot();
        // The 10dp dot sits on the top-right corner of the 48dp icon.
        button.addView(mRedDot, new FrameLayout.LayoutParams(dp(10), dp(10), Gravity.TOP | Gravity.RIGHT));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping while open only collapses; while closed it asks for menus and leaves
                // showing the row to whoever calls showExpandLayout.
                if (mExpandLayout.getVisibility() == View.VISIBLE) {
                    mExpandLayout.setVisibility(View.GONE);
                } else {
                    mGmBridge.requestMenus();
                }
            }
        });
        mRootView.addView(button);

        mExpandLayout = new LinearLayout(context);
        mExpandLayout.setOrientation(LinearLayout.HORIZONTAL);
        mExpandLayout.setBackgroundColor(Color.parseColor("#cc000000"));
        // Starts collapsed, so the first showRed below only updates the button dot.
        mExpandLayout.setVisibility(View.GONE);
        mRootView.addView(mExpandLayout);

        showRed(gmBridge.getDataManager().getRedIds());
    }

    public void show() {
        if (!mAdded) {
            mWindowManager.addView(mRootView, mParams);
            mAdded = true;
        }
    }

    public void hide() {
        mExpandLayout.setVisibility(View.GONE);
        if (mAdded) {
            mWindowManager.removeView(mRootView);
            mAdded = false;
        }
    }

    /**
     * 展开菜单
     */
    public void showExpandLayout() {
        final DataManager dataManager = mGmBridge.getDataManager();
        Set<String> redIds = dataManager.getRedIds();
        I18nInfo i18n = I18nManager.getI18nInfo();
        // Rebuilt from scratch each time, so changed menus or red ids replace the old entries;
        // with no menus only the close entry is shown.
        mExpandLayout.removeAllViews();
        for (final DataManager.Menu menu : dataManager.getMenus()) {
            View item = newItem(menu.name, redIds.contains(menu.id));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NgLog.d(TAG, "menu click : " + menu.id);
                    // Order matters: showRed rebuilds the still-visible row without this dot, and
                    // only then is the row hidden and the page opened.
                    dataManager.removeRedId(menu.id);
                    showRed(dataManager.getRedIds());
                    mExpandLayout.setVisibility(View.GONE);
                    mGmBridge.openGMPage(menu.refer);
                }
            });
            mExpandLayout.addView(item);
        }
        // Localized text from I18nManager wins when present; otherwise the bundled string resource
        // is used.
        String close = i18n != null ? i18n.mFloatClose : mContext.getString(R.string.uni_gm_float_close);
        View closeItem = newItem(close, false);
        closeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseAlert();
            }
        });
        mExpandLayout.addView(closeItem);
        mExpandLayout.setVisibility(View.VISIBLE);
    }

    public void showRed(Set<String> redIds) {
        // The button dot shows whenever any menu id is stored as red, even one not in the current
        // menu list.
        mRedDot.setVisibility(redIds.isEmpty() ? View.GONE : View.VISIBLE);
        // Rebuilding only while open keeps per-entry dots current without making the row appear.
        if (mExpandLayout.getVisibility() == View.VISIBLE) {
            showExpandLayout();
        }
    }

    private void showCloseAlert() {
        I18nInfo i18n = I18nManager.getI18nInfo();
        new AlertDialog.Builder(mContext)
                .setTitle(i18n != null ? i18n.mFloatAlertTittle1 : mContext.getString(R.string.uni_gm_float_alert_tittle1))
                .setMessage(i18n != null ? i18n.mFloatAlertTittle2 : mContext.getString(R.string.uni_gm_float_alert_tittle2))
                .setNegativeButton(i18n != null ? i18n.mFloatAlertCancel : mContext.getString(R.string.uni_gm_permission_cancel), null)
                .setPositiveButton(i18n != null ? i18n.mFloatAlertOk : mContext.getString(R.string.uni_gm_permission_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel has no listener and just dismisses; OK hands hiding to
                                // GmBridge instead of calling hide directly.
                                mGmBridge.setFloatBtnVisible(false);
                            }
                        })
                .show();
    }

    private View newItem(String text, boolean red) {
        LinearLayout item = new LinearLayout(mContext);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(dp(10), dp(8), dp(10), dp(8));
        TextView tv = new TextView(mContext);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        item.addView(tv);
        // Entry dots are created hidden by newRedDot, so they must be made visible explicitly.
        if (red) {
            ImageView dot = newRedDot();
            dot.setVisibility(View.VISIBLE);
            item.addView(dot, new LinearLayout.LayoutParams(dp(8), dp(8)));
        }
        return item;
    }

    private ImageView newRedDot() {
        ImageView dot = new ImageView(mContext);
        dot.setImageResource(R.drawable.uni_gm_float_red);
        dot.setVisibility(View.GONE);
        return dot;
    }

    private int dp(int value) {
        // Converts dp to pixels for the current density, truncating: 48dp at density 2.75 gives
        // 132.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, mContext.getResources().getDisplayMetrics());
    }
}
