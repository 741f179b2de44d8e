// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsVitsModelConfig {
    final String model, tokens;

    public OfflineTtsVitsModelConfig(String model, String lexicon, String tokens, String dataDir, String dictDir,
                                     float noiseScale, float noiseScaleW, float lengthScale) {
        this.model = model;
        this.tokens = tokens;
    }
}
