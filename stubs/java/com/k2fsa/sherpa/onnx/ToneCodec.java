// Stand-in for the sherpa-onnx engines' sound: the stand-in TTS speaks a text as tones and the
// stand-in ASR hears them back. Each UTF-8 byte is two tones, one per nibble, at 400 + 150 * nibble
// Hz, each followed by a short silence; the ASR side finds the tones by their energy and reads
// their pitch from the zero crossings, so it needs no other knowledge of the TTS side.
package com.k2fsa.sherpa.onnx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

final class ToneCodec {
    static final int RATE = 16000;
    private static final int BASE_HZ = 400, STEP_HZ = 150, WIN = 40;

    private ToneCodec() { }

    static void requireFile(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("model file not found: " + path);
        }
    }

    static float[] encode(String text, float speed, float amp) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int tone = Math.round(RATE * 0.05f / (speed > 0 ? speed : 1f)), gap = tone / 4;
        float[] out = new float[bytes.length * 2 * (tone + gap) + gap];
        int pos = gap;
        for (byte b : bytes) {
            for (int nib : new int[]{(b >> 4) & 0xf, b & 0xf}) {
                double w = 2 * Math.PI * (BASE_HZ + STEP_HZ * nib) / RATE;
                for (int i = 0; i < tone; i++) out[pos + i] = (float) (amp * Math.sin(w * i));
                pos += tone + gap;
            }
        }
        return out;
    }

    static String decode(float[] s, int rate) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int hi = -1, start = -1;
        for (int w = 0; w * WIN <= s.length; w++) {
            boolean loud = (w + 1) * WIN <= s.length && rms(s, w * WIN, WIN) > 0.02;
            if (loud && start < 0) start = w * WIN;
            if (!loud && start >= 0) {
                int nib = nibble(s, start, w * WIN, rate);
                start = -1;
                if (nib < 0) continue;
                if (hi < 0) hi = nib;
                else { bytes.write(hi << 4 | nib); hi = -1; }
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static double rms(float[] s, int from, int n) {
        double e = 0;
        for (int i = from; i < from + n; i++) e += s[i] * s[i];
        return Math.sqrt(e / n);
    }

    /** Pitch of s[from, to) from the time between its first and last zero crossing. */
    private static int nibble(float[] s, int from, int to, int rate) {
        double first = -1, last = -1;
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) {
                double t = i - 1 + s[i - 1] / (double) (s[i - 1] - s[i]);
                if (first < 0) first = t;
                last = t;
                crossings++;
            }
        }
        if (crossings < 4) return -1;
        double hz = (crossings - 1) / 2.0 / ((last - first) / rate);
        return (int) Math.max(0, Math.min(15, Math.round((hz - BASE_HZ) / STEP_HZ)));
    }
}
