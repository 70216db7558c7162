/*
 * Callbacks for friend and account query results: three deliver AccountInfo lists, and one
 * delivers the player's own AccountInfo.
 */
package com.netease.ntunisdk.base;

import java.util.List;

public interface OnQueryFriendListener {
    void onQueryFriendListRes(List<AccountInfo> friends);

    void onQueryFriendListInGameRes(List<AccountInfo> friends);

    void onQueryAvailablesInviteesRes(List<AccountInfo> invitees);

    void onQueryMyAccountRes(AccountInfo myAccount);
}
