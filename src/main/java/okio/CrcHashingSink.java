/*
 * Forwards writes to another sink while keeping a running CRC32 of every byte written, readable as
 * hex.
 */
package okio;

import java.io.IOException;
import java.util.zip.CRC32;

public class CrcHashingSink extends ForwardingSink {
    private final CRC32 crc32 = new CRC32();

    public CrcHashingSink(Sink sink) {
        super(sink);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        Util.checkOffsetAndCount(source.size, 0, byteCount);

        Segment head = source.head;
        // Hashes the first byteCount bytes segment by segment before super.write, which moves them
        // out of source.
        for (long offset = 0; offset < byteCount; ) {
            int toHash = (int) Math.min(byteCount - offset, head.limit - head.pos);
            crc32.update(head.data, head.pos, toHash);

            offset += toHash;
            head = head.next;
        }

        super.write(source, byteCount);
    }

    public String hexHash() {
        // Lowercase hex without leading zeros, so a CRC of 0x00ab12cd reads ab12cd.
        return Long.toHexString(crc32.getValue());
    }
}
