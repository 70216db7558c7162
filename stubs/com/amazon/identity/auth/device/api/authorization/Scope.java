// Stands in for Login with Amazon's Scope (not served): a permission the app asks for.
package com.amazon.identity.auth.device.api.authorization;

public interface Scope {
    String getName();
}
