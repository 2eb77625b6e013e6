/*
 * Checks WavBoost on hand-built WAVs from Host.wav. It covers scaling every sample by one gain,
 * the gain chosen for a given peak, soft limiting near full scale, and refusal of anything that is
 * not a 16-bit PCM WAV.
 */
package com.dallanix.shwordrest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WavBoostTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads sample i as a signed little-endian short after the 44-byte header.
     */
    private static int sample(byte[] wav, int i) {
        return (short) ((wav[44 + 2 * i + 1] << 8) | (wav[44 + 2 * i] & 0xFF));
    }

    @Test
    public void boostFileWritesTheClipLouderByOneGain() throws IOException {
        File in = tmp.newFile("in.wav"), out = tmp.newFile("out.wav");
        Files.write(in.toPath(), Host.wav((short) 10000, (short) -5000, (short) 0));
        // A 10000 peak lies low enough for the capped gain to apply. 10000 and -5000 become 24000
        // and -12000, both scaled by the same 2.4.
        assertEquals(WavBoost.MAX_GAIN, WavBoost.boostFile(in, out), 0);
        byte[] w = Files.readAllBytes(out.toPath());
        WavBoost.check(w);
        assertEquals(24000, sample(w, 0), 1);
        assertEquals(-12000, sample(w, 1), 1);
        assertEquals(0, sample(w, 2));
    }

    @Test
    public void gainReachesTheTargetPeakUnderItsCapAndLeavesSilenceAlone() {
        // A zero peak gives 1.0, so silence is left unchanged. A peak of 100 hits the cap, and a
        // full-scale peak yields exactly TARGET_PEAK.
        assertEquals(1.0, WavBoost.gainForPeak(0), 0);
        assertEquals(WavBoost.MAX_GAIN, WavBoost.gainForPeak(100), 0);
        assertEquals(WavBoost.TARGET_PEAK, WavBoost.gainForPeak(32767), 1e-9);
    }

    @Test
    public void boostInPlaceKeepsSilenceAndSoftClampsNearFullScale() throws IOException {
        byte[] silent = Host.wav((short) 0, (short) 0);
        byte[] copy = silent.clone();
        assertEquals(1.0, WavBoost.boostInPlace(silent), 0);
        assertArrayEquals(copy, silent);
        byte[] loud = Host.wav((short) -32768, (short) 32767);
        WavBoost.boostInPlace(loud);
        // Full-scale samples should land between KNEE and CEIL of full scale instead of clipping.
        assertTrue(-sample(loud, 0) < WavBoost.CEIL * 32767);
        assertTrue(sample(loud, 1) > WavBoost.KNEE * 32767);
    }

    @Test
    public void whatIsNotA16BitPcmWavIsRefused() throws IOException {
        byte[] ok = Host.wav((short) 1, (short) 2);
        // Each copy breaks one header field: offset 8 is the WAVE tag, 20 the format code, 34 the
        // bits per sample and 36 the data tag. The 43-byte array is shorter than a header.
        byte[] riff = ok.clone(); riff[8] = 'X';
        byte[] pcm = ok.clone(); pcm[20] = 3;
        byte[] bits = ok.clone(); bits[34] = 8;
        byte[] noData = ok.clone(); noData[36] = 'x';
        byte[] ok4 = Host.wav((short) 1, (short) 2, (short) 3, (short) 4), late = new byte[44];
        // late puts the data chunk before fmt, and only 16 of fmt's 24 bytes fit in its 44 bytes.
        System.arraycopy(ok4, 0, late, 0, 12);
        System.arraycopy(ok4, 36, late, 12, 16); // data chunk first, fmt chunk in the last 16 bytes
        System.arraycopy(ok4, 12, late, 28, 16);
        for (byte[] bad : new byte[][] {new byte[43], riff, pcm, bits, noData, late}) {
            assertThrows(IOException.class, () -> WavBoost.check(bad));
        }
        File in = tmp.newFile("text.wav"), out = new File(tmp.getRoot(), "out.wav");
        Files.write(in.toPath(), "apple".getBytes());
        // A text file fails the check, and no output file is left behind.
        assertThrows(IOException.class, () -> WavBoost.boostFile(in, out));
        assertFalse(out.exists());
    }
}
