/*
 * Maps server error codes onto the SDK's own login error codes and carries one such code in an
 * ApiException2. mapErrorCode calls the predicate helpers below, so changing the codes a helper
 * accepts also changes the mapping.
 */
package com.netease.mpay.oversea.platform;

import com.netease.mpay.oversea.net.ApiException2;
import com.netease.mpay.oversea.net.ErrorInfo;

public class LoginException extends ApiException2 {

    /**
     * Checks run from top to bottom and the first match wins. For example, 2002 matches
     * isTokenInvalid and yields 10005, 110 yields 10013, and any code not listed, such as 0, falls
     * through to 10001.
     */
    public static int mapErrorCode(int errorCode) {
        if (10002 == errorCode) {
            return 10004;
        } else if (102 == errorCode || 5000 == errorCode || 106 == errorCode) {
            return 10002;
        } else if (isTokenInvalid(errorCode)) {
            return 10005;
        } else if (isBindRequired(errorCode)) {
            return 10013;
        } else if (107 == errorCode) {
            return 10011;
        } else if (108 == errorCode) {
            return 10012;
        } else if (109 == errorCode) {
            return 10014;
        } else if (7999 == errorCode) {
            return 10015;
        } else if (7004 == errorCode) {
            return 10016;
        } else if (4101 == errorCode) {
            return 10019;
        } else if (2015 == errorCode) {
            return 10017;
        } else {
            return 10001;
        }
    }

    public LoginException(int errorCode, ErrorInfo errorInfo) {
        super(errorInfo);
        this.code = errorCode;
    }

    public LoginException(ErrorInfo errorInfo) {
        super(errorInfo);
        // Without an explicit code the exception takes 10001, the same value mapErrorCode returns
        // for unknown codes.
        code = 10001;
    }

    public static boolean isBindRequired(int errorCode) {
        return errorCode == 110;
    }

    public static boolean isAccountLocked(int errorCode) {
        return errorCode == 2007;
    }

    public static boolean isPasswordExpired(int errorCode) {
        return errorCode == 2002;
    }

    public static boolean isNetworkError(int errorCode) {
        return errorCode == 104;
    }

    public static boolean isTokenInvalid(int errorCode) {
        // 2002 counts as token-invalid here and also as password-expired in isPasswordExpired.
        return errorCode == 100 || errorCode == 2002;
    }

    public static boolean isTokenExpired(int errorCode) {
        return errorCode == 101;
    }

    public static boolean isRetryableError(int errorCode) {
        return 2003 == errorCode
                || 2006 == errorCode
                || 2008 == errorCode;
    }

    public static boolean isSessionError(int errorCode) {
        return 100 == errorCode;
    }
}
