/*
 * Runs offline speech recognition on local audio with the sherpa-onnx OfflineRecognizer, and
 * accepts only SenseVoice model directories. One recognizer lives in static fields, and all access
 * to it goes through LOCK. recognize checks the active ASR directory with ModelManifest, calls
 * ensureLoaded to build or reuse the engine, then decodes one stream. tick frees the engine after
 * five idle minutes and shutdown frees it at once; the next recognize loads it again.
 */
package com.selrorio.npullm.speech;

import android.content.Context;

import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.HomophoneReplacerConfig;
import com.k2fsa.sherpa.onnx.OfflineCanaryModelConfig;
import com.k2fsa.sherpa.onnx.OfflineDolphinModelConfig;
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrModelConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineMoonshineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig;
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.OfflineWenetCtcModelConfig;
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig;
import com.k2fsa.sherpa.onnx.OfflineZipformerCtcModelConfig;

import java.io.File;

/**
 * 本地语音识别。只收 SenseVoice 系模型（kind=asr）。
 */
public final class SpeechAsr {

    public static final String FAMILY = ModelManifest.FAMILY_SENSEVOICE;

    /**
     * Guards rec, loadedPath and lastUsedMs; loading, decoding and releasing all hold it, so a
     * release cannot free the engine in the middle of a decode.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so that loaded() can read it without taking LOCK.
     */
    private static volatile OfflineRecognizer rec;
    /**
     * Key of the loaded engine: the absolute directory path plus "|" plus the requested language,
     * or empty when nothing is loaded.
     */
    private static String loadedPath = "";
    /**
     * Updated on each recognize after the engine is loaded; tick compares it with the clock.
     */
    private static long lastUsedMs = 0;

    private SpeechAsr() {}

    public static File modelDir(Context ctx) {
        return SpeechConfig.activeDir(ctx, "asr");
    }

    public static String modelName(Context ctx) {
        return SpeechConfig.activeName(ctx, "asr");
    }

    /** 模型是不是立刻能用。界面读这个，不碰引擎本身。 */
    public static boolean ready(Context ctx) {
        File d = modelDir(ctx);
        // Checks files only, so it can report ready before any engine has been loaded.
        return d != null && ModelManifest.ready(d, "asr");
    }

    public static boolean loaded() {
        // An unsynchronized snapshot; tick can release the engine right after this returns true.
        return rec != null;
    }

    /** 闲置超过 5 分钟就释放识别器。 */
    public static void tick() {
        synchronized (LOCK) {
            // 300_000 ms is five minutes since the last recognize call.
            if (rec != null && System.currentTimeMillis() - lastUsedMs > 300_000L) {
                releaseLocked();
            }
        }
    }

    public static void shutdown() {
        synchronized (LOCK) { releaseLocked(); }
    }

    private static void releaseLocked() {
        if (rec != null) {
            // Errors from release are swallowed so the fields below are always reset and the next
            // load starts clean.
            try { rec.release(); } catch (Throwable ignore) {}
        }
        rec = null;
        loadedPath = "";
    }

    /**
     * 识别一段声音。
     *
     * @param pcm float 值域 [-1,1]，单声道。非 16000Hz 的先重采样到 16000Hz。
     * @param lang 识别语言。为空时用模型包里写的语言，再没有就用 "auto"。
     */
    public static Result recognize(Context ctx, float[] pcm, int sampleRate, String lang) throws Exception {
        if (pcm == null || pcm.length == 0) throw new Exception("音频为空");
        // A non-positive rate is taken to be 16000 Hz, so no resampling happens.
        if (sampleRate <= 0) sampleRate = 16000;
        // Resampling runs before the lock is taken, which keeps that work out of the locked
        // section.
        if (sampleRate != 16000) pcm = SpeechPcm.resample(pcm, sampleRate, 16000);
        synchronized (LOCK) {
            File d = modelDir(ctx);
            if (d == null) {
                throw new Exception("还没有 ASR 模型（先在语音识别页导入模型包）");
            }
            if (!ModelManifest.ready(d, "asr")) {
                // Reached only on failure: it works out the family and the missing list again to
                // name the absent files in the message.
                ModelManifest m = ModelManifest.load(d);
                String fam = ModelManifest.detectFamily(d, "asr");
                throw new Exception("模型文件不齐："
                        + SpeechTts.join(ModelManifest.missing(d, fam, m)));
            }
            // Loads or reuses the engine for this directory and language; if it throws, rec is
            // left null.
            ensureLoaded(d, lang);
            lastUsedMs = System.currentTimeMillis();

            // A new stream is created for every call, and the finally block releases it whether
            // decoding succeeds or throws.
            OfflineStream stream = rec.createStream();
            try {
                stream.acceptWaveform(pcm, 16000);
                rec.decode(stream);
                OfflineRecognizerResult out = rec.getResult(stream);
                Result r = new Result();
                if (out != null) {
                    r.text = out.getText() == null ? "" : out.getText().trim();
                    r.lang = out.getLang() == null ? "" : out.getLang();
                    r.emotion = out.getEmotion() == null ? "" : out.getEmotion();
                    r.event = out.getEvent() == null ? "" : out.getEvent();
                }
                // Duration comes from the sample count at 16000 Hz: 24000 samples give 1500 ms,
                // and the long arithmetic avoids int overflow before the division.
                r.durationMs = (int) (pcm.length * 1000L / 16000L);
                return r;
            } finally {
                try { stream.release(); } catch (Throwable ignore) {}
            }
        }
    }

    // ───────────────────────── 装载 ─────────────────────────

    private static void ensureLoaded(File dir, String lang) throws Exception {
        String want = lang == null ? "" : lang.trim();
        // Example: "/models/sv|zh" and "/models/sv|" are different keys, so switching from a fixed
        // language to the manifest default reloads the engine.
        String path = dir.getAbsolutePath() + "|" + want;
        // The loaded recognizer is reused only while the directory path and language match.
        if (rec != null && path.equals(loadedPath)) return;
        // The old engine is released before the new one is built, so at most one native recognizer
        // exists at a time.
        if (rec != null) releaseLocked();

        ModelManifest m = ModelManifest.load(dir);
        String fam = (m != null && m.family.length() > 0) ? m.family
                : ModelManifest.detectFamily(dir, "asr");
        // Checked here as well, because ready accepts any family whose files are complete.
        if (!FAMILY.equals(fam)) {
            throw new Exception("本版 ASR 只支持 SenseVoice 系模型（识别为 "
                    + ModelManifest.familyLabel(fam) + "）");
        }

        String onnx = ModelManifest.onnxName(dir, m);
        if (onnx == null) throw new Exception("模型目录里没有 model*.onnx");
        String tokens = new File(dir, ModelManifest.tokensName(m)).getPath();
        // The language is chosen in this order: the explicit argument, then the manifest's
        // display.lang, then "auto".
        String useLang = want.length() > 0 ? want
                : (m != null && m.lang.length() > 0 ? m.lang : "auto");

        try {
            OfflineSenseVoiceModelConfig sv = new OfflineSenseVoiceModelConfig(
                    new File(dir, onnx).getPath(), useLang, true);
            // Every other model family gets an empty config and only the SenseVoice slot carries
            // paths; decoding runs on the CPU with two threads.
            OfflineModelConfig model = new OfflineModelConfig(
                    new OfflineTransducerModelConfig(),
                    new OfflineParaformerModelConfig(),
                    new OfflineWhisperModelConfig(),
                    new OfflineFireRedAsrModelConfig(),
                    new OfflineMoonshineModelConfig(),
                    new OfflineNemoEncDecCtcModelConfig(),
                    sv,
                    new OfflineDolphinModelConfig(),
                    new OfflineZipformerCtcModelConfig(),
                    new OfflineWenetCtcModelConfig(),
                    new OfflineCanaryModelConfig(),
                    "",               // teleSpeechCtc
                    2,                // numThreads
                    false,            // debug
                    "cpu",
                    "",               // modelType
                    tokens,
                    "",               // modelingUnit
                    "");
            OfflineRecognizerConfig cfg = new OfflineRecognizerConfig(
                    new FeatureConfig(16000, 80, 0.0f),
                    model,
                    new HomophoneReplacerConfig(),
                    "greedy_search",
                    4,
                    "",
                    1.5f,
                    "",
                    "",
                    0.0f);
            // The null first argument means the models are loaded from file paths rather than
            // through an Android asset manager.
            rec = new OfflineRecognizer(null, cfg);
        } catch (Throwable t) {
            // Native load errors are wrapped in a readable message, and rec stays null.
            throw new Exception("ASR 引擎加载失败：" + SpeechTts.msg(t));
        }
        // Recorded only after a successful build, so a failed load is tried again on the next
        // call.
        loadedPath = path;
    }

    /** 识别结果。text 已 trim；lang 是模型识别出来的（auto 时有用）。 */
    public static final class Result {
        /**
         * No field is ever null, and any value the recognizer leaves unset stays empty; durationMs
         * is the length of the input audio, not the processing time.
         */
        public String text = "";
        public String lang = "";
        public String emotion = "";
        public String event = "";
        public int durationMs = 0;
    }
}
