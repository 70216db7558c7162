// Stands in for DMM's login library AuthActivity (not served). mpay only checks that the class is there (the DMM SDK is
// in the app) before it offers DMM's login; DmmOlgId stands in for what the SDK does.
package com.dmm.android.lib.auth;

public class AuthActivity {
}
