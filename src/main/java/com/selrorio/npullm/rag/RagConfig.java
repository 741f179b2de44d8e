/*
 * Keeps the relay settings in one private preferences file: feature switches, listen port, access
 * key, default library folder and retrieval limits. Every getter and setter goes through prefs(),
 * which stays null until init supplies a context. Before init, each getter returns its built-in
 * default and each setter writes nothing. Numeric getters range-check the stored value and fall
 * back to a fixed default. Most setters clamp or trim before writing, while setPort stores any
 * value and relies on port() to reject bad ones on read.
 */
package com.selrorio.npullm.rag;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * RAG 中转配置 —— SharedPreferences 持久化。
 */
public final class RagConfig {

    /**
     * Name of the preferences file; every key below lives in this one file, so changing it loses
     * all saved settings.
     */
    private static final String PREFS = "npullm_rag";

    /** 中转监听端口默认值 */
    public static final int DEFAULT_PORT = 8082;
    /** bge-embedding 进程口（仅本机 127.0.0.1） */
    public static final int EMBED_PORT = 8083;
    /** 检索条数默认 */
    public static final int DEFAULT_TOPK = 5;
    /** 内置聊天记忆库名 */
    public static final String CHAT_LIB_NAME = "聊天记忆";

    /** 内置聊天记忆库 URI */
    public static final String CHAT_LIB_URI = "internal:chat";

    /** Application Context，由 init 注入 */
    private static Context app;

    /** 懒加载的 SharedPreferences */
    private static volatile SharedPreferences sp;

    private RagConfig() {}

    /** Application 启动注入一次即可 */
    public static void init(Context c) {
        // Clearing sp makes prefs() reopen the file through the new context instead of reusing a
        // handle from an earlier one; a null argument leaves both fields unchanged.
        if (c != null) { app = c.getApplicationContext(); sp = null; }
    }

    /** 包内取 Application Context */
    static Context ctx() { return app; }

    /**
     * Opens the preferences lazily on first use and caches the handle; returns null while no
     * context has been given.
     */
    private static SharedPreferences prefs() {
        Context c = app;
        if (c == null) return null;
        SharedPreferences s = sp;
        if (s == null) {
            s = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            sp = s;
        }
        return s;
    }

    /** 功能开关（默认关） */
    public static boolean enabled() {
        SharedPreferences s = prefs();
        return s != null && s.getBoolean("rag_enabled", false);
    }

    public static void setEnabled(boolean on) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putBoolean("rag_enabled", on).apply();
    }

    /** 监听端口（非法回落默认 8082） */
    public static int port() {
        SharedPreferences s = prefs();
        // An unset key reads as -1, which validatePort rejects, so a fresh install gets 8082; a
        // stored 8080 likewise falls back to 8082.
        int v = s != null ? s.getInt("rag_port", -1) : -1;
        return validatePort(v) ? v : DEFAULT_PORT;
    }

    public static void setPort(int p) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putInt("rag_port", p).apply();
    }

    /* ==================== 门禁密钥 ==================== */

    /** 门禁密钥（空=尚未生成） */
    public static String gateKey() {
        SharedPreferences s = prefs();
        // Before init k is null and becomes the empty string, the same value as a key that was
        // never generated.
        String k = s != null ? s.getString("rag_gate_key", "") : null;
        return k != null ? k : "";
    }

    /** 写门禁密钥（null = 清空；写入前 trim 掉首尾空白） */
    public static void setGateKey(String k) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putString("rag_gate_key", k == null ? "" : k.trim()).apply();
    }

    /** 确保已有门禁密钥；没有就用安全随机数生成一把 */
    public static String ensureGateKey() {
        String k = gateKey();
        // If preferences are not yet available, setGateKey writes nothing, so the returned key is
        // not kept and the next call generates another.
        if (k.length() == 0) { k = newGateKey(); setGateKey(k); }
        return k;
    }

    /** 生成新门禁密钥并落盘 */
    public static String resetGateKey() {
        String k = newGateKey();
        setGateKey(k);
        return k;
    }

    /** 门禁密钥指纹：末 4 位（密钥不超过 12 位时返回空串） */
    public static String gateKeyFingerprint() {
        String k = gateKey();
        // Generated keys are 39 characters (the 7-character prefix plus 32 hex digits), so they
        // show their last 4 hex digits; keys of 12 characters or fewer give an empty string.
        return k.length() > 12 ? k.substring(k.length() - 4) : "";
    }

    /** 用 SecureRandom 生成 sk-rag- + 32 位 hex（128bit 强度） */
    private static String newGateKey() {
        byte[] buf = new byte[16];
        new SecureRandom().nextBytes(buf);
        StringBuilder sb = new StringBuilder("sk-rag-");
        for (byte b : buf) {
            // Masking with 0xff turns the signed byte into 0..255, then each nibble becomes one
            // hex digit: byte -93 gives v=163, v>>4=10 → 'a', v&0xf=3 → '3', so "a3".
            int v = b & 0xff;
            sb.append(Character.forDigit(v >> 4, 16)).append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }

    /* ==================== 默认知识库 ==================== */

    /** 默认 RAG 知识库目录 URI */
    public static String dirUri() {
        SharedPreferences s = prefs();
        String v = s != null ? s.getString("rag_dir_uri", "") : null;
        return v != null ? v : "";
    }

    /** 设默认知识库目录 */
    public static void setDirUri(String uri) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putString("rag_dir_uri", uri == null ? "" : uri).apply();
    }

    /* ==================== 检索质量 + 置信度门控 ==================== */

    /** 检索条数 topK（无设定回落 {@link #DEFAULT_TOPK}=5，范围 1..20） */
    public static int topK() {
        SharedPreferences s = prefs();
        int v = s != null ? s.getInt("rag_topk", -1) : -1;
        // The -1 for an unset key and any stored value outside 1..20 read as 5.
        return v >= 1 && v <= 20 ? v : DEFAULT_TOPK;
    }

    public static void setTopK(int k) {
        SharedPreferences s = prefs();
        // Clamps on write: setTopK(0) stores 1 and setTopK(50) stores 20.
        if (s != null) s.edit().putInt("rag_topk", k < 1 ? 1 : (k > 20 ? 20 : k)).apply();
    }

    /**
     * 召回最低分门槛。范围 [0,1]（越高越严），无设定或越界回落 0.3。
     */
    public static float minScore() {
        SharedPreferences s = prefs();
        float v = s != null ? s.getFloat("rag_min_score", -1f) : -1f;
        // The -1 for an unset key and any stored value outside [0,1] both read as 0.3.
        return (v < 0f || v > 1f) ? 0.3f : v;
    }

    public static void setMinScore(float m) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putFloat("rag_min_score",
            m < 0f ? 0f : (m > 1f ? 1f : m)).apply();
    }

    /** 召回时间衰减半衰期（天；无设定或越界回落 30，范围 1..3650）。 */
    public static int recallHalfLifeDays() {
        SharedPreferences s = prefs();
        int v = s != null ? s.getInt("rag_recall_halflife", -1) : -1;
        return v < 1 || v > 3650 ? 30 : v;
    }

    /* ==================== 召回设置 ==================== */

    /** 记忆自动召回总开关（默认开） */
    public static boolean recallOn() {
        SharedPreferences s = prefs();
        // Unlike the other switches, this one reads as on when preferences are unavailable.
        return s == null || s.getBoolean("rag_recall_on", true);
    }

    public static void setRecallOn(boolean on) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putBoolean("rag_recall_on", on).apply();
    }

    /** KB 召回总开关（默认关） */
    public static boolean kbOn() {
        SharedPreferences s = prefs();
        return s != null && s.getBoolean("rag_kb_on", false);
    }

    public static void setKbOn(boolean on) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putBoolean("rag_kb_on", on).apply();
    }

    /** KB 注入 top-K（1~6，默认 3） */
    public static int kbTopK() {
        SharedPreferences s = prefs();
        int v = s != null ? s.getInt("rag_kb_topk", -1) : -1;
        // Values outside 1..6, including the -1 for an unset key, read as 3.
        return v < 1 || v > 6 ? 3 : v;
    }

    // 自动 embedding 开关（默认关；开启时 embedding 进程不做空闲回收）
    public static boolean autoEmbed() {
        SharedPreferences s = prefs();
        return s != null && s.getBoolean("rag_auto_embed", false);
    }

    public static void setAutoEmbed(boolean on) {
        SharedPreferences s = prefs();
        if (s != null) s.edit().putBoolean("rag_auto_embed", on).apply();
    }

    /** 端口校验：1024..65535，避开 8080/8081 */
    public static boolean validatePort(int p) {
        // Rejects ports below 1024 as well as 8080 and 8081; for example 80 and 8081 fail, while
        // 8082 passes.
        return p >= 1024 && p <= 65535 && p != 8080 && p != 8081;
    }
}
