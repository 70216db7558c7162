/*
 * Decodes a raw LZMA stream by first taking the properties byte and dictionary size from a
 * five-byte header, then copying decoded data from LZMAInputStream to the output in 8 KiB chunks.
 * setDecoderProperties must succeed before decode, or decode runs with the zero field defaults.
 */
package com.netease.environment.compress.lzma.decoder;

import org.tukaani.xz.LZMAInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 原始 lzma 流解码（.lzma 头里的 5 字节属性由调用方读出后传入），解码交给 xz 的 LZMAInputStream
 */
public class LzmaDecoder {
    private byte propsByte;
    private int dictSize;

    public LzmaDecoder() {
    }

    /**
     * properties[0] 为 lc/lp/pb，properties[1..4] 为小端的字典大小
     */
    public boolean setDecoderProperties(byte[] properties) {
        if (properties.length < 5) {
            return false;
        }
        propsByte = properties[0];
        dictSize = 0;
        for (int i = 0; i < 4; i++) {
            // Little-endian: bytes 00 00 80 00 give 0x00800000, an 8 MiB dictionary.
            dictSize |= (properties[1 + i] & 0xFF) << (8 * i);
        }
        return true;
    }

    /**
     * outSize 为 -1 时表示大小未知，流以结束标记收尾
     */
    public boolean decode(InputStream in, OutputStream out, long outSize) throws IOException {
        LZMAInputStream lzma = new LZMAInputStream(in, outSize, propsByte, dictSize);
        byte[] buffer = new byte[8192];
        int n;
        // The result is true whenever this loop ends; a corrupt stream surfaces as an IOException
        // rather than as false.
        while ((n = lzma.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return true;
    }
}
