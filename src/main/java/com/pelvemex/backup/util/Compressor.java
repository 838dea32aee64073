/*
 * Wraps LZ4 block compression with one compressor and one decompressor, created once per class
 * from the fastest available LZ4 implementation. compress trims its output to the bytes actually
 * produced. decompress needs the caller to pass the original uncompressed length, because the fast
 * decompressor works from that exact size.
 */
package com.pelvemex.backup.util;

import java.util.Arrays;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class Compressor {
    private static LZ4Factory lzFactory = LZ4Factory.fastestInstance();
    private static LZ4Compressor compressor = lzFactory.fastCompressor();
    private static LZ4FastDecompressor decompressor = lzFactory.fastDecompressor();

    private byte[] compress(byte[] inBuf) {
        int maxDstLen = compressor.maxCompressedLength(inBuf.length);
        byte[] dst = new byte[maxDstLen];
        int uncompressedLength = inBuf.length;
        int compressedLength = compressor.compress(inBuf, 0, uncompressedLength, dst, 0, dst.length);
        return Arrays.copyOf(dst, compressedLength);
    }

    private byte[] decompress(byte[] inBuf, int uncompLen) {
        //
        // decompression requires buffer to be the exact size of the
        // decompressed data. Therefore, we create the exact-sized buffer
        //
        return decompressor.decompress(inBuf, uncompLen);
    }
}
