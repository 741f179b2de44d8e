// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerConfig {
    final FeatureConfig feat;
    final OfflineModelConfig model;

    public OfflineRecognizerConfig(FeatureConfig feat, OfflineModelConfig model, HomophoneReplacerConfig hr,
                                   String decodingMethod, int maxActivePaths, String hotwordsFile,
                                   float hotwordsScore, String ruleFsts, String ruleFars, float blankPenalty) {
        this.feat = feat;
        this.model = model;
    }
}
