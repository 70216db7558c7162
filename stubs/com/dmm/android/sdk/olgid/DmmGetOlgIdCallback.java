// Stands in for DMM OLG-ID SDK's DmmGetOlgIdCallback (not served).
package com.dmm.android.sdk.olgid;

public interface DmmGetOlgIdCallback {
    void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result);

    void onFailure(DmmOlgId dmmOlgId, DmmGetOlgIdProgress progress, DmmOlgIdResult result);

    void onCancel(DmmOlgId dmmOlgId);
}
