// Stands in for DMM OLG-ID SDK's DmmGetOlgIdProgress (not served): the step a request stopped at.
package com.dmm.android.sdk.olgid;

public enum DmmGetOlgIdProgress {
    Configure,
    GetOlgId
}
