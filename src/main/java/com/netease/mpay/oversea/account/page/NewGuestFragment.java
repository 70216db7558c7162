/*
 * Shows the page for starting a new game as a fresh guest, with a tip and a confirm button. The
 * stored login for the current game id is loaded when the view is built and again on resume, and
 * the confirm check depends on it. With no saved uid or token it posts the guest login at once.
 * With a saved guest or unknown login it goes through runIfAllowed, and otherwise it asks for
 * confirmation first. The login result comes back through onActivityResult under request code 27.
 */
package com.netease.mpay.oversea.account.page;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.event.LoginEvent;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.LoginResultHandler;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.ViewUtil;

public class NewGuestFragment extends BasePage {

    /**
     * Last stored login for this game. A null value, or one with an empty uid and token, counts as
     * no prior account.
     */
    private LoginInfo accountInfo;

    @Override
    public void resume() {
        // Reloaded on each resume so the check on confirm sees any login made while the page was
        // away.
        accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId()).query().getLoginInfo();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.netease_mpay_oversea__new_guest, container, false);
        TextView title = root.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        // The title comes from the page manager's current item text.
        title.setText(pageManager.getCurrentItem().text);

        accountInfo = new AccountLoader(activity, SdkContext.getInstance().getGameId())
                .query().getLoginInfo();
        TextView tip = root.findViewById(R.id.netease_mpay_oversea__new_guest_tips);
        tip.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__start_new_game_tips));
        Button confirm = root.findViewById(R.id.netease_mpay_oversea__positive_button);
        ViewUtil.setDefaultRipple(confirm.getBackground(), confirm);
        confirm.setText(PluginHelper.getStringById(activity, R.string.netease_mpay_oversea__confirm_continue));
        confirm.setOnClickListener(new SafeClickListener() {
            @Override
            protected void onSafeClick(View v) {
                // The login request is wrapped in a Runnable so the branches below can run it
                // directly or hand it to runIfAllowed or the confirm dialog.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // Request code 27 ties this event to the result handled in
                        // onActivityResult. The platform type START_NEW_GAME is passed with no
                        // extra data.
                        requestHandle.post(new LoginEvent(27, LoginType.GUEST,
                                new TransmissionData.LoginData(com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME, null)));
                    }
                };
                // An existing account needs confirmation before a new guest is created
                if (accountInfo != null && (!TextUtils.isEmpty(accountInfo.uid) || !TextUtils.isEmpty(accountInfo.token))) {
                    // A guest or unknown saved login skips the confirm dialog and only needs
                    // runIfAllowed.
                    if (LoginType.GUEST == accountInfo.loginType || LoginType.UNKNOWN == accountInfo.loginType) {
                        runIfAllowed(task, com.netease.mpay.oversea.platform.LoginType.START_NEW_GAME);
                    } else {
                        showConfirmDialog(task, accountInfo);
                    }

                } else {
                    // With no saved uid or token the login starts without any prompt.
                    task.run();
                }
            }
        }.toClickListener());
        return root;
    }

    @Override
    public String getPageName() {
        return "create_new_guest";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 27 are handled here, and other codes are left to BasePage.
        if (27 == requestCode) {
            LoginResultHandler.Result2 result = loadingDialog.parseResult(data);
            // A null or cancelled result is dropped without finishing.
            if (result != null && LoginResultHandler.ResultType.CANCEL != result.resultType) {

                // On success a loading page built from loginData is flagged and shown before the
                // result is passed on. Other non-cancel results are finished without switching
                // pages.
                if (LoginResultHandler.ResultType.LOGIN_SUCCESS == result.resultType) {
                    PageItem newItem = PageItem.createLoading(loginData);
                    newItem.setFlag(true);
                    pageManager.switchTo(newItem);
                }
                loadingDialog.finishWithResult(result, loginData.getCallback());
            }
        }

    }
}
