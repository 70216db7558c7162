/*
 * Marks a DNS timeout as an UnknownHostException, so existing catches still handle it.
 */
package com.dev.downloader.exception;

import java.net.UnknownHostException;

public class DnsTimeoutException extends UnknownHostException {

    public DnsTimeoutException(String message) {
        super(message);
    }
}
