/*
 * Builds a sherpa-onnx offline TTS configuration from a model directory. build checks the
 * directory and takes the model family from the manifest, or detects it from the files when the
 * manifest gives none. Only the VITS family goes on to vits, which resolves file names through the
 * manifest. vits adds the lexicon, dictionary, espeak-ng data and rule FSTs only when they are
 * present.
 */
package com.selrorio.npullm.speech;

import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKittenModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsMatchaModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsVitsModelConfig;

import java.io.File;

/**
 * 按模型目录构造 OfflineTtsConfig。本版只支持 VITS 系，其他模型族直接拦截。
 */
public final class TtsConfigFactory {

    private TtsConfigFactory() {}

    public static OfflineTtsConfig build(File dir) throws Exception {
        if (dir == null || !dir.isDirectory()) {
            throw new Exception("模型目录不存在");
        }
        ModelManifest m = ModelManifest.load(dir);
        // A non-empty manifest family takes precedence, so detection runs only without a manifest
        // or with an empty family.
        String family = (m != null && m.family.length() > 0)
                ? m.family : ModelManifest.detectFamily(dir, "tts");
        if (family.length() == 0) {
            throw new Exception("无法识别模型族（本版只支持 VITS 系模型）");
        }
        if (ModelManifest.FAMILY_VITS.equals(family)) {
            return vits(dir, m);
        }
        // Any other recognised family is rejected, and its name goes into the message.
        throw new Exception("本版 TTS 只支持 VITS 系模型（识别为 " + family + "）");
    }

    /** 基于目录里实际存在的 model*.onnx 构造 VITS。 */
    public static OfflineTtsConfig vits(File dir, ModelManifest m) throws Exception {
        String onnx = ModelManifest.onnxName(dir, m);
        if (onnx == null) {
            throw new Exception("模型目录里没有 model*.onnx");
        }
        String tokens = new File(dir, ModelManifest.tokensName(m)).getPath();
        // Optional resources that are missing become empty strings rather than paths to files that
        // do not exist.
        String lexicon = new File(dir, ModelManifest.lexiconName(m)).isFile()
                ? new File(dir, ModelManifest.lexiconName(m)).getPath() : "";
        File dd = new File(dir, ModelManifest.dictName(m));
        String dictDir = dd.isDirectory() ? dd.getPath() : "";
        File ng = new File(dir, "espeak-ng-data");
        String dataDir = ng.isDirectory() ? ng.getPath() : "";

        OfflineTtsVitsModelConfig vits = new OfflineTtsVitsModelConfig(
                new File(dir, onnx).getPath(), lexicon, tokens, dataDir, dictDir,
                0.667f, 0.8f, 1.0f);
        // The other model families get default configs, and inference runs on the CPU with debug
        // off.
        OfflineTtsModelConfig modelConfig = new OfflineTtsModelConfig(
                vits, new OfflineTtsMatchaModelConfig(), new OfflineTtsKokoroModelConfig(),
                new OfflineTtsKittenModelConfig(), ttsThreads(), false, "cpu");
        // 规则 fst：目录里有的都挂上。
        return new OfflineTtsConfig(modelConfig, ruleFsts(dir), "", 1, 0.2f);
    }

    /**
     * CPU 核数 -1（下限 2、上限 6）。
     */
    static int ttsThreads() {
        // With 8 cores, 7 is capped to 6. With 2 cores, 1 is raised to 2.
        int n = Runtime.getRuntime().availableProcessors() - 1;
        if (n < 2) n = 2;
        return n > 6 ? 6 : n;
    }

    /** 目录里实际存在的 fst 用逗号串起来，缺的不传。 */
    static String ruleFsts(File dir) {
        String[] names = {"date.fst", "number.fst", "phone.fst", "new_heteronym.fst"};
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            File f = new File(dir, n);
            if (f.isFile()) {
                // The comma goes only between entries, so with just number.fst and phone.fst the
                // result is two paths. With no FSTs it is an empty string.
                if (sb.length() > 0) sb.append(',');
                sb.append(f.getPath());
            }
        }
        return sb.toString();
    }
}
