/*
 * Builds small WAV files in memory and checks that WavHeader.read takes the channel count, sample
 * rate and data size from them and maps the channel count to an AudioFormat output mask. It also
 * checks that the stream is left at the first PCM byte, and that input not starting with RIFF
 * throws IOException.
 */
package com.calnedor.appforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WavHeaderTest {

    /**
     * Lays out a chunk as its ASCII id, the little-endian body length without the pad, the body,
     * then a zero pad byte when the length is odd, since allocate zero-fills; a 3-byte body gives
     * 12 bytes.
     */
    private static byte[] chunk(String id, byte[] body) {
        // Odd bodies get the pad byte RIFF requires.
        ByteBuffer b = ByteBuffer.allocate(8 + body.length + body.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        return b.array();
    }

    private static byte[] wav(int channels, int sampleRate, byte[] pcm, boolean extraChunk) throws IOException {
        ByteBuffer fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // The fmt body is format tag 1, the channels, the rate, a byte rate of rate*channels*2 and
        // a block align of channels*2 for 16-bit samples; stereo at 44100 gives 176400 and 4.
        fmt.putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        // The odd-length LIST chunk ahead of fmt makes read skip an unknown chunk and its pad
        // byte.
        if (extraChunk) {
            body.write(chunk("LIST", new byte[]{1, 2, 3}));
        }
        body.write(chunk("fmt ", fmt.array()));
        body.write(chunk("data", pcm));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(chunk("RIFF", body.toByteArray()));
        return out.toByteArray();
    }

    @Test
    public void readsStereoHeaderAndLeavesStreamAtData() throws IOException {
        byte[] pcm = {10, 20, 30, 40, 50, 60, 70, 80};
        InputStream in = new ByteArrayInputStream(wav(2, 44100, pcm, true));

        WavHeader header = WavHeader.read(in);

        assertTrue(header.stereo);
        assertEquals(44100, header.sampleRate);
        assertEquals(pcm.length, header.dataSize);
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, header.getChannelConfig());
        // Reading exactly pcm.length bytes back proves the header was consumed up to the data.
        // ISO_8859_1 turns each byte into one char, so the string comparison is byte for byte.
        byte[] rest = new byte[pcm.length];
        assertEquals(pcm.length, in.read(rest));
        assertEquals(new String(pcm, StandardCharsets.ISO_8859_1), new String(rest, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void readsMonoHeader() throws IOException {
        WavHeader header = WavHeader.read(new ByteArrayInputStream(wav(1, 22050, new byte[]{1, 2}, false)));

        assertFalse(header.stereo);
        assertEquals(22050, header.sampleRate);
        assertEquals(2, header.dataSize);
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, header.getChannelConfig());
    }

    @Test(expected = IOException.class)
    public void rejectsAStreamThatIsNotRiff() throws IOException {
        WavHeader.read(new ByteArrayInputStream("not a wav file at all".getBytes(StandardCharsets.US_ASCII)));
    }
}
