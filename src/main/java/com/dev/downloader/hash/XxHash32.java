/*
 * Streams bytes into a seeded 32-bit xxHash from lz4-java and reports the value as hex.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.StreamingXXHash32;
import net.jpountz.xxhash.XXHashFactory;

public class XxHash32 extends XxHashingImpl {
    private final StreamingXXHash32 hash32;

    public XxHash32(XXHashFactory factory, int seed) {
        super(factory, seed);

        hash32 = this.factory.newStreamingHash32(seed);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        hash32.update(data, offset, length);
    }

    @Override
    public String getResult() {
        // %08x pads to eight lowercase digits, and a negative int prints in two's complement, e.g.
        // 26 gives "0000001a" and -1 gives "ffffffff".
        return String.format("%08x", hash32.getValue());
    }

}
