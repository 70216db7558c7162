/*
 * Shows a bottom-anchored dialog holding a single date picker and reports the chosen date through
 * a callback. The year, month and day options start at 1 January 2000, or at whatever
 * setInitialDate stored before the dialog was created. onCreate seeds the picker from them, each
 * picker change rebuilds them as zero-padded strings, and dismissing the dialog passes them to the
 * callback.
 */
package com.netease.mpay.oversea.protection.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.widget.ViewUtil;
import com.netease.mpay.oversea.widget.LogUtil2.Logger;

public class DatePickerDialog extends Dialog {
    /**
     * Month values here are one-based, while the platform picker counts months from zero; the
     * conversion happens on the way in and on the way out.
     */
    private DateOption year = new DateOption(0, 2000, "2000", "2000");
    private DateOption month = new DateOption(0, 1, "01", "01");
    private DateOption day = new DateOption(0, 1, "01", "01");
    private DatePicker datePicker;
    private Context context;
    private boolean showUnitSuffix = false;
    private TextView confirmButton;
    private ResultCallback<DateSelection> callback;

    public DatePickerDialog(Activity context, boolean showUnitSuffix, ResultCallback<DateSelection> callback) {
        super(context, PluginHelper.getResourceId(R.style.NeteaseMpay_lvu_Dialog));
        this.callback = callback;
        this.context = context;
        this.showUnitSuffix = showUnitSuffix;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0xFF0000));
            // Window features must be requested before content is set, so this stays ahead of
            // setContentView below.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            ViewUtil.enableImmersiveMode(window);
            window.setGravity(Gravity.BOTTOM);
            int regionPanelHeight = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__lvu_region_panel_height);
            // Uses the same height dimension as the region panel, two pixels shorter.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, regionPanelHeight - 2);
        }
        String year_hint = context.getString(R.string.netease_mpay_oversea__year_hint);
        String month_hint = context.getString(R.string.netease_mpay_oversea__month_hint);
        String day_hint = context.getString(R.string.netease_mpay_oversea__day_hint);

        MCountTracker.getInstance().hookDialogViews(this);

        View content = LayoutInflater.from(getContext()).inflate(R.layout.netease_mpay_oversea__simple_date_picker, null, false);
        setContentView(content, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        datePicker = (DatePicker) content.findViewById(R.id.netease_mpay_oversea__date_picker);
        // Shifts the stored one-based month to the picker's zero-based month, so the default 1
        // becomes 0 for January.
        datePicker.init(year.value, month.value - 1, day.value, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                Logger.debug("year:" + year + ",monthOfYear:" + month + ",dayOfMonth:" + day);
                // Pads single-digit days, e.g. 7 becomes "07" and 12 stays "12"; with the unit
                // suffix only the display text gains the hint, and the plain copy stays bare.
                String sday = day < 10 ? ("0" + day) : String.valueOf(day);
                DatePickerDialog.this.day = new DateOption(0, day, showUnitSuffix ? (sday + day_hint) : sday, sday);
                // The picker's month is zero-based, so month < 9 means a one-digit result: 8 gives
                // "09", 9 gives "10".
                String smonth = month < 9 ? ("0" + (month + 1)) : String.valueOf(month + 1);
                DatePickerDialog.this.month = new DateOption(0, month + 1, showUnitSuffix ? (smonth + month_hint) : smonth, smonth);
                String syear = String.valueOf(year);
                DatePickerDialog.this.year = new DateOption(0, year, showUnitSuffix ? (syear + year_hint) : syear, syear);
            }
        });
        confirmButton = (TextView) content.findViewById(R.id.netease_mpay_oversea__confirm);
        confirmButton.setText(PluginHelper.getStringById(getContext(), R.string.netease_mpay_oversea__confirm_sure));
        confirmButton.setOnClickListener(new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View view) {
                dismiss();
            }
        });
        // Every dismissal, not only the confirm button, hands the last held options to the
        // callback, so callback must be non-null.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onSuccess(new DateSelection(DatePickerDialog.this.year, DatePickerDialog.this.month, DatePickerDialog.this.day));
            }
        });
    }

    @Override
    public void show() {
        ViewUtil.setNotFocusable(getWindow());
        super.show();
        ViewUtil.enableImmersiveMode(getWindow());
        ViewUtil.clearNotFocusable(getWindow());
    }

    /**
     * Only affects the picker if called before the dialog is first shown, since onCreate reads
     * these fields once; later calls still change what the dismiss callback reports. Returns this
     * for chaining.
     */
    public DatePickerDialog setInitialDate(DateOption year, DateOption month, DateOption day) {
        this.month = month;
        this.year = year;
        this.day = day;
        return this;
    }
}
