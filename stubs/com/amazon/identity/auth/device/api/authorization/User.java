// Stands in for Login with Amazon's User (not served): the customer an authorization is for.
package com.amazon.identity.auth.device.api.authorization;

public class User {
    private final String userId;

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
