/*
 * Builds the security-mail settings page and routes each tapped entry to the right flow.
 * createView loads the stored account's login info, inflates the layout and fills a vertical
 * RecyclerView through refreshItems. The entries shown depend on whether the account has a
 * security email: a modify or a set entry, then a retrieve entry, then an unbind entry only when
 * an email exists and the session is unrestricted. Entry callbacks go through bindEmail,
 * replacePassportEmail or verifyThenRun, which show a dialog, open a login page or hand the item
 * to the page manager. A successful login result for request code 27 reloads the account and
 * rebuilds the list in place.
 */
package com.netease.mpay.oversea.emailpassword;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.EmailLoginPage;
import com.netease.mpay.oversea.ui.PassportLoginPage;
import com.netease.mpay.oversea.ui.LoginFlowHelper;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.list.SpacingDecoration;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.Alerter;
import com.netease.mpay.oversea.widget.LoadingDialog2;
import com.netease.mpay.oversea.widget.LogUtil2;
import com.netease.mpay.oversea.widget.SafeClickListener;

import java.util.ArrayList;

public class SecurityMailFragment extends BasePage {
    /**
     * Loaded in createView and reloaded after a successful login result; every use checks it for
     * null first, and null is handled like an account with no security email.
     */
    private LoginInfo userInfo;
    private RecyclerView recyclerView;
    private View rootView;
    private MailEntryAdapter adapter;
    /**
     * Refilled in place by refreshItems rather than replaced, and handed to the adapter when the
     * adapter is created.
     */
    private ArrayList<PageItem> items;

    /**
     * Returns early until createView has assigned rootView, so calling it before inflation leaves
     * items untouched, possibly still null.
     */
    private void refreshItems() {
        if (rootView == null) {
            return;
        }
        // The label that shows the current security address, hidden when there is none.
        TextView sendTo = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__safe_mail);
        if (items == null) {
            items = new ArrayList<>();
        } else {
            items.clear();
        }
        // An empty address counts as unset: with securityEmail "" the label is hidden and the set
        // entry is added instead of the modify entry.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.securityEmail)) {
            sendTo.setVisibility(View.VISIBLE);
            sendTo.setText(PluginHelper.getFormattedString(activity, R.string.netease_mpay_oversea__safe_mail_current, userInfo.securityEmail));
            items.add(SecurityMailItems.createModifyItem(activity, loginData, new PageItem.ItemCallback() {
                @Override
                public void onItemChanged(PageItem item) {
                    replacePassportEmail(item);
                }
            }));
        } else {
            sendTo.setVisibility(View.GONE);
            items.add(SecurityMailItems.createSettingItem(activity, loginData, new PageItem.ItemCallback() {
                @Override
                public void onItemChanged(PageItem item) {
                    bindEmail(item);
                }
            }));
        }

        // The retrieve entry is added in both branches, so the list always holds it in second
        // place.
        items.add(SecurityMailItems.createRetrieveItem(activity, loginData, new PageItem.ItemCallback() {
            @Override
            public void onItemChanged(PageItem item) {
                verifyThenRun(item);
            }
        }));
        if (null != userInfo && !TextUtils.isEmpty(userInfo.securityEmail)) {
            // Unbinding needs both a bound address and an unrestricted session; otherwise the list
            // holds only two entries.
            if (SdkContext.getSessionState().isUnrestricted()) {
                items.add(SecurityMailItems.createUnbindItem(activity, loginData, new PageItem.ItemCallback() {
                    @Override
                    public void onItemChanged(PageItem item) {
                        navigateTo(item);
                    }
                }));
            }
        }
        // Null on the first call from createView, because the adapter is built after refreshItems;
        // later calls from onActivityResult notify it of the rebuilt list.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the set entry in one of three ways: a passport-upgrade dialog, an email login page,
     * or a direct switch to the entry's page.
     */
    private void bindEmail(final PageItem item) {
        // When a passport upgrade is required, the hint depends on whether the account already
        // lists passport among its available types.
        if (SdkContext.getSessionState().shouldUpgradePassport()) {
            boolean replace = false;
            if (null != userInfo) {
                replace = userInfo.availableTypes.contains(LoginType.NT_PASSPORT);
            }
            String buttonText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String hint = PluginHelper.getStringById(activity, replace ? R.string.netease_mpay_oversea__backup_email_replace_with_passport_hint : R.string.netease_mpay_oversea__backup_email_guide_to_bind_passport_hint);
            // Final copy of replace so the dialog listener can capture it.
            final boolean passportBound = replace;
            Alerter dialog = Alerter.Builder.nonCancelableDialog(activity, hint, buttonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without a bound passport, guide the user to bind one first
                    if (!passportBound) {
                        // Opens passport login for the bind purpose with the passport channel; the
                        // result goes to a LoginResultHandler, which is how onActivityResult later
                        // sees a login result.
                        PassportLoginPage passportLoginPage = new PassportLoginPage(activity, pageManager, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.SECURITY_EMAIL_BIND, null).setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_PASSPORT), new LoginResultHandler(activity, false));
                        passportLoginPage.show();
                    }
                }
            });
            dialog.runPendingTask();
        } else {
            // Without an upgrade requirement, email login is used when that type is enabled, and
            // the entry's own page is opened otherwise.
            if (SdkContext.getSessionState().isLoginTypeEnabled(com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL)) {
                EmailLoginPage emailLoginPage = new EmailLoginPage(activity, pageManager, new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.SECURITY_EMAIL_BIND, null).setChannel(com.netease.mpay.oversea.login.model.LoginType.NT_EMAIL), new LoginResultHandler(activity, false));
                emailLoginPage.show();
            } else {
                navigateTo(item);
            }
        }
    }

    /**
     * Handles the modify entry: only the combination of a required upgrade and an account with
     * passport among its available types shows the dialog; every other case opens the entry's
     * page.
     */
    private void replacePassportEmail(final PageItem item) {
        boolean passportLogin = false;
        if (null != userInfo) {
            passportLogin = userInfo.availableTypes.contains(LoginType.NT_PASSPORT);
        }
        if (SdkContext.getSessionState().shouldUpgradePassport() && passportLogin) {
            String buttonText = PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_sure);
            String hint = PluginHelper.getStringById(activity, passportLogin ? R.string.netease_mpay_oversea__backup_email_replace_with_passport_hint : R.string.netease_mpay_oversea__backup_email_guide_to_bind_passport_hint);
            // No click listener is passed, so confirming this dialog does not open the entry's
            // page.
            Alerter dialog = Alerter.Builder.nonCancelableDialog(activity, hint, buttonText, null);
            dialog.runPendingTask();
        } else {
            navigateTo(item);
        }
    }

    /**
     * Skipped when the activity is gone or finishing; otherwise reports a logout result carrying
     * the error and the current login type through the loading dialog to the login data's
     * callback.
     */
    private void showLoginResult(ErrorInfo errorInfo) {
        if (activity != null && !activity.isFinishing()) {
            loadingDialog.finishWithResult(new LoginResultHandler.LogoutResult(loginData.loginType, errorInfo), loginData.getCallback());
        }
    }

    /**
     * The order matters: userInfo must be loaded and rootView assigned before refreshItems, and
     * refreshItems must run before the adapter is built from items.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
        userInfo = accountLoader.query().getLoginInfo();
        rootView = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_home, container, false);
        final ImageView backButton = (ImageView) rootView.findViewById(R.id.netease_mpay_oversea__title_bar_back);
        backButton.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // Going back and logging the "return" click happen on the same tap.
                pageManager.goBack();
                MCountTracker.getInstance().logViewClicked(backButton.getContext(), "return");
            }
        }.toClickListener());

        TextView title = (TextView) rootView.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        title.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__safe_mail));

        refreshItems();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.netease_mpay_oversea__safe_mail_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The same padding value is passed as both spacing arguments of the decoration.
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.netease_mpay_oversea__padding_4);
        SpacingDecoration itemDecoration = new SpacingDecoration(RecyclerView.VERTICAL, padding, padding);
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new MailEntryAdapter(activity, items);
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Returns true so the back press counts as handled after the page manager goes back.
     */
    @Override
    public boolean onBackPressed() {
        pageManager.goBack();
        return true;
    }

    /**
     * Handles the retrieve entry: guest accounts must pass the login flow helper first, and any
     * other account, or a missing one, switches to the entry's page at once.
     */
    private void verifyThenRun(final PageItem item) {
        if (null != userInfo) {
            // Guest accounts go through the login flow helper before continuing
            if (LoginType.GUEST == userInfo.loginType || LoginType.GUEST.getCode() == userInfo.loginType.getCode()) {
                LoginFlowHelper helper = new LoginFlowHelper();
                helper.start(activity, SdkContext.getInstance().getGameId(), loginData.loginType, userInfo, new LoginFlowHelper.LoginFlowListener() {
                    @Override
                    public void onError(ErrorInfo info) {
                        // Each listener outcome dismisses the shared loading dialog; only
                        // onContinue goes on to the entry's page.
                        LoadingDialog2.getInstance().dismiss();
                        if(null != activity && !activity.isFinishing()) {
                            Alerter.ConfirmCallback callback = new Alerter.ConfirmCallback() {
                                @Override
                                public void onConfirm() {
                                }
                            };
                            // The alert is built from the error info; the confirm callback does
                            // nothing, so confirming just leaves the user on this page.
                            Alerter dialog = Alerter.Builder.createFromConfig(activity, info, callback);
                            dialog.runPendingTask();
                        }
                    }

                    @Override
                    public void onCancel() {
                        LoadingDialog2.getInstance().dismiss();
                    }

                    @Override
                    public void onContinue() {
                        LoadingDialog2.getInstance().dismiss();
                        navigateTo(item);
                    }
                });
                // Stops here so navigation for guests happens only through onContinue and never
                // twice.
                return;
            }
        }
        navigateTo(item);
    }

    /**
     * Every entry path ends here, passing the tapped item to the page manager.
     */
    private void navigateTo(PageItem item) {
        super.pageManager.switchTo(item);
    }

    @Override
    public String getPageName() {
        // True whenever a non-empty security email is stored, whatever the login state; it picks
        // between two tracking page names.
        boolean loggedIn = null != userInfo && !TextUtils.isEmpty(userInfo.securityEmail);
        return loggedIn ? "backup_email_set" : "backup_email_unset";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil2.Logger.log("onActivityResult");
        // Only request code 27 is handled; other codes stop after the base class call and the log
        // line.
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            if (null == result) {
                return;
            }
            // A logout result is read as an ErrorResult so its error info can be reported.
            if (LoginResultHandler.ResultType.LOGOUT == result.resultType) {
                showLoginResult(((LoginResultHandler.ErrorResult) result).errorInfo);
            } else if (LoginResultHandler.ResultType.LOGIN_SUCCESS == result.resultType) {
                LogUtil2.Logger.log("onActivityResult:Success");
                // On success the session is marked initialized, the account is reloaded and the
                // list rebuilt, so a newly bound address switches the set entry to a modify entry.
                SdkContext.getSessionState().setInitialized(true);
                final AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
                userInfo = accountLoader.query().getLoginInfo();
                refreshItems();
            }
        }
    }
}
