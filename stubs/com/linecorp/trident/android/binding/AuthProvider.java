// Stands in for LINE Game SDK (Trident)'s AuthProvider (not served): the account a user signs in with.
package com.linecorp.trident.android.binding;

public enum AuthProvider {
    AuthProviderLINE
}
