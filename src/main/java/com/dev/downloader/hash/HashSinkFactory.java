/*
 * Turns an algorithm name into a streaming hasher exposed as an Okio Sink: callers write data
 * through getSink() and then read the hex digest from getResult(). Every sink forwards into
 * Okio.blackhole(), so written bytes are hashed and then discarded. Name matching and the MD5
 * fallback follow the same table as HashBytesFactory.
 */
package com.dev.downloader.hash;

import okio.ByteString;
import okio.CrcHashingSink;
import okio.HashingSink;
import okio.Okio;
import okio.Sink;
import okio.XxHashingSink;

public class HashSinkFactory {

    /**
     * Unlisted names fall back to MD5, and a null name throws a NullPointerException.
     */
    public static HashSinkInterface createImpl(String algo)
    {
        if(algo.equalsIgnoreCase("sha1")){
            return new HashSinkSha1();
        } else if(algo.equalsIgnoreCase("sha256")){
            return new HashSinkSha256();
        } else if(algo.equalsIgnoreCase("sha512")){
            return new HashSinkSha512();
        } else if(algo.equalsIgnoreCase("crc") || algo.equalsIgnoreCase("crc32")){
            return new HashSinkCrc();
        } else if(algo.equalsIgnoreCase("xxhash32") || algo.equalsIgnoreCase("xxhash")){
            return new HashSinkXxHash32();
        } else if(algo.equalsIgnoreCase("xxhash64")){
            return new HashSinkXxHash64();
        }

        return new HashSinkMd5();
    }

    public static class HashSinkMd5 implements HashSinkInterface{

        /**
         * Protected so subclasses can replace the MD5 sink built by this constructor with their
         * own algorithm.
         */
        protected HashingSink hashingSink;

        HashSinkMd5(){
            hashingSink = HashingSink.md5(Okio.blackhole());
        }

        @Override
        public Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            // ByteString.hex() gives lowercase hex of the full digest, two characters per byte.
            ByteString result = hashingSink.hash();
            String hex = result.hex();
            return hex;
        }
    }

    public static class HashSinkSha1 extends HashSinkMd5{
        HashSinkSha1(){
            super();
            // super() has already built an MD5 sink; replacing it here makes getResult report the
            // SHA-1 digest.
            hashingSink = HashingSink.sha1(Okio.blackhole());
        }

    }

    public static class HashSinkSha256 extends HashSinkMd5{
        HashSinkSha256(){
            super();
            hashingSink = HashingSink.sha256(Okio.blackhole());
        }

    }

    public static class HashSinkSha512 extends HashSinkMd5{
        HashSinkSha512(){
            super();
            hashingSink = HashingSink.sha512(Okio.blackhole());
        }

    }

    public static class HashSinkXxHash32 implements HashSinkInterface{

        protected XxHashingSink hashingSink;
        HashSinkXxHash32(){
            hashingSink = XxHashingSink.xx32(Okio.blackhole());
        }

        @Override
        public Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            return hashingSink.hexHash();
        }
    }

    public static class HashSinkXxHash64 extends HashSinkXxHash32{
        HashSinkXxHash64(){
            super();
            // Replaces the 32-bit sink created by super().
            hashingSink = XxHashingSink.xx64(Okio.blackhole());
        }
    }

    public static class HashSinkCrc implements HashSinkInterface{

        private final CrcHashingSink hashingSink = new CrcHashingSink(Okio.blackhole());

        HashSinkCrc(){}

        @Override
        public Sink getSink() {
            return hashingSink;
        }

        @Override
        public String getResult() {
            return hashingSink.hexHash();
        }
    }
}
