/*
 * Maps a short page name to the fully qualified class name of the fragment that shows that page,
 * falling back to a web content page for unrecognised names.
 */
package com.netease.mpay.oversea.ui.page;

import com.netease.mpay.oversea.account.email.page.EmailUpdatePage;
import com.netease.mpay.oversea.account.page.BindAccountFragment;
import com.netease.mpay.oversea.account.page.LoadingFragment;
import com.netease.mpay.oversea.account.page.NavigationFragment;
import com.netease.mpay.oversea.account.page.NewGuestFragment;
import com.netease.mpay.oversea.account.page.SwitchAccountFragment;
import com.netease.mpay.oversea.account.page.UserCenterFragment;
import com.netease.mpay.oversea.account.page.WebContentFragment;
import com.netease.mpay.oversea.emailpassword.EmailPasswordFragment;
import com.netease.mpay.oversea.emailpassword.MailInputFragment;
import com.netease.mpay.oversea.emailpassword.MailResultFragment;
import com.netease.mpay.oversea.emailpassword.SecurityMailCodeFragment;
import com.netease.mpay.oversea.emailpassword.SecurityMailFragment;
import com.netease.mpay.oversea.protection.ui.ChildProtectionFragment;

public class PageRouter {
    public static String resolvePageClassName(String strSubName) {
        // The names are compared in order, and the first match wins. The five names
        // restore_account, setting, unbind, security_input_mail and modify all open
        // MailInputFragment. Any name not listed, such as an empty string, falls through to
        // WebContentFragment. A null name throws NullPointerException at the first equals.
        return strSubName.equals("home") ? UserCenterFragment.class.getName() :
                strSubName.equals("switch") ? SwitchAccountFragment.class.getName() :
                        strSubName.equals("new_game") ? NewGuestFragment.class.getName() :
                                strSubName.equals("bind") ? BindAccountFragment.class.getName() :
                                        strSubName.equals("navigation") ? NavigationFragment.class.getName() :
                                                strSubName.equals("loading") ? LoadingFragment.class.getName() :
                                                        strSubName.equals("security_email") ? SecurityMailFragment.class.getName() :
                                                                strSubName.equals("restore_account") || strSubName.equals("setting") || strSubName.equals("unbind") ||
                                                                        strSubName.equals("security_input_mail") || strSubName.equals("modify") ?
                                                                        MailInputFragment.class.getName() :
                                                                        strSubName.equals("email_update") ? EmailUpdatePage.class.getName() :
                                                                                strSubName.equals("security_input_code") ? SecurityMailCodeFragment.class.getName() :
                                                                                        strSubName.equals("security_result") ? MailResultFragment.class.getName() :
                                                                                                strSubName.equals("restore_set_pwd") ? EmailPasswordFragment.class.getName() :
                                                                                                        strSubName.equals("lvu_person_info") ? ChildProtectionFragment.class.getName() : WebContentFragment.class.getName();
    }
}
