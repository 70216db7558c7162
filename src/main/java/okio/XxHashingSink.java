/*
 * Feeds every byte written through this sink into an xxHash digest before forwarding the bytes to
 * the wrapped sink, so the digest can be read later through hexHash.
 */
package okio;

import com.dev.downloader.hash.XxHashingInterface;
import com.dev.downloader.hash.XxHashingManager;

import java.io.IOException;

public class XxHashingSink extends ForwardingSink {
    /**
     * May be null; then writes pass through unhashed and hexHash returns an empty string.
     */
    private final XxHashingInterface impl;

    public static XxHashingSink xx32(Sink sink) {
        return new XxHashingSink(sink, 32);
    }

    public static XxHashingSink xx64(Sink sink) {
        return new XxHashingSink(sink, 64);
    }

    XxHashingSink(Sink sink, int xxhashingBit) {
        this(sink, xxhashingBit, 0);
    }

    XxHashingSink(Sink sink, int xxhashingBit, int seed) {
        super(sink);
        impl = XxHashingManager.createInstance(xxhashingBit, seed);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        Util.checkOffsetAndCount(source.size, 0, byteCount);

        Segment head = source.head;
        for (long offset = 0; offset < byteCount; ) {
            // Hashes one segment's readable bytes, capped by what remains; for example, byteCount
            // 10 over segments of 6 and 8 bytes hashes 6, then 4.
            int toHash = (int) Math.min(byteCount - offset, head.limit - head.pos);
            if (impl != null) {
                impl.update(head.data, head.pos, toHash);
            }

            offset += toHash;
            head = head.next;
        }

        // Hashing must come first, because forwarding consumes the segments from source.
        super.write(source, byteCount);
    }

    public String hexHash() {
        return impl == null ? "" : impl.getResult();
    }
}
