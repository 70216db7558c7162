// Stands in for DMM OLG-ID SDK's DmmConfigureCallback (not served).
package com.dmm.android.sdk.olgid;

public interface DmmConfigureCallback {
    void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result);

    void onCancel(DmmOlgId dmmOlgId);

    void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result);
}
