/*
 * Asks the user for a date of birth and, when child protection is required, a region, then submits
 * them. createView wires up the region label, close button, privacy text, date selector and
 * continue button, and calls loadUserInfo to fetch the config when no regions are cached. The date
 * picker and region picker write the shared birth fields and selectedRegion, and each pick re-runs
 * isOverAgeLimit to enable or disable continue. Continue validates the input, confirmBirthday may
 * ask for confirmation, and submitBirthday sends a ProtectionVerifyTask and reports the outcome
 * through loginData's callback before finishing the activity.
 */
package com.netease.mpay.oversea.protection.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.BaseRequestTask;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.h.time.DateValidator;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.loginpage.CountryCode;
import com.netease.mpay.oversea.loginpage.LoginCallback;
import com.netease.mpay.oversea.loginpage.kidprotect.KidProtectConfig;
import com.netease.mpay.oversea.loginpage.kidprotect.UpdateBirthdayResult;
import com.netease.mpay.oversea.protection.request.ProtectionSubmitTask;
import com.netease.mpay.oversea.protection.request.ProtectionVerifyTask;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.trackers.Monitor;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.VerifyWebPage;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.PopupStyles;
import com.netease.mpay.oversea.widget.LinkSpanBuilder;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.OnSpanClickListener;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ChildProtectionFragment extends BasePage {

    /**
     * These default to 2000-01-01 until initDate replaces them with the session's default
     * birthday.
     */
    private DateOption birthYear = new DateOption(0, 2000, "2000", "2000");
    private DateOption birthMonth = new DateOption(0, 1, "01", "01");
    private DateOption birthDay = new DateOption(0, 1, "01", "01");
    private CountryCode selectedRegion;
    /**
     * When true, dates show as month-day-year; when false, as year-month-day. setupDateSelector
     * sets it from the SDK language.
     */
    private boolean monthFirst = true;
    private TextView dateText;
    private TextView regionText;
    private View dateView;
    private View positiveButton;
    /**
     * onKeyEvent walks this list on every delete key press.
     */
    private final ArrayList<SplitInputWatcher> splitWatchers = new ArrayList<>();
    /**
     * This is an index into getRegions(). Starting at 0 makes createView preselect the first
     * region, and the region picker updates it.
     */
    private int regionIndex = 0;

    /**
     * Needs a current account with a non-empty token. Without one, it reports ERR_REQUIRE_LOGIN
     * and finishes without sending anything.
     */
    private void submitBirthday(final String strBirthday) {
        AccountInfo2 account = SdkContext.getSessionState().getCurrentAccount();
        if (account == null || TextUtils.isEmpty(account.token)) {
            loginData.getCallback().onFailure(ErrorCode.ERR_REQUIRE_LOGIN, null, 300);
            activity.finish();
            return;
        }
        // The account's id and token are what the task receives as realName and idNumber.
        String realName = account.id;
        String idNumber = account.token;
        BaseRequestTask<UpdateBirthdayResult> request = new ProtectionVerifyTask(activity, realName, idNumber,
                selectedRegion != null ? selectedRegion.code : null, strBirthday,
                new ApiCallback<UpdateBirthdayResult>() {
                    // loginData's callback is cast to LoginCallback here, so on this page it must
                    // implement that type.
                    @Override
                    public void onSuccess(UpdateBirthdayResult response) {
                        ((LoginCallback) loginData.getCallback()).onDataReady(strBirthday,
                                selectedRegion != null ? selectedRegion.code : null, response);
                        activity.finish();
                    }

                    @Override
                    public void onError(int code, ErrorInfo info) {
                        // Code 4008 becomes ERROR_LVU_REGISTERED and closes the page. Other errors
                        // only show a toast, which leaves the page open for another try.
                        if (code == 4008) {
                            loginData.getCallback().onFailure(ErrorCode.ERROR_LVU_REGISTERED, info.message, 300);
                            activity.finish();
                        } else if (info != null) {
                            showToast(info.message);
                        }
                    }
                });
        request.execute();
    }

    /**
     * Reports a failure with the fixed code 10015 and an empty message, then closes.
     */
    private void closeWithCancel() {
        loginData.getCallback().onFailure(10015, "", 300);
        activity.finish();
    }

    /**
     * Prefers the session's current account and falls back to the stored login info for this game
     * id. If neither exists, both values stay null and the request is still sent.
     */
    private void loadUserInfo() {
        AccountInfo2 account = SdkContext.getSessionState().getCurrentAccount();
        String realName = null;
        String idNumber = null;
        if (account != null) {
            realName = account.id;
            idNumber = account.token;
        } else {
            LoginInfo accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
            if (accountInfo != null) {
                realName = accountInfo.uid;
                idNumber = accountInfo.token;
            }
        }
        // The dialog is shown here because the task has showLoading off, and both callbacks
        // dismiss it.
        LoadingDialog2.getInstance().show(activity);
        BaseRequestTask<KidProtectConfig> request = new ProtectionSubmitTask(activity, loginData.loginType, realName, idNumber, new ApiCallback<KidProtectConfig>() {
            @Override
            public void onSuccess(KidProtectConfig response) {
                LoadingDialog2.getInstance().dismiss();
            }

            @Override
            public void onError(int code, ErrorInfo info) {
                // Any error ends the page, passing on the server's code and message.
                LoadingDialog2.getInstance().dismiss();
                loginData.getCallback().onFailure(info.code, info.message, 300);
                activity.finish();
            }
        });
        request.execute();
    }

    private ArrayList<CountryCode> getRegions() {
        return SdkContext.getSessionState().getCountryCodes();
    }

    /**
     * Returns true only when the age is strictly above the region's limit. For example, with a
     * limit of 13, an age of 13 gives false and 14 gives true. With no region selected, a null
     * code is passed to getLimitAge.
     */
    private boolean isOverAgeLimit() {
        String regionCode = this.selectedRegion != null ? this.selectedRegion.code : null;
        int limitAge = SdkContext.getSessionState().getLimitAge(regionCode);
        int age = NetworkUtil.calculateAge(this.birthYear.value, this.birthMonth.value, this.birthDay.value);
        LogUtil2.Logger.log("limit age:" + limitAge + ", age:" + age + ", region:" + regionCode);
        return age > limitAge;
    }

    private void initDate() {
        // 解析默认生日
        final String yearTag = activity.getString(R.string.netease_mpay_oversea__year_hint);
        final String monthTag = activity.getString(R.string.netease_mpay_oversea__month_hint);
        final String dayTag = activity.getString(R.string.netease_mpay_oversea__day_hint);
        String defaultBirthday = SdkContext.getSessionState().getDefaultBirthday();
        // This pattern is day, month, year, the same order the continue button uses to build the
        // submitted birthday string.
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        try {
            Date date = format.parse(defaultBirthday);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added. For example, "15062005" gives year 2005,
            // month 6 (shown as "06") and day 15.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            String strMonth = month < 10 ? "0" + month : String.valueOf(month);
            String strDay = day < 10 ? "0" + day : String.valueOf(day);
            // In year-first languages the labels get a localized suffix, while the code stays bare
            // digits for submission.
            this.birthYear = new DateOption(0, year, monthFirst ? String.valueOf(year) : (String.valueOf(year) + yearTag), String.valueOf(year));
            this.birthMonth = new DateOption(0, month, monthFirst ? strMonth : (strMonth + monthTag), strMonth);
            this.birthDay = new DateOption(0, day, monthFirst ? strDay : (strDay + dayTag), strDay);
        } catch (ParseException e) {
            // A default birthday that cannot be parsed aborts page setup with an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs selectedRegion to be non-null whenever regionText exists, and both callers set it
     * first. The label is the select-region prefix followed by the region name.
     */
    private void updateRegionText() {
        if (this.regionText != null) {
            String origin = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_select_region)
                    + " " + this.selectedRegion.name;
            int linkColor = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
            try {
                // Highlights the region name. If styling throws, the catch block sets plain text
                // with the same picker click action.
                SpannableString text = TextWidgetUtils.styleSpans(origin, new int[]{linkColor}, new String[]{this.selectedRegion.name}, null);
                this.regionText.setText(text);
                // LinkMovementMethod lets the styled spans in the text receive taps.
                this.regionText.setMovementMethod(LinkMovementMethod.getInstance());
                this.regionText.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        ViewUtil.hideKeyboard(activity);
                        showRegionPicker();
                    }
                });
            } catch (Exception e) {
                this.regionText.setText(origin);
                this.regionText.setOnClickListener(new SafeClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        ViewUtil.hideKeyboard(activity);
                        showRegionPicker();
                    }
                });
            }
        }
    }

    /**
     * The picker opens at regionIndex. A pick re-checks the age because the limit depends on the
     * region.
     */
    private void showRegionPicker() {
        Monitor.getInstance().traceUserAction("child_protection", "child_protection_region");
        RegionPickerDialog dialog = new RegionPickerDialog(activity, regionIndex, getRegions(), new RegionPickerDialog.OnRegionSelectedListener() {
            @Override
            public void onRegionSelected(int index, CountryCode model) {
                LogUtil2.Logger.log("index:" + index
                        + ", country:" + model.name);
                selectedRegion = model;
                regionIndex = index;
                updateRegionText();
                if (!isOverAgeLimit()) {
                    showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
            }
        });
        dialog.show();
    }

    private void updateDateText() {
        // The labels are joined with em dashes: month, day, year when monthFirst, otherwise year,
        // month, day.
        if (this.monthFirst) {
            this.dateText.setText(String.format(Locale.ROOT, "%s — %s — %s", this.birthMonth.label, this.birthDay.label, this.birthYear.label));
        } else {
            this.dateText.setText(String.format(Locale.ROOT, "%s — %s — %s", this.birthYear.label, this.birthMonth.label, this.birthDay.label));
        }
    }

    /**
     * When child protection is required, shows a non-cancelable two-button dialog with the region
     * name and display date highlighted. Confirm submits, and cancel only logs and keeps the page.
     * Otherwise it submits straight away.
     */
    private void confirmBirthday(final String strDate, final String strBirthday) {
        if (SdkContext.getSessionState().isChildProtectionRequired()) {
            String confirmText = PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__lvu_date_confirm_tips,
                    selectedRegion.name, strDate);
            CharSequence confirmSpans = confirmText;
            int linkColor = activity.getResources().getColor(R.color.netease_mpay_oversea__popup_text_highlight);
            try {
                // If colouring fails, the uncoloured confirmText is shown instead.
                confirmSpans = TextWidgetUtils.colorSpans(confirmText, new int[]{linkColor, linkColor}, new String[]{selectedRegion.name, strDate});
            } catch (Exception e) {
                e.printStackTrace();
            }
            String cancel = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_cancel);
            String sure = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            MCountTracker.getInstance().logPageSwitch2(activity, "child_protection_confirm");
            Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_confirm_show");
            Alerter.Builder.nonCancelableTwoButtonDialog(activity, confirmSpans, sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An extra event records when the submitted birthday equals the session
                    // default, meaning the user kept the preset date.
                    if (strBirthday.equals(SdkContext.getSessionState().getDefaultBirthday())) {
                        MCountTracker.getInstance().logButtonClick(activity, "child_protection_confirm" , "child_protection_age_default");
                        Monitor.getInstance().traceUserAction( "child_protection_confirm" , "child_protection_age_default");
                    }
                    Monitor.getInstance().traceUserAction( "child_protection_confirm" , "child_protection_confirm_confirm");
                    MCountTracker.getInstance().logButtonClick(activity, "child_protection_confirm" , "child_protection_confirm_confirm");
                    submitBirthday(strBirthday);
                }
            }, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Monitor.getInstance().traceUserAction("child_protection_confirm", "child_protection_confirm_cancel");
                    MCountTracker.getInstance().logButtonClick(activity, "child_protection_confirm", "child_protection_confirm_cancel");
                }
            }).runPendingTask();
        } else {
            submitBirthday(strBirthday);
        }
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__lvu_person_info, parent, false);
        regionText = view.findViewById(R.id.netease_mpay_oversea__lvu_region);
        // INVISIBLE, rather than GONE, keeps the region row's space in the layout.
        regionText.setVisibility(SdkContext.getSessionState().isChildProtectionRequired() ? View.VISIBLE : View.INVISIBLE);
        View closeView = view.findViewById(R.id.netease_mpay_oversea__lvu_close);
        if (closeView != null) {
            // For PAY_REGISTER_LVU the close button is always shown. For other login types the SDK
            // flag can hide it, and onBackPressed follows the same rule.
            if (LoginType.PAY_REGISTER_LVU != loginData.loginType) {
                closeView.setVisibility(SdkContext.getInstance().isHiddenRegisterBirthdayCloseBtn() ? View.INVISIBLE : View.VISIBLE);
            } else {
                closeView.setVisibility(View.VISIBLE);
            }
            closeView.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Monitor.getInstance().traceUserAction("child_protection", "child_protection_close");
                    closeWithCancel();
                }
            });
        }
        // Preselects the region at regionIndex only when the list is cached and the index is in
        // range, so an empty list skips this.
        if (SdkContext.getSessionState().isChildProtectionRequired()
                && getRegions() != null && regionIndex < getRegions().size()) {
            selectedRegion = getRegions().get(regionIndex);
            updateRegionText();
        }
        TextView textView = view.findViewById(R.id.netease_mpay_oversea__policy_text);
        if (TextUtils.isEmpty(SdkContext.getSessionState().getPrivacyGuideText())) {
            textView.setVisibility(View.GONE);
        } else {
            setPolicyText(activity, textView, SdkContext.getSessionState().getPrivacyGuideText());
        }
        Monitor.getInstance().traceUserAction("child_protection", "child_protection_show");
        // This runs before the button's first age check because it loads the default birthday into
        // the birth fields.
        setupDateSelector(view);
        this.positiveButton = view.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(positiveButton.getBackground(), positiveButton);
        if (positiveButton != null) {
            // The button starts enabled only if the default birthday is already over the age
            // limit.
            positiveButton.setEnabled(isOverAgeLimit());
            positiveButton.setOnClickListener(new SafeClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Monitor.getInstance().traceUserAction("child_protection","child_protection_continue");
                    // A missing region is checked first. Then the date must be valid, then over
                    // the limit, and only then are the strings built.
                    if (SdkContext.getSessionState().isChildProtectionRequired() && selectedRegion == null) {
                        showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_location_tips));
                        return;
                    }
                    if (!DateValidator.isValidBirthDate(birthYear.value, birthMonth.value, birthDay.value)) {
                        showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_date_tips));
                    } else if (!isOverAgeLimit()) {
                        showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                    } else {
                        try {
                            String strDate;
                            if (monthFirst) {
                                // This is the display form, built from the labels, so it can carry
                                // localized suffixes. For example, "06-15-2005" when month comes
                                // first.
                                strDate = String.format(Locale.ROOT, "%s-%s-%s", birthMonth.label, birthDay.label, birthYear.label);
                            } else {
                                strDate = String.format(Locale.ROOT, "%s-%s-%s", birthYear.label, birthMonth.label, birthDay.label);
                            }
                            // This is the submitted form, with day, month and year codes in
                            // ddMMyyyy order. For example, "05", "03" and "2001" give "05032001",
                            // which confirmBirthday compares against the session default.
                            String strBirthday = String.format(Locale.ROOT, "%s%s%s", birthDay.code, birthMonth.code, birthYear.code);
                            confirmBirthday(strDate, strBirthday);
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_date_tips));
                        }
                    }
                }
            });
        }
        // 获取区域列表
        if (SdkContext.getSessionState().isChildProtectionRequired() && (getRegions() == null || getRegions().size() == 0)) {
            // The region list is fetched only when child protection is required and the cached
            // list is missing or empty.
            loadUserInfo();
        }
        return view;
    }

    /**
     * Always consumes the back key. When the SDK flag hides the close button for
     * non-PAY_REGISTER_LVU types, back does nothing; otherwise it cancels like the close button.
     */
    @Override
    public boolean onBackPressed() {
        if (LoginType.PAY_REGISTER_LVU != loginData.loginType && SdkContext.getInstance().isHiddenRegisterBirthdayCloseBtn()) {
            return true;
        }
        closeWithCancel();
        return true;
    }

    @Override
    public void dispatchTouch(MotionEvent ev) {
        // On a touch down outside the date view, the soft keyboard is hidden.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && dateView != null) {
            if (ViewUtil.isTouchOutside(dateView, ev)) {
                ViewUtil.hideKeyboard(activity);
            }
        }
    }

    /**
     * Parses the policy markup into clickable spans. If anything throws, the raw policy string is
     * set as plain text.
     */
    private void setPolicyText(Activity activity, TextView policy, String strPolicy) {
        try {
            LinkSpanBuilder.LinkSpanHandler handler = new LinkSpanBuilder.LinkSpanHandler(policy, new OnSpanClickListener() {
                @Override
                public boolean onOutLinkClicked(String url, String display, String raw) {
                    Monitor.getInstance().traceUserAction("child_protection", "child_protection_policy");
                    MCountTracker.getInstance().logViewClicked(activity, "child_protection_policy");
                    // The web page gets the same ddMMyyyy birthday code, plus iso_code when a
                    // region is chosen, as query parameters. An empty URL returns false and leaves
                    // the click unhandled.
                    if (!TextUtils.isEmpty(url)) {
                        String strBirthday = String.format(Locale.ROOT, "%s%s%s", birthDay.code, birthMonth.code, birthYear.code);
                        HashMap<String, String> params = new HashMap<>();
                        params.put("birthday", strBirthday);
                        if (selectedRegion != null) {
                            params.put("iso_code", selectedRegion.code);
                        }
                        String query = TextWidgetUtils.appendParams(url, params);
                        LogUtil2.Logger.log("open:" + query);
                        VerifyWebPage.start(activity, new TransmissionData.VerifyWebData(query, loginData.loginType, null));
                        return true;
                    }
                    return false;
                }

                // These span kinds have no action on this page.
                @Override
                public void onRealnameClicked() {

                }

                @Override
                public void onUrsRealnameClicked(String url) {

                }

                @Override
                public void onFFRulesClicked(String text) {

                }
            });
            LinkSpanBuilder.build(LinkSpanBuilder.parse(strPolicy),
                    PopupStyles.createHighlightStyle(activity), handler);
        } catch (Throwable e) {
            e.printStackTrace();
            policy.setText(strPolicy);
        }
    }

    private void setupDateSelector(View root) {
        // Chinese and Japanese languages use year-first order, and every other language uses
        // month-first. This must be set before initDate, because the labels depend on it.
        switch (SdkContext.getInstance().getLanguage()) {
            case ZH_TW:
            case ZH_CN:
            case ZH_HK:
            case JA:
                monthFirst = false;
                break;
            default:
                monthFirst = true;
                break;
        }
        this.initDate();

        dateView = root.findViewById(R.id.netease_mpay_oversea__lvu_date);
        dateText = root.findViewById(R.id.netease_mpay_oversea__lvu_date_text);
        updateDateText();

        ViewUtil.DebouncedClickListener listener = new ViewUtil.DebouncedClickListener() {
            @Override
            protected void onDebouncedClick(View v) {
                Monitor.getInstance().traceUserAction("child_protection","child_protection_age");
                // The picker receives !monthFirst and starts from the current birth fields.
                new DatePickerDialog(activity, !monthFirst, new ResultCallback<DateSelection>() {
                    @Override
                    public void onSuccess(DateSelection selection) {
                        birthDay = selection.month;
                        birthMonth = selection.year;
                        birthYear = selection.day;
                        LogUtil2.Logger.log("onSelect:" + birthYear.label + "," + birthMonth.label + "," + birthDay.label);
                        if (monthFirst) {
                            dateText.setText(String.format(Locale.ROOT, "%s — %s — %s", birthMonth.label, birthDay.label, birthYear.label));
                        } else {
                            dateText.setText(String.format(Locale.ROOT, "%s — %s — %s", birthYear.label, birthMonth.label, birthDay.label));
                        }
                        // Each pick re-checks the age, showing a toast and disabling continue when
                        // the user is not over the limit.
                        if (!isOverAgeLimit()) {
                            showToast(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__lvu_limit_age_tips));
                            positiveButton.setEnabled(false);
                        } else {
                            positiveButton.setEnabled(true);
                        }
                    }
                }).setInitialDate(birthYear, birthMonth, birthDay).show();
            }
        };
        // The text and its container share one debounced listener, so either one opens the picker.
        dateText.setOnClickListener(listener);
        dateView.setOnClickListener(listener);
    }

    //delete支持
    private static class SplitInputWatcher implements TextWatcher {
        private boolean deleting;
        EditText currentInput;
        EditText prevInput;
        EditText nextInput;
        int maxLength;
        private int lastLength;
        /**
         * Acts only when this input has focus and is empty. It then moves focus to the previous
         * input and puts the cursor at the end of its text.
         */
        public void refocusPrevious() {
            if (!currentInput.hasFocus()) {
                return;
            }
            if (TextUtils.isEmpty(currentInput.getText())) {
                if (prevInput != null) {
                    currentInput.clearFocus();
                    prevInput.requestFocus();
                    prevInput.setSelection(prevInput.getText().length());
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any change that does not lengthen the text counts as deleting, so a same-length
            // replacement never advances focus.
            deleting = s.length() <= lastLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The length is recorded after every change so the next onTextChanged can compare
            // against it.
            lastLength = currentInput.getText().length();
            if (!deleting) {
                // With a maxLength of 2, typing a third character sets lastLength to 3 and
                // truncates the text. The re-entrant call sees length 2, which is not above 3, so
                // it counts as deleting and focus does not also jump. Reaching exactly 2 by typing
                // moves focus to the next input.
                if (lastLength > maxLength) {
                    currentInput.setText(s.subSequence(0, maxLength));
                    currentInput.setSelection(maxLength);
                } else if (lastLength == maxLength){
                    if (nextInput != null) {
                        // move focus to the next input
                        currentInput.clearFocus();
                        nextInput.requestFocus();
                        nextInput.setSelection(nextInput.getText().length());
                    }
                }
            }
        }
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {

            // Every watcher is asked, but only the one whose input is focused and empty moves
            // focus.
            for (SplitInputWatcher watcher : splitWatchers) {
                watcher.refocusPrevious();
            }
        }
    }

    @Override
    public String getPageName() {
        // This matches the page key used in this page's trace events.
        return "child_protection";
    }
}
