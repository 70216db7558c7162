/*
 * Shows the email-entry step of the security mail flows, choosing hint, tips and sometimes the
 * title from pageItem.mode. createView loads the stored LoginInfo for the current game, builds the
 * page and wires the buttons. Pressing the positive button validates the address and stores it in
 * a new loginData. It then shows the shared LoadingDialog2 and sends a code request through
 * submitEmailBind or, for mode 142 on a passport-capable account, bindEmailWithPassport. Every
 * request callback first dismisses that dialog. It then advances with markStepComplete, shows an
 * alert and stays, or ends the flow through loadingDialog.finishWithResult with the flow's
 * callback. Both back paths return to pageInfo.group when it is "home" or "switch", and otherwise
 * to the "security_email" page.
 */
package com.netease.mpay.oversea.emailpassword;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.platform.LoginType;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.login.task2.BaseLoginHandler;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.data.LoginResult2;
import com.netease.mpay.oversea.h.system.NetworkUtil;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageInfo;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.verify.task.SendLoginCodeTask;
import com.netease.mpay.oversea.verify.task.SendSecurityEmailCodeTask;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class MailInputFragment extends BasePage {
    /**
     * Set in createView from the stored account. It can be null, in which case the request tasks
     * get empty uid and token strings and the passport-specific tips and routes are never chosen.
     */
    private LoginInfo loginInfo;
    private EditText mailInput;

    @Override
    public String getPageName() {
        // Returns null until createView has loaded loginInfo, or when no account is stored. Modes
        // not listed here, including 141 and 142, get an empty name.
        if (this.loginInfo == null) {
            return null;
        }
        int i = this.pageItem.mode;
        if (i == 101) {
            return "set_backup_email_enter";
        }
        if (i == 111) {
            return "modify_backup_email_enter";
        }
        if (i == 113) {
            return "modify_backup_email_change";
        }
        if (i == 121) {
            return "recover_enter";
        }
        if (i == 131) {
            return "unbind_backup_enter";
        }
        return "";
    }

    @Override
    public boolean onBackPressed() {
        PageItem pageItem = this.pageItem;
        if (pageItem != null) {
            int i = pageItem.mode;
            // For modes 141 and 142 with no group, the back press is not consumed, so the caller
            // handles it.
            if ((i == 141 || i == 142) && TextUtils.isEmpty(this.pageItem.group)) {
                return false;
            }
        }
        PageInfo pageInfo = this.pageInfo;
        if (pageInfo != null) {
            String str = pageInfo.group;
            // Null-checked first because pageInfo.group is optional; any group other than "home"
            // or "switch" falls through to the security mail menu.
            if (str != null && (str.equals("home") || this.pageInfo.group.equals("switch"))) {
                this.pageManager.openByKey(this.pageInfo.group);
                return true;
            }
        }
        this.pageManager.openByKey("security_email");
        return true;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Loads the stored account for the current game id; the rest of the page checks the
        // resulting loginInfo for null before reading uid, token or availableTypes.
        this.loginInfo = new AccountLoader(this.activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_input, container, false);
        final ImageView imageView = (ImageView) view.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        imageView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                PageInfo pageInfo = MailInputFragment.this.pageInfo;
                // Mirrors onBackPressed, but it has no exception for modes 141 and 142, and it
                // also logs a "return" click.
                if (pageInfo == null || pageInfo.group == null || !(MailInputFragment.this.pageInfo.group.equals("home") || MailInputFragment.this.pageInfo.group.equals("switch"))) {
                    MailInputFragment.this.pageManager.openByKey("security_email");
                } else {
                    MailInputFragment.this.pageManager.openByKey(MailInputFragment.this.pageInfo.group);
                }
                MCountTracker.getInstance().logViewClicked(imageView.getContext(), "return");
            }
        });
        // An empty pageItem.group hides the back button in every mode, while onBackPressed
        // declines the press only for modes 141 and 142.
        if (TextUtils.isEmpty(this.pageItem.group)) {
            imageView.setVisibility(View.GONE);
        }
        TextView titleView = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        // The default title is pageInfo.text; mode 141 replaces it below.
        titleView.setText(this.pageInfo.text);
        TextView tipsView = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        this.mailInput = (EditText) view.findViewById(R.id.netease_mpay_oversea__mail_input);
        this.editTexts.add(this.mailInput);
        // One builder serves whichever case runs, and each case appends to it at most once, so
        // tips never mix text from two modes.
        StringBuilder sb = new StringBuilder();
        switch (this.pageItem.mode) {
            case 101:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_setting_hint));
                tipsView.setText(sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_setting_tips)).append("\n").append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_promise)).toString());
                break;
            case 111:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                tipsView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_edit_email_tips));
                break;
            case 113:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_new_hint));
                tipsView.setText(sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_setting_tips)).append("\n").append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_promise)).toString());
                break;
            case 121:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                // A bind count of 0 selects the plain recovery tip; any other count selects the
                // variant for accounts with bindings.
                if (SdkContext.getSessionState().getBindCount() == 0) {
                    sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_tips));
                } else {
                    sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_with_bind_tips));
                }
                tipsView.setText(sb.toString());
                break;
            case 131:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                tipsView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_unbind_email_tips));
                break;
            case 141:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_retrieving_hint));
                titleView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__set_security_verify));
                tipsView.setText(sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__security_verify_set_email_hint)).toString());
                break;
            case 142:
                this.mailInput.setHint(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__lvu_input_email_hint));
                // Two different LoginType types meet here: loginData.loginType uses the platform
                // enum, while availableTypes holds the login-model enum. Together they give four
                // tips: unbind flow with or without passport, and any other flow with or without
                // passport.
                if (LoginType.BIND_FOR_UNBIND == this.loginData.loginType) {
                    if (this.loginInfo != null && this.loginInfo.availableTypes.contains(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT)) {
                        sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__security_verify_unbind_input_passport_hint));
                    } else {
                        sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__security_verify_unbind_input_email_hint));
                    }
                } else if (this.loginInfo != null && this.loginInfo.availableTypes.contains(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT)) {
                    sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__inherit_verify_passport));
                } else {
                    sb.append(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__inherit_verify_email));
                }
                tipsView.setText(sb.toString());
                break;
        }
        final TextView textView = (TextView) view.findViewById(R.id.netease_mpay_oversea__email_delete);
        // The clear control starts hidden and is shown only while the field has text, as the
        // TextWatcher below keeps in step.
        textView.setVisibility(View.GONE);
        textView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                MailInputFragment.this.mailInput.setText("");
            }
        });
        final Button button = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        button.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View view) {
                String trim = MailInputFragment.this.mailInput.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    // The toast repeats the field's current hint, so the prompt matches the mode
                    // chosen in the switch above.
                    Alerter.Builder.toast(MailInputFragment.this.activity, MailInputFragment.this.mailInput.getHint().toString()).runPendingTask();
                } else if (!NetworkUtil.isValidEmail(trim)) {
                    Alerter.Builder.toast(MailInputFragment.this.activity, PluginHelper.getStringById(MailInputFragment.this.activity, R.string.netease_mpay_oversea__safe_mail_format_error)).runPendingTask();
                } else {
                    MailInputFragment mailInputFragment = MailInputFragment.this;
                    // loginData is replaced rather than edited: the new one keeps the login type
                    // and callback but carries the entered address. Both request methods and
                    // markStepComplete read this new object.
                    mailInputFragment.loginData = new TransmissionData.LoginData(mailInputFragment.loginData.loginType, trim, MailInputFragment.this.loginData.getCallback());
                    // The dialog is shown before any request starts; every callback and every path
                    // in both request methods that sends nothing dismisses it.
                    LoadingDialog2.getInstance().show(MailInputFragment.this.activity);
                    // The passport route is used only when all three hold: an account is stored,
                    // it lists NT_PASSPORT, and the mode is 142. Any other case goes to
                    // submitEmailBind.
                    if (MailInputFragment.this.loginInfo == null || !MailInputFragment.this.loginInfo.availableTypes.contains(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT) || MailInputFragment.this.pageItem.mode != 142) {
                        MailInputFragment.this.submitEmailBind();
                    } else {
                        MailInputFragment.this.bindEmailWithPassport();
                    }
                }
                // "next" is logged on every press, including presses rejected by the empty or
                // format checks.
                MCountTracker.getInstance().logViewClicked(button.getContext(), "next");
            }
        });
        this.mailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str;
                if (editable != null) {
                    // A null Editable is treated as empty text, which hides the clear control.
                    str = editable.toString();
                } else {
                    str = "";
                }
                if (!TextUtils.isEmpty(str)) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        });
        MCountTracker.getInstance().trackViewClicked2(this.mailInput, "enter_email");
        return view;
    }

    // Opens the next page of the security mail flow, if there is one.
    private void markStepComplete() {
        // The next page is chosen from the current item and the loginData just rebuilt with the
        // entered address. A null result leaves the user on this page, where the dialog has
        // already been dismissed.
        PageItem nextStep = SecurityMailItems.nextStep(this.pageItem, this.loginData);
        if (nextStep == null) {
            return;
        }
        // The busy flag is set on the next item before switching to it.
        nextStep.busy = true;
        this.pageManager.switchTo(nextStep);
    }

    private void submitEmailBind() {
        // The handler is built with the login type of the loginData that exists now, which is the
        // rebuilt one from the click handler.
        SendSecurityEmailCodeTask sendSecurityEmailCodeTask = new SendSecurityEmailCodeTask(this.activity, SdkContext.getInstance().getGameId(), this.loginInfo != null ? this.loginInfo.uid : "", this.loginInfo != null ? this.loginInfo.token : "", new BaseLoginHandler<LoginResult2>(this.activity, SdkContext.getInstance().getGameId(), this.loginData.loginType) {
            @Override
            public void onSuccess(LoginResult2 loginResult2) {
                // Success moves on to the next page without ending the flow.
                LoadingDialog2.getInstance().dismiss();
                MailInputFragment.this.markStepComplete();
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                // The result is delivered only while the activity is alive and not finishing.
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    // A failure ends the whole flow with a LogoutResult sent to the flow's
                    // callback; onError below does the same.
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(MailInputFragment.this.loginData.loginType, errorInfo), MailInputFragment.this.loginData.getCallback());
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(MailInputFragment.this.loginData.loginType, errorInfo), MailInputFragment.this.loginData.getCallback());
                }
            }

            @Override
            public void onErrorCode(int i, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    // A coded error only shows an alert whose confirm does nothing, so the user
                    // stays on this page and can edit the address and retry.
                    Alerter.Builder.createFromConfig(MailInputFragment.this.activity, errorInfo, new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                        }
                    }).runPendingTask();
                }
            }

            @Override
            public void onLoginSuccess(String str, AccountInfo2 accountInfo2) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    // The account's login type is overwritten to GUEST before the success result
                    // is handed to the flow's callback.
                    accountInfo2.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(MailInputFragment.this.loginData.loginType, str, accountInfo2), MailInputFragment.this.loginData.getCallback());
                }
            }
        });
        // Each mode sends a different kind of code request, all keyed by loginData.sessionId.
        switch (this.pageItem.mode) {
            case 101:
                sendSecurityEmailCodeTask.sendForBind(this.loginData.sessionId).execute();
                return;
            case 111:
            // Mode 112 shares the modify request with 111.
            case 112:
                sendSecurityEmailCodeTask.sendForModify(this.loginData.sessionId).execute();
                return;
            case 113:
                sendSecurityEmailCodeTask.sendForNewEmail(this.loginData.sessionId).execute();
                return;
            case 121:
                sendSecurityEmailCodeTask.sendForRecover(this.loginData.sessionId).execute();
                return;
            case 131:
                sendSecurityEmailCodeTask.sendForUnbind(this.loginData.sessionId).execute();
                return;
            case 141:
                // Modes 141 and 142 each split on whether the flow is BIND_FOR_MIGRATE; every
                // other login type takes the unbind request.
                if (LoginType.BIND_FOR_MIGRATE == this.loginData.loginType) {
                    sendSecurityEmailCodeTask.sendForMigrateSetup(this.loginData.sessionId).execute();
                    return;
                } else {
                    sendSecurityEmailCodeTask.sendForUnbindSetup(this.loginData.sessionId).execute();
                    return;
                }
            case 142:
                if (LoginType.BIND_FOR_MIGRATE == this.loginData.loginType) {
                    sendSecurityEmailCodeTask.sendForMigrateVerify(this.loginData.sessionId).execute();
                    return;
                } else {
                    sendSecurityEmailCodeTask.sendForUnbindVerify(this.loginData.sessionId).execute();
                    return;
                }
            default:
                // Any other mode sends nothing, so no callback would dismiss the dialog; it is
                // closed here instead.
                LoadingDialog2.getInstance().dismiss();
                return;
        }
    }

    private void bindEmailWithPassport() {
        // The callbacks behave exactly as in submitEmailBind; only the task type and its request
        // methods differ.
        SendLoginCodeTask sendLoginCodeTask = new SendLoginCodeTask(this.activity, SdkContext.getInstance().getGameId(), this.loginInfo != null ? this.loginInfo.uid : "", this.loginInfo != null ? this.loginInfo.token : "", new BaseLoginHandler<LoginResult2>(this.activity, SdkContext.getInstance().getGameId(), this.loginData.loginType) {
            @Override
            public void onSuccess(LoginResult2 loginResult2) {
                LoadingDialog2.getInstance().dismiss();
                MailInputFragment.this.markStepComplete();
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(MailInputFragment.this.loginData.loginType, errorInfo), MailInputFragment.this.loginData.getCallback());
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(MailInputFragment.this.loginData.loginType, errorInfo), MailInputFragment.this.loginData.getCallback());
                }
            }

            @Override
            public void onErrorCode(int i, ErrorInfo errorInfo) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    Alerter.Builder.createFromConfig(MailInputFragment.this.activity, errorInfo, new Alerter.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                        }
                    }).runPendingTask();
                }
            }

            @Override
            public void onLoginSuccess(String str, AccountInfo2 accountInfo2) {
                LoadingDialog2.getInstance().dismiss();
                if (MailInputFragment.this.activity != null && !MailInputFragment.this.activity.isFinishing()) {
                    accountInfo2.loginType = com.netease.mpay.oversea.login.model.LoginType.GUEST;
                    MailInputFragment.this.loadingDialog.finishWithResult(new LoginResultHandler.LoginSuccessResult(MailInputFragment.this.loginData.loginType, str, accountInfo2), MailInputFragment.this.loginData.getCallback());
                }
            }
        });
        // The click handler calls this only in mode 142, but any other mode still closes the
        // dialog, because no request is sent.
        if (this.pageItem.mode != 142) {
            LoadingDialog2.getInstance().dismiss();
        } else if (LoginType.BIND_FOR_MIGRATE == this.loginData.loginType) {
            // A BIND_FOR_MIGRATE flow sends a migrate code; any other login type sends an unbind
            // code.
            sendLoginCodeTask.sendForMigrate(this.loginData.sessionId).execute();
        } else {
            sendLoginCodeTask.sendForUnbind(this.loginData.sessionId).execute();
        }
    }
}
