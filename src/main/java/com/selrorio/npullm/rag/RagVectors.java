/*
 * Stateless vector helpers for local retrieval. toBlob and fromBlob convert between float arrays
 * and the 4-bytes-per-value little-endian blobs that RagStore stores. cosine scores two vectors,
 * topK and topKScores rank candidates by that score, and l2normalize scales a vector to unit
 * length in place.
 */
package com.selrorio.npullm.rag;

/**
 * 本地 RAG 的纯函数向量层：BLOB 序列化、余弦相似度、top-k、L2 归一化。
 * <p> 全部无状态、不依赖 Android。
 */
public final class RagVectors {
    private RagVectors() {}

    /**
     * 嵌入模型查询侧指令前缀。仅 query 拼接；passage/文档侧不加。
     */
    public static final String QUERY_INSTRUCTION = "为这个句子生成表示以用于检索相关文章：";

    /** float[] → 小端 IEEE754 raw 字节（4×n，与 {@link #fromBlob} 对称）。null 返空数组。 */
    public static byte[] toBlob(float[] v) {
        if (v == null) return new byte[0];
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            // Example: 1.0f has bits 0x3F800000 and is written as bytes 00 00 80 3F, least
            // significant first.
            int x = Float.floatToIntBits(v[i]);
            b[i * 4] = (byte) (x & 0xff);
            b[i * 4 + 1] = (byte) ((x >>> 8) & 0xff);
            b[i * 4 + 2] = (byte) ((x >>> 16) & 0xff);
            b[i * 4 + 3] = (byte) ((x >>> 24) & 0xff);
        }
        return b;
    }

    /** raw 字节 → float[]。长度非 4 的倍数或为空返空数组（损坏行跳过，不抛）。 */
    public static float[] fromBlob(byte[] b) {
        // Example: a 7-byte blob is not a multiple of 4 and yields an empty array.
        if (b == null || b.length < 4 || (b.length % 4) != 0) return new float[0];
        float[] v = new float[b.length / 4];
        for (int i = 0; i < v.length; i++) {
            // Masking with 0xff stops Java's signed bytes from sign-extending into the higher
            // bits.
            int x = (b[i * 4] & 0xff) | ((b[i * 4 + 1] & 0xff) << 8)
                    | ((b[i * 4 + 2] & 0xff) << 16) | ((b[i * 4 + 3] & 0xff) << 24);
            v[i] = Float.intBitsToFloat(x);
        }
        return v;
    }

    /**
     * 余弦相似度 ∈[-1,1]。{@code null}/维度不等/任一全零范数 返 0f（不抛，检索当哑弹处理）。
     * 用 double 累加避免长向量精度损失。
     */
    public static float cosine(float[] a, float[] b) {
        if (a == null || b == null || a.length == 0 || a.length != b.length) return 0f;
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += (double) a[i] * b[i];
            na += (double) a[i] * a[i];
            nb += (double) b[i] * b[i];
        }
        if (na <= 0 || nb <= 0) return 0f;
        double s = dot / (Math.sqrt(na) * Math.sqrt(nb));
        // Rounding can push the ratio slightly past ±1, so it is clamped.
        if (s > 1) s = 1;
        if (s < -1) s = -1;
        return (float) s;
    }

    /**
     * 相似度降序 top-k 的下标数组。{@code k} 钳到候选数；query/candidates 为空返空数组。
     * 维护长度 k 的有序缓冲（插入排序定位，O(n·k)），天然「分数高在前、低在后」，免全量排序。
     */
    public static int[] topK(float[] query, float[][] candidates, int k) {
        if (query == null || candidates == null || k <= 0) return new int[0];
        int n = candidates.length;
        int cap = Math.min(k, n);
        int[] idx = new int[cap];
        float[] score = new float[cap];
        int size = 0;
        for (int i = 0; i < n; i++) {
            float s = cosine(query, candidates[i]);
            if (size < cap) {
                int pos = size;
                // Lower scores shift one slot right until s finds its place. The strict < keeps an
                // earlier index ahead of a later one with an equal score.
                while (pos > 0 && score[pos - 1] < s) { score[pos] = score[pos - 1]; idx[pos] = idx[pos - 1]; pos--; }
                score[pos] = s; idx[pos] = i; size++;
            } else if (s > score[cap - 1]) {
                int pos = cap - 1;
                while (pos > 0 && score[pos - 1] < s) { score[pos] = score[pos - 1]; idx[pos] = idx[pos - 1]; pos--; }
                score[pos] = s; idx[pos] = i;
            }
        }
        int[] out = new int[size];
        System.arraycopy(idx, 0, out, 0, size);
        return out;
    }

    /** 与 {@link #topK} 同序的分数数组。 */
    public static float[] topKScores(float[] query, float[][] candidates, int k) {
        if (query == null || candidates == null || k <= 0) return new float[0];
        int[] ti = topK(query, candidates, k);
        float[] s = new float[ti.length];
        // Scores are recomputed with cosine instead of being taken from topK's internal buffer;
        // the values match because cosine is deterministic.
        for (int i = 0; i < ti.length; i++) s[i] = cosine(query, candidates[ti[i]]);
        return s;
    }

    /**
     * L2 归一化为单位向量（零向量原样返）。
     * 原地改并返回同一数组。
     */
    public static float[] l2normalize(float[] v) {
        if (v == null || v.length == 0) return v;
        double sq = 0;
        for (float x : v) sq += (double) x * x;
        if (sq <= 0) return v;
        double inv = 1.0 / Math.sqrt(sq);
        // Example: [3,4] has a squared sum of 25 and inv = 0.2, giving [0.6,0.8].
        for (int i = 0; i < v.length; i++) v[i] *= (float) inv;
        return v;
    }
}
