/*
 * Normalizes the loudness of a 16-bit PCM WAV held entirely in a byte array. parse walks the RIFF
 * chunks to find the fmt and data chunks, validates the format and returns where the samples lie.
 * boostInPlace scans those little-endian samples for the peak magnitude, derives one gain from
 * gainForPeak, then rewrites every sample scaled and soft-clamped. boostFile wraps this with
 * readAll and a file write, and each call works only on its own buffer with no shared state.
 */
package com.dallanix.shwordrest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Volume normalizer for 16-bit PCM WAV clips (pure Java, no third-party deps).
 *
 * This reads the clip's peak and applies ONE constant gain so the loudest
 * sample sits just under full scale. The gain never exceeds {@link #MAX_GAIN},
 * and a soft-knee clamp above {@link #KNEE} avoids the hard digital clipping a
 * plain multiply would introduce when the peak is already near 0 dB. Only
 * sample amplitude changes, never timing.
 */
public final class WavBoost {

    /** Upper bound for the normalization gain. */
    public static final double MAX_GAIN = 2.4;
    /** Normalize the loudest sample just below this fraction of full scale. */
    public static final double TARGET_PEAK = 0.920;
    /** Soft-clamp above this (in normalized units, fraction of 1.0 full scale). */
    static final double KNEE = 0.880;
    /** Level the soft-knee curve approaches but never reaches. */
    static final double CEIL = 0.980;

    private WavBoost() {}

    /**
     * Single-pass normalization gain for a clip whose absolute peak is
     * {@code peakInt} (16-bit magnitude).
     *
     *   gain = min(MAX_GAIN, (TARGET_PEAK * 32767) / peakInt)
     *
     * peakInt <= 0 (blank recording) → no gain (1.0), never a divide-by-zero.
     * peakInt > target → gain < 1 (attenuate). Never exceeds MAX_GAIN.
     */
    public static double gainForPeak(int peakInt) {
        if (peakInt <= 0) return 1.0;
        // Worked numbers: TARGET_PEAK * 32767 is 30145.64, so a peak of 10000 gives about 3.01,
        // capped to 2.4, while a peak of 32767 gives 0.92.
        double g = (TARGET_PEAK * 32767.0) / peakInt;
        return Math.min(MAX_GAIN, g);
    }

    /** Throws IOException on odd / non-16-bit / non-PCM. */
    public static void check(byte[] wav) throws IOException {
        parse(wav);
    }

    /**
     * Normalize PCM16 in place. Returns the gain applied (1.0 for a silent
     * clip). Throws IOException if the data is not a supported WAV.
     */
    public static double boostInPlace(byte[] wav) throws IOException {
        Fmt f = parse(wav);
        int peak = 0;
        // dataLen is always even after parse, so this visits every sample; a sample of -32768
        // counts as a peak of 32768.
        for (int i = 0; i + 1 < f.dataLen; i += 2) {
            int s = sample(wav, f.dataOff + i);
            int a = s < 0 ? -s : s;
            if (a > peak) peak = a;
        }
        double gain = gainForPeak(peak);
        // A silent clip returns before the rewrite, so its bytes stay identical; any nonzero peak
        // goes through the second pass even when the gain is near 1.0.
        if (gain == 1.0 && peak == 0) return 1.0; // blank: leave untouched
        for (int i = 0; i + 1 < f.dataLen; i += 2) {
            int s = sample(wav, f.dataOff + i);
            // Dividing by 32768 but scaling back by 32767 shrinks each value very slightly, so
            // even a gain of 1.0 can shift a sample by one step.
            double v = (s / 32768.0) * gain;
            double a = Math.abs(v);
            // Soft-knee: transparent below KNEE, compress toward CEIL above.
            if (a > KNEE) {
                // Values leave the knee continuously: at a = KNEE over is 0 and sh equals KNEE.
                // Example: a = 0.93 gives over 0.5, tanh about 0.462, sh about 0.926. Since tanh
                // stays below 1, sh stays below CEIL.
                double over = (a - KNEE) / (CEIL - KNEE);
                double sh = KNEE + (CEIL - KNEE) * Math.tanh(over);
                v = (v < 0 ? -sh : sh);
            }
            // These clamps keep the rounded value inside the signed 16-bit range before it is
            // split into bytes.
            int out = (int) Math.round(v * 32767.0);
            if (out > 32767) out = 32767;
            if (out < -32768) out = -32768;
            // Written back little-endian, low byte first, mirroring how sample() reads it.
            wav[f.dataOff + i] = (byte) (out & 0xFF);
            wav[f.dataOff + i + 1] = (byte) ((out >> 8) & 0xFF);
        }
        return gain;
    }

    /**
     * Boost {@code in} (a .wav) and write the result to {@code out}.
     * Returns the gain applied.
     */
    public static double boostFile(File in, File out) throws IOException {
        byte[] wav = readAll(in);
        double gain = boostInPlace(wav);
        // The output file is opened only after boostInPlace succeeds, so unsupported input throws
        // before out is created or truncated.
        OutputStream os = new FileOutputStream(out);
        try {
            os.write(wav);
        } finally {
            try { os.close(); } catch (IOException ignored) {}
        }
        return gain;
    }

    // --- internals -------------------------------------------------------

    private static final class Fmt {
        /**
         * Only dataOff and dataLen drive the boost; channels, rate and bits are read for
         * validation.
         */
        int channels, rate, bits, dataOff, dataLen;
    }

    private static int sample(byte[] b, int o) {
        // The cast to short sign-extends, turning 0xFFFF into -1.
        return (short) ((b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8));
    }

    private static Fmt parse(byte[] b) throws IOException {
        if (b == null || b.length < 44) throw new IOException("wav too short");
        if (!id(b, 0, "RIFF") || !id(b, 8, "WAVE")) {
            throw new IOException("not RIFF/WAVE");
        }
        int fmt = find(b, "fmt ");
        int data = find(b, "data");
        // The data + 8 bound ensures the data chunk's size field can be read.
        if (fmt < 0 || data < 0 || fmt + 24 > b.length || data + 8 > b.length) {
            throw new IOException("fmt/data chunk missing");
        }
        Fmt f = new Fmt();
        int audioFormat = u16(b, fmt + 8);
        f.channels = u16(b, fmt + 10);
        f.rate = (int) u32(b, fmt + 12);
        f.bits = u16(b, fmt + 22);
        long size = u32(b, data + 4);
        f.dataOff = data + 8;
        long avail = b.length - f.dataOff;
        // A declared size of 0 means use the rest of the buffer. A size beyond the buffer is cut
        // to what is present, e.g. size 1000 with 800 bytes left gives 800.
        f.dataLen = (int) Math.min(size > 0 ? size : avail, avail);
        f.dataLen &= ~1; // whole 16-bit samples only
        if (audioFormat != 1) throw new IOException("not PCM (format " + audioFormat + ")");
        if (f.bits != 16) throw new IOException("not 16-bit (" + f.bits + ")");
        if (f.channels < 1) throw new IOException("no channel");
        if (f.dataLen < 2) throw new IOException("empty data");
        return f;
    }

    private static boolean id(byte[] b, int o, String s) {
        if (o + 4 > b.length) return false;
        for (int i = 0; i < 4; i++) if (b[o + i] != (byte) s.charAt(i)) return false;
        return true;
    }

    private static int find(byte[] b, String chunk) {
        // The search starts at 12, after the RIFF id, RIFF size and WAVE id.
        for (int i = 12; i + 8 <= b.length; ) {
            long size = u32(b, i + 4);
            if (id(b, i, chunk)) return i;
            // Odd-sized chunks carry one pad byte, so the next header starts on an even offset.
            // The break stops the loop if the offset fails to advance.
            long next = i + 8 + size + (size & 1);
            if (next <= i) break;
            // Clamping to the buffer length makes the loop condition fail instead of overflowing
            // the int.
            i = (int) Math.min(next, b.length);
        }
        return -1;
    }

    private static int u16(byte[] b, int o) {
        return (b[o] & 0xFF) | ((b[o + 1] & 0xFF) << 8);
    }

    private static long u32(byte[] b, int o) {
        return (b[o] & 0xFFL)
            | ((b[o + 1] & 0xFFL) << 8)
            | ((b[o + 2] & 0xFFL) << 16)
            | ((b[o + 3] & 0xFFL) << 24);
    }

    static byte[] readAll(File f) throws IOException {
        long n = f.length();
        // Empty files and files over 8 MiB are refused before the buffer is allocated.
        if (n <= 0 || n > 8L * 1024 * 1024) throw new IOException("bad size " + n);
        byte[] buf = new byte[(int) n];
        InputStream is = new FileInputStream(f);
        try {
            int off = 0;
            while (off < buf.length) {
                int r = is.read(buf, off, buf.length - off);
                // An early end of stream leaves off short, which the check after the loop reports
                // as a short read.
                if (r < 0) break;
                off += r;
            }
            if (off != buf.length) throw new IOException("short read");
        } finally {
            try { is.close(); } catch (IOException ignored) {}
        }
        return buf;
    }
}
