/*
 * Shows the final page of a security mail flow. createView sets the title from pageInfo.text and a
 * success message chosen by pageItem.mode. The confirm button posts FlagEvent(true) through
 * requestHandle for mode 145 and reopens the "security_email" page for any other mode. getPageName
 * maps the same modes to tracking names.
 */
package com.netease.mpay.oversea.emailpassword;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.event.FlagEvent;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.page.BasePage;
import com.netease.mpay.oversea.widget.SafeClickListener;

public class  MailResultFragment extends BasePage {

    @Override
    public String getPageName() {
        // Returns null before pageItem is set. Mode 145 reports the same name as 103, and any
        // other mode gets an empty string.
        if (this.pageItem == null) {
            return null;
        }
        int i = this.pageItem.mode;
        if (i == 103) {
            return "set_backup_email_success";
        }
        if (i == 115) {
            return "modify_backup_email_success";
        }
        if (i == 145) {
            return "set_backup_email_success";
        }
        if (i == 133) {
            return "unbind_backup_email_success";
        }
        return "";
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.netease_mpay_oversea__security_mail_result, container, false);
        TextView titleView = (TextView) view.findViewById(R.id.netease_mpay_oversea__title_bar_title);
        titleView.setText(this.pageInfo.text);

        TextView textView = (TextView) view.findViewById(R.id.netease_mpay_oversea__tips);
        // Modes 103 and 145 share the setting-success message. Modes outside 103, 115, 133 and 145
        // keep whatever tips text the layout defines.
        switch (this.pageItem.mode) {
            case 103:
                textView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_setting_success));
                break;
            case 145:
                textView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_setting_success));
                break;
            case 115:
                textView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_edit_success));
                break;
            case 133:
                textView.setText(PluginHelper.getStringById(this.activity, R.string.netease_mpay_oversea__safe_mail_unbind_success));
                break;
        }

        final Button finishButton = (Button) view.findViewById(R.id.netease_mpay_oversea__positive_button);
        finishButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Mode 145 reports completion as an event instead of returning to the menu. The
                // else has no braces, so only openByKey depends on the mode, and "confirm" is
                // logged on both paths.
                if(pageItem.mode == 145) {
                    requestHandle.post(new FlagEvent(true));
                }else
                    pageManager.openByKey("security_email");
                MCountTracker.getInstance().logViewClicked(finishButton.getContext(), "confirm");
            }
        });

        return view;
    }
}
