/*
 * Holds one linked platform account: provider, channel, player id and name, latest auth code, and
 * its user ids.
 */
package com.netease.mpay.oversea.link;

import com.netease.mpay.oversea.login.model.LoginType;

import java.util.ArrayList;

public class LinkAccountInfo {
    public String providerName;
    public String playerId;
    public LoginType platform;
    public String displayName;
    public String authCode;

    /**
     * Filled by restoreAccount; createParams2 sends only the first entry.
     */
    public ArrayList<String> userIds;

    public boolean available = true;

    public LinkAccountInfo(String providerName, LoginType platform) {
        this.providerName = providerName;
        this.platform = platform;
        this.userIds = new ArrayList<>();
    }
}
