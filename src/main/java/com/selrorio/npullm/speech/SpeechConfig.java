/*
 * Keeps the speech settings for two independent instances, ASR and TTS, each named by a kind
 * string that kindOf folds to one of the two. Model directories and the active model name live
 * under the app files directory and go through the small-file helpers. Ports, gate keys and TTS
 * speaker values live in one private SharedPreferences file. init must run before any preference
 * call: until then prefs() yields null, getters return defaults or empty values, and setters do
 * nothing. The no-argument overloads all act on the TTS kind.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;

/**
 * 语音服务配置 + 双实例目录/活动模型/网关密钥。
 *
 * 目录(按 kind 隔离,ASR/TTS 互不混用):
 *   {filesDir}/models/{kind}/active.txt   ← 该 kind 的"当前活动模型目录名"
 *   {filesDir}/models/{kind}/{modelDir}/  ← 已安装模型
 *   {filesDir}/models/{kind}/_tmp/        ← 下载中转目录
 *
 * 端口/网关密钥按 kind 分存于本机 SharedPreferences。
 * 默认端口:ASR=8085 TTS=8084。
 *
 * 静态工具类;通过 init 注入 ApplicationContext。
 */
public final class SpeechConfig {

    public static final String KIND_ASR = "asr";
    public static final String KIND_TTS = "tts";

    /** TTS 默认端口。 */
    public static final int DEF_PORT_TTS = 8084;
    /** ASR 默认端口。 */
    public static final int DEF_PORT_ASR = 8085;

    /** 保留端口(撞车即拒):8080-8083。 */
    private static final int[] RESERVED = {8080, 8081, 8082, 8083};

    private static final String PREFS = "npullm_speech";

    /**
     * Application context set by init and shared by every static method; it stays null until init
     * receives a non-null context, and only the application context is stored, never the caller's
     * own context.
     */
    private static Context app;

    private SpeechConfig() {}

    /** 注入 ApplicationContext。 */
    public static void init(Context ctx) {
        if (ctx != null) app = ctx.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return app == null ? null : app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** kind 规范化:仅 asr/tts,其它与未知一律按 tts。 */
    public static String kindOf(String kind) {
        // The comparison is exact and case-sensitive, so null, "ASR" or any other string becomes
        // tts; every path and preference key passes through here, so an unknown kind never creates
        // a third directory or key set.
        return KIND_ASR.equals(kind) ? KIND_ASR : KIND_TTS;
    }

    // ── 目录布局 ──────────────────────────────────────────────────
    public static File modelsRoot(Context ctx) {
        return new File(ctx.getFilesDir(), "models");
    }

    public static File kindDir(Context ctx, String kind) {
        return new File(modelsRoot(ctx), kindOf(kind));
    }

    public static File tmpDir(Context ctx, String kind) {
        return new File(kindDir(ctx, kind), "_tmp");
    }

    public static File activeTxt(Context ctx, String kind) {
        return new File(kindDir(ctx, kind), "active.txt");
    }

    /** 该 kind 当前活动模型目录名;无则 ""(未激活)。 */
    public static String activeName(Context ctx, String kind) {
        String s = readSmall(activeTxt(ctx, kind));
        // A missing or unreadable file gives null and so an empty name; trimming drops the newline
        // that setActiveName appends.
        return s == null ? "" : s.trim();
    }

    /** 写活动模型目录名。 */
    public static void setActiveName(Context ctx, String kind, String name) {
        String v = name == null ? "" : name.trim();
        // Overwrites the file and creates the kind directory if needed; a null name records an
        // empty line, which activeName reads back as not activated. The write result is ignored.
        writeSmall(activeTxt(ctx, kind), v + "\n");
    }

    /** 当前活动模型绝对目录;无则 null(未激活)。 */
    public static File activeDir(Context ctx, String kind) {
        String n = activeName(ctx, kind);
        if (n.isEmpty()) return null;
        File d = new File(kindDir(ctx, kind), n);
        // A recorded name whose directory no longer exists, or is a plain file, also counts as not
        // activated.
        return d.isDirectory() ? d : null;
    }

    // ── 端口/网关密钥(按 kind 分存)───────────────────────────────
    /** 另一个 kind 的端口:ASR 的「另一个口」=TTS，反之同理。 */
    public static int otherPort(String kind) {
        // Reads through port, so legacy keys and defaults apply: with nothing stored,
        // otherPort("asr") is 8084.
        return port(KIND_ASR.equals(kindOf(kind)) ? KIND_TTS : KIND_ASR);
    }

    /**
     * 端口合法:1024..65535 且不撞保留端口(8080-8083)、也不能与另一个 kind 的端口相同(双实例必须错开)。
     */
    public static boolean validatePort(String kind, int port) {
        if (port < 1024 || port > 65535) return false;
        for (int r : RESERVED) {
            if (port == r) return false;
        }
        // Compares against the other kind's effective port: with nothing stored,
        // validatePort("tts", 8085) is false because ASR defaults to 8085. The kind's own current
        // port is not checked.
        if (port == otherPort(kindOf(kind))) return false; // ASR≠TTS 口
        return true;
    }

    /** validatePort(TTS) 兼容入口。 */
    public static boolean validatePort(int port) {
        return validatePort(KIND_TTS, port);
    }

    public static int port(String kind) {
        String k = kindOf(kind);
        SharedPreferences sp = prefs();
        // -1 marks an absent key, so the legacy lookup below can tell a missing value from a
        // stored one.
        int p = sp == null ? -1 : sp.getInt(k + "_port", -1);
        // 兼容旧键:speech_port 归 TTS
        if (p < 0 && KIND_TTS.equals(k)) {
            p = sp == null ? -1 : sp.getInt("speech_port", -1);
        }
        // Anything outside 1024..65535, including a missing key, falls back to the default, e.g. a
        // stored 80 for asr returns 8085. Reserved ports are not filtered on read.
        if (p < 1024 || p > 65535) {
            return KIND_ASR.equals(k) ? DEF_PORT_ASR : DEF_PORT_TTS;
        }
        return p;
    }

    public static int port() {
        return port(KIND_TTS);
    }

    public static void setPort(String kind, int port) {
        SharedPreferences sp = prefs();
        // Stores the value without validation; an out-of-range value is later read back by port as
        // the default.
        if (sp != null) sp.edit().putInt(kindOf(kind) + "_port", port).apply();
    }

    public static void setPort(int port) {
        setPort(KIND_TTS, port);
    }

    /** 当前网关密钥;未生成则 ""。 */
    public static String gateKey(String kind) {
        String k = kindOf(kind);
        SharedPreferences sp = prefs();
        String g = sp == null ? null : sp.getString(k + "_gate_key", null);
        // Only a missing tts_gate_key falls back to speech_gate_key; a stored empty string blocks
        // the fallback and yields "".
        if (g == null && KIND_TTS.equals(k)) {
            g = sp == null ? null : sp.getString("speech_gate_key", null);
        }
        return g == null ? "" : g.trim();
    }

    public static String gateKey() {
        return gateKey(KIND_TTS);
    }

    public static void setGateKey(String kind, String key) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            sp.edit().putString(kindOf(kind) + "_gate_key", key == null ? "" : key.trim()).apply();
        }
    }

    /** 确保有密钥:无则生成并持久化,返回明文。 */
    public static String ensureGateKey(String kind) {
        String k = gateKey(kind);
        // Empty covers both a key never generated and an explicitly stored empty key, so either
        // case gets a fresh key.
        if (k.isEmpty()) {
            k = newGateKey(kind);
            setGateKey(kind, k);
        }
        return k;
    }

    public static String ensureGateKey() {
        return ensureGateKey(KIND_TTS);
    }

    /** 强制重新生成网关密钥(撤销旧钥)。 */
    public static String resetGateKey(String kind) {
        // Overwrites whatever key is stored, including one set through setGateKey, with a fresh
        // random key.
        String k = newGateKey(kind);
        setGateKey(kind, k);
        return k;
    }

    public static String resetGateKey() {
        return resetGateKey(KIND_TTS);
    }

    /** 密钥指纹(末 4 位),供列表展示,不暴露明文。 */
    public static String gateKeyFingerprint(String kind) {
        String k = gateKey(kind);
        // Keys of 12 characters or fewer return an empty fingerprint; generated keys are 39
        // characters (a 7-character prefix plus 32 hex digits), so one ending in 9f3c gives
        // "9f3c".
        if (k.length() <= 12) return "";
        return k.substring(k.length() - 4);
    }

    public static String gateKeyFingerprint() {
        return gateKeyFingerprint(KIND_TTS);
    }

    /** kind → 密钥前缀(生成时用)。 */
    public static String keyPrefix(String kind) {
        return KIND_ASR.equals(kindOf(kind)) ? "sk-asr-" : "sk-tts-";
    }

    private static String newGateKey(String kind) {
        // Sixteen random bytes become 32 lowercase hex digits appended after the kind prefix.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder(keyPrefix(kind));
        for (byte x : b) {
            int v = x & 0xFF;
            // Pads values below 16 so every byte takes exactly two characters, e.g. 10 becomes
            // "0a" rather than "a".
            if (v < 16) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    // ── TTS 音色 ──────────────────────────────────────────────────
    /** 当前音色 sid;未设取 0。 */
    public static int ttsSid() {
        SharedPreferences sp = prefs();
        // Negative stored values are clamped to 0, the same clamp the setter applies on write.
        return sp == null ? 0 : Math.max(0, sp.getInt("tts_sid", 0));
    }
    public static void setTtsSid(int sid) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putInt("tts_sid", Math.max(0, sid)).apply();
    }
    /** 音色数缓存;未设取 0。 */
    public static int ttsSpeakers() {
        SharedPreferences sp = prefs();
        return sp == null ? 0 : Math.max(0, sp.getInt("tts_speakers", 0));
    }
    public static void setTtsSpeakers(int n) {
        SharedPreferences sp = prefs();
        if (sp != null) sp.edit().putInt("tts_speakers", Math.max(0, n)).apply();
    }

    // ── 工具 ──────────────────────────────────────────────────────
    static boolean writeSmall(File f, String content) {
        // Reports failure as false rather than throwing; parent directories are created first and
        // an existing file is truncated and rewritten.
        if (f == null) return false;
        File parent = f.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) return false;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(String.valueOf(content).getBytes("UTF-8"));
            fos.flush();
        } catch (Throwable e) {
            return false;
        } finally {
            closeQuietly(fos);
        }
        return true;
    }

    static String readSmall(File f) {
        // null means absent or unreadable; callers treat both as no value.
        if (f == null || !f.isFile()) return null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = fis.read(b)) > 0) bos.write(b, 0, n);
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            closeQuietly(fis);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the result of the read or write that used
     * the stream.
     */
    static void closeQuietly(Closeable c) {
        if (c != null) {
            try { c.close(); } catch (Throwable ignore) {}
        }
    }
}
