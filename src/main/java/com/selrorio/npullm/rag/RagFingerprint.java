package com.selrorio.npullm.rag;

import java.security.MessageDigest;

/**
 * RagFingerprint —— 增量索引的「指纹 + 判变」纯算法。
 *
 * <p>设计要点：
 * <ul>
 *   <li>**判变分两档**：先廉价比 {@code size+lastModified}（与索引 meta 里记的比）→ 同则
 *       直判未变（不重算哈希）；异才比 SHA-256 指纹，相同=未变、异=真变。</li>
 *   <li>本类不判删除。</li>
 *   <li>输入全是 long/String/byte[]，不依赖 Android 框架。</li>
 * </ul>
 */
public final class RagFingerprint {

    private RagFingerprint() {}

    /* ==================== 判变三态 ==================== */

    /** 未变：meta 命中或指纹相同——见 {@link #state}。 */
    public static final int SAME = 0;
    /** 内容真变。 */
    public static final int CHANGED = 1;
    /** 当前指纹缺失：按新文件全量建。 */
    public static final int NEW = 2;

    /* ==================== SHA-256 hex ==================== */

    /**
     * SHA-256 → 64 位 lower hex。输入为 null 或计算失败返回空串。
     */
    public static String sha256Hex(byte[] data) {
        if (data == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] h = md.digest(data);
            StringBuilder sb = new StringBuilder(h.length * 2);
            for (int i = 0; i < h.length; i++) {
                int b = h[i] & 0xff;
                // toHexString drops a leading zero, for example 0x0a gives "a", so it is padded
                // back to "0a". 32 digest bytes give 64 characters.
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (Throwable t) { return ""; }
    }

    /* ==================== size+lastModified meta 快判 + 指纹判变（两档） ==================== */

    /**
     * 据 meta+指纹判变。不抛。
     *
     * <ul>
     *   <li>curFp 为 null/空 → NEW</li>
     *   <li>curSize==prevSize &amp;&amp; curMtime==prevMtime → SAME（廉价快判）</li>
     *   <li>curFp 与 prevFp 同 → SAME</li>
     *   <li>其余 → CHANGED</li>
     * </ul>
     */
    public static int state(long curSize, long curMtime, String curFp,
                            long prevSize, long prevMtime, String prevFp) {
        // This check comes first, so an empty current fingerprint is always NEW, even when size
        // and mtime match.
        if (curFp == null || curFp.length() == 0) return NEW;
        // When size and mtime match, the fingerprints are not compared. A caller that skipped
        // hashing (needsHash false) may pass any non-empty curFp.
        if (curSize == prevSize && curMtime == prevMtime) return SAME;
        // A null prevFp with changed meta falls through to CHANGED.
        if (prevFp != null && prevFp.equals(curFp)) return SAME;
        return CHANGED;
    }

    /** 是否需重算当前指纹：size 或 mtime 变 → 重算，否则用 meta 快判 */
    public static boolean needsHash(long curSize, long curMtime,
                                    long prevSize, long prevMtime) {
        // This is the inverse of the meta fast path in state(). When it returns false, state()
        // returns SAME without needing a fresh hash.
        return curSize != prevSize || curMtime != prevMtime;
    }
}
