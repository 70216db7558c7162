/*
 * Streams bytes into a seeded 64-bit xxHash and reports the value as hex.
 */
package com.dev.downloader.hash;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

public class XxHash64 extends XxHashingImpl{


    private final StreamingXXHash64 hash64;
    public XxHash64(XXHashFactory factory, int seed) {
        super(factory, seed);

        hash64 = this.factory.newStreamingHash64(seed);
    }

    @Override
    public void update(byte[] data, int offset, int length) {
        hash64.update(data, offset, length);
    }

    @Override
    public String getResult() {
        // %016x pads to sixteen lowercase digits, e.g. 26 gives "000000000000001a"; negative longs
        // print in two's complement.
        return String.format("%016x", hash64.getValue());
    }
}
