// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() { return samples; }

    public int getSampleRate() { return sampleRate; }
}
