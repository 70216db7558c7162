// Stands in for Login with Amazon's AuthError (not served): a failed authorization and its kind.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }

    public enum ERROR_TYPE {
        /**
         * This stub has only ERROR_UNKNOWN; the library's enum has many kinds.
         */
        ERROR_UNKNOWN(0);

        private final int value;

        ERROR_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }
}
