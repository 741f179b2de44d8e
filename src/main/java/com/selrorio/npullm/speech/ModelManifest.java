/*
 * Describes a speech model directory and decides whether it is complete enough to load. The family
 * comes from a po-model.json manifest when load can parse one that names a family; otherwise
 * detectFamily infers it from which files exist. missing then checks the files that family needs,
 * using the manifest's file names where given and the conventional names otherwise. ready chains
 * these steps into one yes/no check, and onnxName picks the model file a loader should open.
 */
package com.selrorio.npullm.speech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 语音模型的识别与描述：识别"这是什么类型、文件齐不齐"。
 *
 * <p>识别顺序：
 * <ol>
 *   <li>模型包自己带的 {@code po-model.json}</li>
 *   <li>按文件结构猜（ASR：onnx+tokens → SenseVoice；TTS：再有 lexicon 或 dict → VITS）</li>
 * </ol>
 */
public final class ModelManifest {

    /** VITS 系。 */
    public static final String FAMILY_VITS = "vits";
    /** SenseVoice 系（ASR 专用）。 */
    public static final String FAMILY_SENSEVOICE = "sensevoice";

    /**
     * The fields mirror the manifest JSON and default to empty strings or zero, so callers test
     * length() rather than null.
     */
    public String kind = "";      // asr | tts
    public String family = "";    // vits | sensevoice
    public String name = "";

    // files：模型包里各文件的相对位置。缺省就用约定名。
    public String model = "";     // .onnx，缺省时自己到目录里找
    public String tokens = "";    // 缺省 tokens.txt
    public String lexicon = "";   // VITS 用
    public String dict = "";      // VITS 用；词典目录名，缺省 dict/

    public String lang = "";
    /**
     * Read from display.speakers, and 0 when that key is absent.
     */
    public int speakers = 0;

    /** 读目录里的 po-model.json；没有或读不出来返回 null，不抛。 */
    public static ModelManifest load(File dir) {
        if (dir == null) return null;
        File f = new File(dir, "po-model.json");
        // A directory without a manifest returns null, so callers fall back to detection from the
        // file structure.
        if (!f.isFile()) return null;
        try {
            String text = SpeechConfig.readSmall(f);
            if (text == null) return null;
            JSONObject o = new JSONObject(text);
            ModelManifest m = new ModelManifest();
            m.kind = o.optString("kind", "");
            // Lower-cased with a fixed locale so that "VITS" in the JSON matches FAMILY_VITS
            // whatever the device locale is.
            m.family = o.optString("family", "").toLowerCase(Locale.US);
            m.name = o.optString("name", "");
            JSONObject files = o.optJSONObject("files");
            if (files != null) {
                m.model = files.optString("model", "");
                m.tokens = files.optString("tokens", "");
                m.lexicon = files.optString("lexicon", "");
                m.dict = files.optString("dict", "");
            }
            JSONObject disp = o.optJSONObject("display");
            if (disp != null) {
                m.lang = disp.optString("lang", "");
                m.speakers = disp.optInt("speakers", 0);
            }
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 按 TTS 用途猜家族。 */
    public static String detectFamily(File dir) {
        return detectFamily(dir, "tts");
    }

    /**
     * 没有 manifest 时按文件结构猜家族。
     *
     * @param kind 这个目录要当什么用，决定哪些文件的缺失才算"不完整"。
     */
    public static String detectFamily(File dir, String kind) {
        if (dir == null || !dir.isDirectory()) return "";
        // Uses the recursive findOnnx, so an onnx file inside a subdirectory counts toward
        // detection.
        boolean anyOnnx = findOnnx(dir) != null;
        boolean hasTokens = new File(dir, "tokens.txt").isFile();
        // For ASR only an onnx file plus tokens.txt is required, and the answer is then always
        // SenseVoice.
        if ("asr".equals(SpeechConfig.kindOf(kind))) {
            return (anyOnnx && hasTokens) ? FAMILY_SENSEVOICE : "";
        }
        // TTS 侧：VITS 要 lexicon.txt 或 dict/，两个都缺就认不出来，返回空。
        if (!anyOnnx || !hasTokens) return "";
        boolean hasLex = new File(dir, "lexicon.txt").isFile();
        boolean hasDict = new File(dir, "dict").isDirectory();
        if (hasLex || hasDict) return FAMILY_VITS;
        return "";
    }

    /**
     * 目录里该用哪个 .onnx。
     *
     * <p>优先 manifest 里写的；再优先叫 model*.onnx 的；再取唯一的一个。
     * 有多个无关的 onnx 时返回 null。
     */
    public static String onnxName(File dir, ModelManifest m) {
        if (dir == null) return null;
        // The manifest's model name wins only if that file really exists; otherwise the scan below
        // runs as if no name were given.
        if (m != null && m.model.length() > 0
                && new File(dir, m.model).isFile()) return m.model;
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        for (File f : fs) {
            String n = f.getName();
            // Returns the first model*.onnx in listFiles order, which is unsorted, so with several
            // such files the choice is not fixed.
            if (f.isFile() && n.endsWith(".onnx") && n.startsWith("model")) return n;
        }
        // 没有 model*.onnx：只在 onnx 唯一时取它
        String only = null;
        int n = 0;
        for (File f : fs) {
            if (f.isFile() && f.getName().endsWith(".onnx")) { only = f.getName(); n++; }
        }
        // Example: a.onnx and b.onnx give null, while a lone a.onnx gives "a.onnx".
        return (n == 1) ? only : null;
    }

    /**
     * 校验目录里该有的文件都在。返回缺失列表（空表示齐了）。
     */
    public static String[] missing(File dir, String family, ModelManifest m) {
        List<String> out = new ArrayList<>();
        // An unusable directory reports a single entry instead of listing every file.
        if (dir == null || !dir.isDirectory()) {
            out.add("模型目录");
            return out.toArray(new String[0]);
        }
        if (onnxName(dir, m) == null) out.add("model*.onnx");
        if (!new File(dir, tokensName(m)).isFile()) out.add("tokens.txt");
        // VITS needs the lexicon file or the dict directory here, as detection does. Other
        // families only need onnx and tokens.
        if (FAMILY_VITS.equals(family)
                && !new File(dir, lexiconName(m)).isFile() && !new File(dir, dictName(m)).isDirectory()) {
            out.add("lexicon.txt");
            out.add("dict/");
        }
        return out.toArray(new String[0]);
    }

    /**
     * Manifest names are relative to the model directory; an empty value means the conventional
     * name.
     */
    static String tokensName(ModelManifest m) {
        return (m != null && m.tokens.length() > 0) ? m.tokens : "tokens.txt";
    }

    static String lexiconName(ModelManifest m) {
        return (m != null && m.lexicon.length() > 0) ? m.lexicon : "lexicon.txt";
    }

    static String dictName(ModelManifest m) {
        return (m != null && m.dict.length() > 0) ? m.dict : "dict";
    }

    /**
     * 递归找 onnx（最多 6 层，跳过以 _ 开头的子目录）。
     */
    static File findOnnx(File dir) {
        return depthFirst(dir, 0);
    }

    private static File depthFirst(File dir, int depth) {
        // Depth 0 is the starting directory, so the search covers it plus six levels of
        // subdirectories; the limit stops a deep or looping tree from recursing without end.
        if (dir == null || depth > 6) return null;
        File[] fs = dir.listFiles();
        if (fs == null) return null;
        for (File f : fs) {
            // Files in the current directory are checked before any subdirectory, so a shallow
            // onnx wins over deeper ones in subdirectories listed earlier.
            if (f.isFile() && f.getName().endsWith(".onnx")) return f;
        }
        List<File> subs = new ArrayList<>();
        for (File f : fs) {
            if (f.isDirectory() && !f.getName().startsWith("_")) subs.add(f);
        }
        for (File s : subs) {
            File got = depthFirst(s, depth + 1);
            if (got != null) return got;
        }
        return null;
    }

    /** 目录是否完整到能当模型用。 */
    public static boolean ready(File dir, String kind) {
        if (dir == null || !dir.isDirectory()) return false;
        ModelManifest m = load(dir);
        // A family named in the manifest takes precedence; detection by kind runs only when the
        // manifest is absent or leaves family empty.
        String family = m != null && m.family.length() > 0 ? m.family : detectFamily(dir, kind);
        if (family.length() == 0) return false;
        return missing(dir, family, m).length == 0;
    }

    public static String familyLabel(String family) {
        if (FAMILY_VITS.equals(family)) return "VITS";
        if (FAMILY_SENSEVOICE.equals(family)) return "SenseVoice";
        // An unknown non-empty family is shown as its raw id, and a null or empty one gets the
        // "unknown" label.
        return family == null || family.length() == 0 ? "未知" : family;
    }
}
