/*
 * Controls an activity that shows a kid-protection page named by the intent's "NAV_CONTENT" extra.
 * onCreate dismisses the shared loading dialog, sets the content layout and builds a PageManager.
 * It then submits a protection request using the session's current account or, if there is none,
 * the stored login for this game. Only when that request succeeds is the page built through
 * LoginViewFactory and switched in. A request error or an unknown page name reports failure to the
 * login callback and finishes the activity with RESULT_CANCELED. Back, key, touch and
 * activity-result events go to the current PageFragment.
 */
package com.netease.mpay.oversea.loginpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.netease.mpay.oversea.ErrorCode;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.net.ApiCallback;
import com.netease.mpay.oversea.net.ErrorInfo;
import com.netease.mpay.oversea.loginpage.kidprotect.KidProtectConfig;
import com.netease.mpay.oversea.protection.request.ProtectionSubmitTask;
import com.netease.mpay.oversea.account.model.AccountInfo2;
import com.netease.mpay.oversea.storage.AccountLoader;
import com.netease.mpay.oversea.login.model.LoginInfo;
import com.netease.mpay.oversea.ui.ActivityController;
import com.netease.mpay.oversea.ui.TransmissionData;
import com.netease.mpay.oversea.ui.page.PageFragment;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.ui.page.PageManager;
import com.netease.mpay.oversea.widget.LoadingDialog2;

public class LoginPageActivity extends ActivityController {
    /**
     * Created in onCreate; the null checks in the event handlers cover events that arrive before
     * it exists.
     */
    private  PageManager contentController;
    protected TransmissionData.LoginData loginData;

    public LoginPageActivity(Activity act, TransmissionData.LoginData loginData) {
        super(act);
        this.loginData = loginData;
    }



    /**
     * Runs from the protection request's success callback and builds the page with empty info. A
     * name the factory does not know gives null, which is reported as ERR_NETWORK before the
     * activity closes.
     */
    private void navigateTo(String nav) {
        PageItem pageItem = LoginViewFactory.createLoginViewFor(nav, "", loginData);
        if (pageItem != null) {
            contentController.switchTo(pageItem);
        } else {
            loginData.getCallback().onFailure(ErrorCode.ERR_NETWORK, null, 300);
            Intent data = new Intent();
            activity.setResult(Activity.RESULT_CANCELED, data);
            activity.finish();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Only a PageFragment can intercept back; with any other fragment type, or none, the press
        // is not consumed and false is returned.
        if (contentController != null && contentController.getCurrentFragment() != null) {
            if (contentController.getCurrentFragment() instanceof PageFragment) {
                PageFragment pageFragment = ((PageFragment) contentController.getCurrentFragment());
                return pageFragment.isBackIntercepted();
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contentController != null) {
            contentController.release();
        }
    }


    private void loadContent(String nav) {
        fetchAndNavigate(nav);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoadingDialog2.getInstance().dismiss();
        // Names the page to show; it is resolved only after the protection request succeeds.
        String navModed = activity.getIntent().getStringExtra("NAV_CONTENT");
        activity.setContentView(R.layout.netease_mpay_oversea__lvu_content);
        // Must exist before loadContent, because the success callback switches pages through it.
        contentController = PageManager.createSimple(activity);
        loadContent(navModed);

    }

    private void fetchAndNavigate(final String nav) {
        // the current session's account is preferred; otherwise the last stored login is used
        AccountInfo2 accountInfo = SdkContext.getSessionState().getCurrentAccount();
        // Both stay null when there is neither a session account nor stored login info.
        String userId = null;
        String token = null;
        if (accountInfo != null) {
            userId = accountInfo.id;
            token = accountInfo.token;
        } else {
            AccountLoader accountLoader = new AccountLoader(activity, SdkContext.getInstance().getGameId());
            LoginInfo loginInfo = accountLoader.query().getLoginInfo();
            if (loginInfo != null) {
                userId = loginInfo.uid;
                token = loginInfo.token;
            }
        }
        ProtectionSubmitTask protectionSubmitTask = new ProtectionSubmitTask(activity, loginData.loginType, userId, token, new ApiCallback<KidProtectConfig>() {
            @Override
            public void onSuccess(KidProtectConfig result) {
                navigateTo(nav);
            }

            @Override
            public void onError(int statColumn, ErrorInfo error) {
                Intent data = new Intent();
                // The listener call is wrapped so that an exception thrown by it still lets the
                // cancelled result be set and the activity finish.
                try {
                    loginData.getCallback().onFailure(error.code, error.message, 300);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                activity.setResult(Activity.RESULT_CANCELED, data);
                activity.finish();
            }
        });
        protectionSubmitTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results reach only a current fragment that is a PageFragment; otherwise they
        // are dropped after the base handling.
        if (contentController != null && contentController.getCurrentFragment() instanceof PageFragment) {
            ((PageFragment) contentController.getCurrentFragment()).dispatchActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        if (contentController != null && contentController.getCurrentFragment() != null) {
            ((PageFragment) contentController.getCurrentFragment()).dispatchKeyEvent(event);

        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (contentController != null && contentController.getCurrentFragment() != null) {
            ((PageFragment) contentController.getCurrentFragment()).dispatchTouchEvent(event);
        }
    }

}
