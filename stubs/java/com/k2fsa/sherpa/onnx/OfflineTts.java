// Stand-in for the sherpa-onnx Android API (its native engine runs only on Android devices): the
// members this app calls, nothing else.
// Its voice is ToneCodec's: the text's bytes as tones, at the speed asked, louder for higher voices.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.File;

public class OfflineTts {
    static final int SPEAKERS = 4;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {
        ToneCodec.requireFile(config.model.vits.model);
        ToneCodec.requireFile(config.model.vits.tokens);
    }

    public GeneratedAudio generate(String text, int sid, float speed) {
        return new GeneratedAudio(ToneCodec.encode(text, speed, 0.25f + 0.15f * sid), ToneCodec.RATE);
    }

    public int numSpeakers() { return SPEAKERS; }

    public int sampleRate() { return ToneCodec.RATE; }

    public void release() { }
}
