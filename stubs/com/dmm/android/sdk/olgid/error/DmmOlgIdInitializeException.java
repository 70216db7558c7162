// Stands in for DMM OLG-ID SDK's DmmOlgIdInitializeException (not served): the SDK could not start.
package com.dmm.android.sdk.olgid.error;

public class DmmOlgIdInitializeException extends Exception {
    public DmmOlgIdInitializeException(String message) {
        super(message);
    }
}
