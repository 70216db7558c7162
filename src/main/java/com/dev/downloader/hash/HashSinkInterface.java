/*
 * Exposes an okio Sink to write data into, and a String result from it.
 */
package com.dev.downloader.hash;

import okio.Sink;

public interface HashSinkInterface {

    Sink getSink();

    String getResult();
}
