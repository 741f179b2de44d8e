// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    final OfflineTtsVitsModelConfig vits;

    public OfflineTtsModelConfig(OfflineTtsVitsModelConfig vits, OfflineTtsMatchaModelConfig matcha,
                                 OfflineTtsKokoroModelConfig kokoro, OfflineTtsKittenModelConfig kitten,
                                 int numThreads, boolean debug, String provider) {
        this.vits = vits;
    }
}
