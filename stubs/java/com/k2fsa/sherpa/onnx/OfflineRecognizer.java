// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
// It hears what ToneCodec spoke: the tones of the samples back to the text.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineRecognizer {
    private final OfflineRecognizerConfig config;

    public OfflineRecognizer(AssetManager assets, OfflineRecognizerConfig config) {
        ToneCodec.requireFile(config.model.senseVoice.model);
        ToneCodec.requireFile(config.model.tokens);
        this.config = config;
    }

    public OfflineStream createStream() { return new OfflineStream(); }

    public void decode(OfflineStream stream) {
        stream.text = ToneCodec.decode(stream.samples, stream.sampleRate);
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        String lang = config.model.senseVoice.language;
        return new OfflineRecognizerResult(stream.text, "auto".equals(lang) ? "" : lang);
    }

    public void release() { }
}
