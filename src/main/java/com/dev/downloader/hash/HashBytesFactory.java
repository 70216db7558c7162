/*
 * Turns an algorithm name into a one-shot hasher that digests a byte array and returns lowercase
 * hex. MD5 and the SHA variants wrap a JDK MessageDigest, and CRC32 uses java.util.zip. The xxHash
 * variants delegate to XxHashingManager.
 */
package com.dev.downloader.hash;

import com.dev.downloader.utils.LogUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.CRC32;

public class HashBytesFactory {

    /**
     * Names match case-insensitively, and any unlisted name, including "md5", falls back to MD5; a
     * null name throws a NullPointerException.
     */
    public static HashBytesInterface createImpl(String algo)
    {
        if(algo.equalsIgnoreCase("sha1")){
            return new HashBytesSha1();
        } else if(algo.equalsIgnoreCase("sha256")){
            return new HashBytesSha256();
        } else if(algo.equalsIgnoreCase("sha512")){
            return new HashBytesSha512();
        } else if(algo.equalsIgnoreCase("crc") || algo.equalsIgnoreCase("crc32")){
            return new HashBytesCrc();
        } else if(algo.equalsIgnoreCase("xxhash32") || algo.equalsIgnoreCase("xxhash")){
            return new HashBytesXxHash32();
        } else if(algo.equalsIgnoreCase("xxhash64")){
            return new HashBytesXxHash64();
        }

        return new HashBytesMd5();
    }

    public static class HashBytesMDBase implements HashBytesInterface{

        protected MessageDigest digest;

        /**
         * If the platform lacks the algorithm, the failure is only logged and digest stays null.
         */
        HashBytesMDBase(String algorithm){
            try {
                digest = MessageDigest.getInstance(algorithm);
            }catch (NoSuchAlgorithmException ex){
                LogUtil.w("HashBytes-"+algorithm, ""+ex);
            }
        }

        /**
         * Treats the bytes as an unsigned number and pads to two hex digits per byte so leading
         * zeros survive. For example, a 16-byte MD5 uses "%032X" and always yields 32 characters.
         */
        private String toHex(byte[] byteData){
            BigInteger number = new BigInteger(1, byteData);

            String formatExpr = "%0" + (byteData.length << 1) + "X";
            return String.format(formatExpr, number).toLowerCase(Locale.US);
        }

        @Override
        public String getResult(byte[] data) {

            // A missing digest yields an empty string instead of an exception.
            if(null == digest){
                return "";
            }

            digest.update(data);
            // digest() also resets the MessageDigest, so each call hashes only its own array and
            // the instance can be reused.
            byte[] byteData = digest.digest();

            return toHex(byteData);
        }
    }

    public static class HashBytesMd5 extends HashBytesMDBase{
        HashBytesMd5(){
            super("MD5");
        }
    }

    public static class HashBytesSha1 extends HashBytesMDBase{
        HashBytesSha1(){
            super("SHA-1");
        }
    }

    public static class HashBytesSha256 extends HashBytesMDBase{
        HashBytesSha256(){
            super("SHA-256");
        }
    }


    public static class HashBytesSha512 extends HashBytesMDBase{
        HashBytesSha512(){
            super("SHA-512");
        }
    }

    public static class HashBytesXxHash32 implements HashBytesInterface {

        protected XxHashingInterface xxHashing;

        HashBytesXxHash32(){
            xxHashing = XxHashingManager.createInstance(32);
        }

        @Override
        public String getResult(byte[] byteData) {
            xxHashing.update(byteData, 0, byteData.length);
            return xxHashing.getResult();
        }
    }

    public static class HashBytesXxHash64 extends HashBytesXxHash32 {
        HashBytesXxHash64(){
            // super() first builds a 32-bit hasher, which this line replaces.
            super();
            xxHashing = XxHashingManager.createInstance(64);
        }
    }

    public static class HashBytesCrc implements HashBytesInterface {

        private final CRC32 crc32 = new CRC32();

        @Override
        public String getResult(byte[] byteData) {
            // The CRC32 is never reset, so a second call returns the checksum of both arrays
            // together. toHexString also drops leading zeros, e.g. 0x00ab12cd prints as "ab12cd".
            crc32.update(byteData);

            return Long.toHexString(crc32.getValue());
        }
    }
}
