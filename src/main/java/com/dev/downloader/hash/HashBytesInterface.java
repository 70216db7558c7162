/*
 * Contract for hashers that digest a whole byte array and return the hash as text.
 */
package com.dev.downloader.hash;

public interface HashBytesInterface {
    String getResult(byte[] data);
}
