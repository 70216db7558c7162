/*
 * Wraps a value in a padded, digest-checked layout before CipherUtil encrypts it, and unwraps and
 * verifies it after decryption. encrypt splits the value at one third, puts random filler around
 * the parts and appends an MD5 of the value. decrypt works out the split from the decrypted length
 * and returns null when the stored digest differs.
 */
package com.netease.mpay.oversea.cache;

import com.netease.mpay.oversea.storage.ByteCodec;
import com.netease.mpay.oversea.storage.CipherUtil;

import java.util.Arrays;

class PrefsCodecStore extends CacheBase {

    public PrefsCodecStore(String key) {
        super(key);
    }

    /**
     * Copies src from start up to end into dst, beginning at dstOffset, and returns dst; an empty
     * or reversed range copies nothing and returns null.
     */
    private byte[] copy(byte[] src, int start, int end, byte[] dst, int dstOffset) {
        int copied = 0;
        if (end - start <= 0) {
            return null;
        }
        for (int i = start; i < end; i++) {
            dst[copied + dstOffset] = src[i];
            copied++;
        }
        return dst;
    }

    // Layout before encryption: 15 random bytes, first third of the value, 17 random bytes,
    // rest of the value, 16 random bytes, 16-byte digest of the value.
    protected byte[] encrypt(String key, byte[] value) {
        byte[] md5;
        // The buffer is the value plus 64 bytes. For a 10-byte value, aLen is 3, the rest starts
        // at 35, filler fills 42 to 57, and the digest fills 58 to 73 of 74 bytes.
        byte[] unencrypted = new byte[value.length + 15 + 16 + 17 + 16];

        byte[] rndv0 = ByteCodec.randomBytes(15);
        byte[] rndv1 = ByteCodec.randomBytes(16);
        byte[] rndv2 = ByteCodec.randomBytes(17);
        int aLen = value.length / 3;
        md5 = ByteCodec.md5(value);
        copy(rndv0, 0, 15, unencrypted, 0);
        copy(value, 0, aLen, unencrypted, 15);
        copy(rndv2, 0, 17, unencrypted, aLen + 15);
        copy(value, aLen, value.length, unencrypted, aLen + 15 + 17);
        copy(rndv1, 0, 16, unencrypted, aLen + 15 + 17 + (value.length - aLen) + 0);
        copy(md5, 0, 16, unencrypted, aLen + 15 + 17 + (value.length - aLen) + 16);

        return CipherUtil.encrypt(unencrypted, key);
    }

    // Reverses encrypt() and rejects data whose digest does not match.
    protected byte[] decrypt(String key, byte[] encrypted) {
        byte[] unencrypted = CipherUtil.decrypt(encrypted, key);
        if (unencrypted == null) {
            return null;
        }

        // Taking away the 64 filler and digest bytes gives the value length, so aLen matches the
        // one encrypt used; zero or less means the data is too short.
        int toBeCheckedMd5Length = unencrypted.length - 15 - 17 - 16 - 16;
        if (toBeCheckedMd5Length <= 0) {
            return null;
        }

        int aLen = toBeCheckedMd5Length / 3;
        byte[] value = new byte[toBeCheckedMd5Length];
        copy(unencrypted, 15, aLen + 15, value, 0);
        copy(unencrypted, aLen + 15 + 17, unencrypted.length - 16 - 16, value, aLen);

        byte[] originalMd5 = new byte[16];
        copy(unencrypted, unencrypted.length - 16, unencrypted.length, originalMd5, 0);

        byte[] md5 = ByteCodec.md5(value);
        if (!Arrays.equals(originalMd5, md5)) {
            return null;
        }
        return value;
    }
}
