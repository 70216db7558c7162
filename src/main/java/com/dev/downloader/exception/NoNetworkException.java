/*
 * An IOException subtype holding only a message, so IOException handlers also catch it.
 */
package com.dev.downloader.exception;

import java.io.IOException;

public class NoNetworkException extends IOException {

    public NoNetworkException(String message) {
        super(message);
    }
}
