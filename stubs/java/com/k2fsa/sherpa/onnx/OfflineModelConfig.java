// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
package com.k2fsa.sherpa.onnx;

public class OfflineModelConfig {
    final OfflineSenseVoiceModelConfig senseVoice;
    final String tokens;

    public OfflineModelConfig(OfflineTransducerModelConfig transducer, OfflineParaformerModelConfig paraformer,
                              OfflineWhisperModelConfig whisper, OfflineFireRedAsrModelConfig fireRedAsr,
                              OfflineMoonshineModelConfig moonshine, OfflineNemoEncDecCtcModelConfig nemo,
                              OfflineSenseVoiceModelConfig senseVoice, OfflineDolphinModelConfig dolphin,
                              OfflineZipformerCtcModelConfig zipformerCtc, OfflineWenetCtcModelConfig wenetCtc,
                              OfflineCanaryModelConfig canary, String teleSpeech, int numThreads, boolean debug,
                              String provider, String modelType, String tokens, String modelingUnit,
                              String bpeVocab) {
        this.senseVoice = senseVoice;
        this.tokens = tokens;
    }
}
