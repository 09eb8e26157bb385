/*
 * Parses the RIFF header of a WAV stream into channel mode, sample rate and data length, consuming
 * bytes only up to the first sample. read checks the "RIFF" and "WAVE" ids, then loops over chunk
 * id and size pairs, filling a new header from "fmt " and returning it at "data". Little-endian
 * fields come from readIntLE and readShortLE, which flip DataInputStream's big-endian reads.
 * getChannelConfig turns the parsed stereo flag into an AudioFormat output channel mask for
 * playback.
 */
package com.calnedor.appforchildren;

import android.media.AudioFormat;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header of a PCM WAV stream. read walks the RIFF chunks up to "data" and leaves the stream at
 * the first sample byte, so the next dataSize bytes are the samples.
 */
public class WavHeader {
    public boolean stereo;
    public int sampleRate;
    /**
     * Length in bytes of the "data" chunk.
     */
    public int dataSize;

    /**
     * Chunks other than "fmt " and "data" are skipped; a stream that is not RIFF/WAVE, or has no
     * "fmt " before "data", throws.
     */
    public static WavHeader read(InputStream inputStream) throws IOException {
        // DataInputStream does not buffer, so the wrapped stream is left exactly at the data.
        DataInputStream in = new DataInputStream(inputStream);
        if (!"RIFF".equals(readId(in))) {
            throw new IOException("not a RIFF stream");
        }
        // The RIFF size is read only to move past it; the chunk sizes drive the loop instead.
        readIntLE(in); // size of the rest of the file
        if (!"WAVE".equals(readId(in))) {
            throw new IOException("not a WAVE stream");
        }
        WavHeader header = null;
        // The loop leaves only through the return at "data" or an exception; a stream that ends
        // first makes readFully throw EOFException.
        while (true) {
            String chunkId = readId(in);
            int chunkSize = readIntLE(in);
            if ("data".equals(chunkId)) {
                if (header == null) {
                    throw new IOException("no fmt chunk before data");
                }
                header.dataSize = chunkSize;
                return header;
            }
            // A later "fmt " chunk replaces the header built from an earlier one.
            if ("fmt ".equals(chunkId)) {
                header = new WavHeader();
                // The fields read here take 8 bytes (2 + 2 + 4), which is why the remainder
                // skipped below is chunkSize - 8.
                readShortLE(in); // audio format, 1 for PCM
                // Only a channel count of exactly 2 counts as stereo; 1 or any other count is
                // treated as mono.
                header.stereo = readShortLE(in) == 2;
                header.sampleRate = readIntLE(in);
                // byte rate, block align, bits per sample and any extension
                in.readFully(new byte[chunkSize - 8]);
            } else {
                in.readFully(new byte[chunkSize]);
            }
            // Chunks are padded to an even length.
            if (chunkSize % 2 == 1) {
                // For example a 17-byte chunk is skipped as 17 bytes plus this pad byte, so the
                // next id starts on an even offset.
                in.readFully(new byte[1]);
            }
        }
    }

    public int getChannelConfig() {
        // Mono and stereo map to the matching AudioFormat output masks.
        return stereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    }

    /**
     * Reads four bytes as a chunk id such as "fmt "; a stream with fewer bytes left throws
     * EOFException from readFully.
     */
    private static String readId(DataInputStream in) throws IOException {
        byte[] id = new byte[4];
        in.readFully(id);
        return new String(id, "US-ASCII");
    }

    private static int readIntLE(DataInputStream in) throws IOException {
        // For example bytes 44 AC 00 00 read as 0x44AC0000, and reversed give 0x0000AC44, which is
        // 44100.
        return Integer.reverseBytes(in.readInt());
    }

    private static int readShortLE(DataInputStream in) throws IOException {
        // Masking keeps the 16-bit value unsigned, so bytes 02 00 give 2 and a value above 0x7FFF
        // stays positive instead of sign-extending.
        return Short.reverseBytes(in.readShort()) & 0xffff;
    }
}
