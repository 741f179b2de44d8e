// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineTtsConfig {
    final OfflineTtsModelConfig model;

    public OfflineTtsConfig(OfflineTtsModelConfig model, String ruleFsts, String ruleFars,
                            int maxNumSentences, float silenceScale) {
        this.model = model;
    }
}
