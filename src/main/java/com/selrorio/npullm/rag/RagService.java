/*
 * Acts as the app-wide entry point for retrieval. One lazily created instance owns a store, an
 * embedding client and an indexer, and each public method returns its answer as a JSON string.
 * Indexing is passed to the indexer. Every search path follows the same steps: prefix and embed
 * the query, load all rows of the chosen libraries into memory, rank them with RagVectors.topK and
 * cosine, then filter and shape the hits. The chat memory library is the one whose dir equals
 * CHAT_LIB_URI; it is kept out of document search and cannot be dropped. recall, search,
 * searchDocs, status and drop catch any Throwable and return {"ok":false,"error":...} instead of
 * throwing.
 */
package com.selrorio.npullm.rag;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RagService {
    private static volatile RagService INST;
    /**
     * Synchronized, so only one instance is ever built; only the first caller's Context is used.
     */
    public static synchronized RagService get(Context c) {
        if (INST == null) INST = new RagService(c); return INST;
    }
    /**
     * Returns null until get has run once, and never creates the instance.
     */
    public static synchronized RagService peek() { return INST; }

    private final Context ctx;
    private final RagStore store;
    private final RagEmbedClient embed;
    private final RagIndexer indexer;
    /**
     * Wall-clock time of the latest index or embed call, stamped after each one.
     */
    private volatile long lastEmbedCall;

    private RagService(Context c) {
        // Keeps only the application context, so the long-lived singleton does not hold an
        // Activity.
        ctx = c.getApplicationContext();
        store = new RagStore(ctx);
        embed = new RagEmbedClient(ctx);
        // The indexer shares this store and embed client, so rows it writes are the rows the
        // searches read.
        indexer = new RagIndexer(ctx, store, embed);
    }

    RagEmbedClient embedClient() { return embed; }
    public boolean embedReady() { return embed.isUp(); }

    /* json escape（供手写 JSON 用）——实现在 RagStore，这里复用 */
    public static String escJs(String s) { return RagStore.esc(s); }

    public String index(String path, boolean rebuild) {
        long t0 = System.currentTimeMillis();
        RagIndexer.Result r = indexer.index(path, rebuild);
        lastEmbedCall = System.currentTimeMillis();
        String j = r.toJson();
        // Strips the closing brace of the indexer's JSON and appends elapsed_ms. This requires
        // toJson to be a non-empty object ending in '}'; for example {"ok":true} becomes
        // {"ok":true,"elapsed_ms":12}.
        return j.substring(0, j.length()-1) + ",\"elapsed_ms\":" + (System.currentTimeMillis()-t0) + "}";
    }

    /* ── 对话记忆：把 ChatStore 的消息合并成窗口后入库 ── */
    public String indexChat(boolean force) {
        long t0 = System.currentTimeMillis();
        List<MemoryWindows.Turn> hist = ChatStore.get(ctx).all();
        // Groups all stored chat turns into windows of at most MAX_CHARS before indexing; force is
        // passed through to the indexer unchanged.
        List<MemoryWindows.Win> wins = MemoryWindows.build(hist, MemoryWindows.MAX_CHARS);
        RagIndexer.Result r = indexer.indexChat(wins, force);
        lastEmbedCall = System.currentTimeMillis();
        String j = r.toJson();
        // Uses the same brace splice, adding msgs, the number of turns read.
        return j.substring(0, j.length()-1) + ",\"msgs\":" + hist.size() + ",\"elapsed_ms\":" + (System.currentTimeMillis()-t0) + "}";
    }

    /**
     * Looks up the chat library's id by its dir field. Returns -1 when there is no such entry or
     * when libsJson cannot be parsed.
     */
    private long chatLibId() {
        try {
            JSONArray a = new JSONArray(store.libsJson());
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (RagConfig.CHAT_LIB_URI.equals(o.optString("dir",""))) return o.optLong("id", -1);
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 记忆回想：语义检索，叠加时间衰减加权（半衰期 recallHalfLifeDays），返回最相关的过往片段。 */
    public String recall(String query, int k) {
        try {
            if (query == null || query.trim().isEmpty()) return "{\"ok\":false,\"error\":\"query 为空\"}";
            // Any k outside 1..20 falls back to 5.
            if (k <= 0 || k > 20) k = 5;
            long libId = chatLibId();
            // An id of 0 or less means the chat library has not been indexed yet.
            if (libId <= 0) return "{\"ok\":true,\"hits\":[],\"note\":\"还没有聊天记忆（先索引一次）\"}";
            float[] q = embed.embed(RagVectors.QUERY_INSTRUCTION + query.trim());
            lastEmbedCall = System.currentTimeMillis();
            if (q == null) return "{\"ok\":false,\"error\":\"嵌入模型不可用（检查模型文件/内存）\"}";
            List<RagStore.Row> rows = store.rows(libId);
            if (rows.isEmpty()) return "{\"ok\":true,\"hits\":[],\"note\":\"聊天记忆库为空\"}";
            float[][] vecs = new float[rows.size()][];
            for (int i = 0; i < rows.size(); i++) vecs[i] = rows.get(i).vec;
            // Fetches k*4 candidates because decay can reorder them; for example, k=5 looks at up
            // to 20 rows.
            int[] top = RagVectors.topK(q, vecs, Math.min(rows.size(), k * 4));
            long now = System.currentTimeMillis();
            int hlDays = RagConfig.recallHalfLifeDays();
            JSONArray arr = new JSONArray();
            for (int idx : top) {
                RagStore.Row r = rows.get(idx);
                float cos = RagVectors.cosine(q, vecs[idx]);
                // Recall uses a looser floor of 0.6 × minScore; with minScore 0.5, hits below 0.3
                // are dropped.
                if (cos < RagConfig.minScore() * 0.6f) continue;
                // A ts of 0 or less, or a future timestamp, counts as age 0, which gives a decay
                // of 1.
                double ageDays = r.ts > 0 ? (now - r.ts) / 86400000.0 : 0;
                if (ageDays < 0) ageDays = 0;
                // The weight halves every hlDays. With hlDays=30, a 60-day-old hit gets 0.25, so
                // cos 0.8 becomes a decayed score of 0.2.
                double decay = Math.pow(0.5, ageDays / hlDays);   // 指数时间衰减
                JSONObject o = new JSONObject();
                // Rounds to three decimals: 0.81234 → 812/1000f = 0.812.
                o.put("score", Math.round(cos*1000)/1000f);       // 原始相似度
                o.put("decayed", Math.round(cos*decay*1000.0)/1000f);
                o.put("ts", r.ts); o.put("rel", r.relpath); o.put("text", r.text);
                arr.put(o);
            }
            // 按加权分重排（top 加权后可能乱序），取前 k
            JSONArray sorted = new JSONArray();
            // A selection sort on the decayed score picks at most k hits. Because the comparison
            // is strict, a tie keeps the earlier, higher-cosine candidate.
            boolean[] used = new boolean[arr.length()];
            for (int t = 0; t < k && t < arr.length(); t++) {
                // Starting from -1e18 lets any non-negative decayed score win the first
                // comparison.
                int best = -1; double bestv = -1e18;
                for (int i = 0; i < arr.length(); i++) {
                    if (used[i]) continue;
                    double dv = arr.getJSONObject(i).optDouble("decayed", 0);
                    if (dv > bestv) { bestv = dv; best = i; }
                }
                if (best < 0) break;
                used[best] = true;
                sorted.put(arr.getJSONObject(best));
            }
            JSONObject out = new JSONObject();
            out.put("ok", true); out.put("query", query);
            // candidates is the size of the whole chat library, not the number of hits that passed
            // the filter.
            out.put("hits", sorted); out.put("candidates", rows.size());
            out.put("halflife_days", hlDays);
            return out.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(t)) + "\"}"; }
    }

    public String search(String query, int reqK, float minScore, long libId) {
        // Defaults to raw=false: search document libraries only, with the automatic file cap.
        return search(query, reqK, minScore, libId, false);
    }
    public String search(String query, int reqK, float minScore, long libId, boolean raw) {
        return search(query, reqK, minScore, libId, raw, -1);
    }
    public String search(String query, int reqK, float minScore, long libId, boolean raw, int fileCap) {
        try {
            if (query == null || query.trim().isEmpty()) return "{\"ok\":false,\"error\":\"query 为空\"}";
            // A reqK of 0 or less uses the configured topK; any value is clamped to 50.
            int k = reqK <= 0 ? RagConfig.topK() : reqK;                    // 0=沿用配置；>0 自主覆盖
            if (k > 50) k = 50;
            float thr = minScore < 0 ? RagConfig.minScore() : minScore;     // <0=沿用配置
            // The automatic cap is max(2, k/4): k=10 gives 2, k=20 gives 5. A cap of 0 becomes an
            // unlimited per-file count on the next line.
            int cap = fileCap < 0 ? Math.max(2, k / 4) : fileCap;           // 单文件块数上限：<0 自动,0 不限
            int per = cap == 0 ? Integer.MAX_VALUE : cap;
            float[] q = embed.embed(RagVectors.QUERY_INSTRUCTION + query.trim()); // query 用前缀
            lastEmbedCall = System.currentTimeMillis();
            if (q == null) return "{\"ok\":false,\"error\":\"嵌入模型不可用（检查模型文件/内存）\"}";

            long[] libs;
            // An explicit library must exist. Otherwise raw searches every library including chat
            // memory, and the default searches document libraries only.
            if (libId > 0) { if (!store.libExists(libId)) return "{\"ok\":false,\"error\":\"库不存在: " + libId + "\"}"; libs = new long[]{libId}; }
            else libs = raw ? allLibIds() : docLibIds();                    // 默认只搜文档库
            List<RagStore.Row> rows = new ArrayList<>();
            for (long l : libs) rows.addAll(store.rows(l));
            if (rows.isEmpty()) return "{\"ok\":true,\"query\":\"" + RagStore.esc(query) + "\",\"hits\":[],\"note\":\"库为空，先索引一个目录\"}";
            float[][] vecs = new float[rows.size()][];
            for (int i = 0; i < rows.size(); i++) vecs[i] = rows.get(i).vec;
            // Pulls max(k*20, 200) candidates, limited to the row count, so files skipped by the
            // cap can still be backfilled up to k.
            int[] top = RagVectors.topK(q, vecs, Math.min(rows.size(), Math.max(k * 20, 200)));

            JSONArray hits = new JSONArray();
            Map<String,Integer> perFile = new HashMap<>();
            for (int ti : top) {                                            // 相似度降序遍历：同文件超 cap 跳过，其它文件补位
                if (hits.length() >= k) break;
                float s = RagVectors.cosine(q, vecs[ti]);
                // Using break rather than continue depends on topK returning indices in descending
                // similarity, so every later candidate would also fall below thr.
                if (s < thr) break;
                RagStore.Row r = rows.get(ti);
                Integer seen = perFile.get(r.relpath);
                int n = seen == null ? 0 : seen;
                // Chunks past a file's cap are skipped, not counted, and the loop moves on to
                // other files.
                if (n >= per) continue;
                perFile.put(r.relpath, n + 1);
                JSONObject o = new JSONObject();
                o.put("score", Math.round(s * 1000) / 1000f);           // 3 位小数
                o.put("title", r.title); o.put("relpath", r.relpath); o.put("text", r.text);
                hits.put(o);
            }
            JSONObject out = new JSONObject();
            out.put("ok", true); out.put("query", query);
            // requested_k echoes the caller's raw argument; k is the effective value after
            // defaults and the clamp.
            out.put("hits", hits); out.put("requested_k", reqK); out.put("k", k);
            out.put("min_score", Math.round(thr * 1000) / 1000f); out.put("file_cap", cap);
            out.put("returned", hits.length());
            out.put("candidates", rows.size()); out.put("libs", libs.length); out.put("dim", q.length);
            return out.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(t)) + "\"}"; }
    }

    /** 仅文档库（排除聊天记忆库 internal:chat，且 id 须 >0）。 */
    private long[] docLibIds() {
        try {
            JSONArray a = new JSONArray(store.libsJson());
            // tmp is sized for every entry, n counts the kept ids, and they are then copied into
            // an exact-length array.
            long[] tmp = new long[a.length()]; int n = 0;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                String d = o.optString("dir", "");
                if (RagConfig.CHAT_LIB_URI.equals(d)) continue;          // 聊天记忆库：不污染文档检索
                long id = o.optLong("id", -1);
                // Entries with a missing id or an id of 0 or less are skipped.
                if (id > 0) tmp[n++] = id;
            }
            long[] r = new long[n];
            for (int i = 0; i < n; i++) r[i] = tmp[i];
            return r;
        } catch (Throwable t) { return new long[0]; }
    }
    /** 文档检索 top-k：只搜文档库，返回 [{score,title,relpath,text}]。
       k ≤0 / minScore <0 时走用户配置（RagConfig）。*/
    public String searchDocs(String query, int k, float minScore) {
        try {
            if (query == null || query.trim().isEmpty()) return "{\"ok\":false,\"error\":\"query 为空\"}";
            // A k of 0 or less takes kbTopK from config; the result is then capped at 6.
            if (k <= 0) k = RagConfig.kbTopK();    // ≤0 用用户配置
            if (k > 6) k = 6;                      // 硬顶 6
            if (minScore < 0) minScore = RagConfig.minScore();
            long[] libs = docLibIds();
            if (libs.length == 0) return "{\"ok\":true,\"hits\":[],\"note\":\"还没有文档库（先到知识库页索引一个目录）\"}";
            float[] q = embed.embed(RagVectors.QUERY_INSTRUCTION + query.trim());
            lastEmbedCall = System.currentTimeMillis();
            if (q == null) return "{\"ok\":false,\"error\":\"嵌入模型不可用（检查模型文件/内存）\"}";
            List<RagStore.Row> rows = new ArrayList<>();
            for (long l : libs) rows.addAll(store.rows(l));
            if (rows.isEmpty()) return "{\"ok\":true,\"hits\":[],\"note\":\"文档库为空，先索引一个目录\"}";
            float[][] vecs = new float[rows.size()][];
            for (int i = 0; i < rows.size(); i++) vecs[i] = rows.get(i).vec;
            // Asks topK for exactly k rows, with no file cap. The score filter below can therefore
            // return fewer than k hits.
            int[] top = RagVectors.topK(q, vecs, k);
            JSONArray hits = new JSONArray();
            for (int ti : top) {
                float s = RagVectors.cosine(q, vecs[ti]);
                // Uses continue, so the result does not depend on the order of top.
                if (s < minScore) continue;
                RagStore.Row r = rows.get(ti);
                JSONObject o = new JSONObject();
                o.put("score", Math.round(s * 1000) / 1000f);
                o.put("title", r.title); o.put("relpath", r.relpath); o.put("text", r.text);
                hits.put(o);
            }
            JSONObject out = new JSONObject();
            out.put("ok", true); out.put("query", query); out.put("hits", hits);
            out.put("candidates", rows.size()); out.put("libs", libs.length);
            out.put("source", "docs");   // 标记文档库
            return out.toString();
        } catch (Throwable t) { return "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(t)) + "\"}"; }
    }

    private long[] allLibIds() {
        try {
            JSONArray a = new JSONArray(store.libsJson());
            long[] r = new long[a.length()];
            // getLong throws when an entry lacks an id, and the catch then turns the whole result
            // into an empty array. The chat library is included here.
            for (int i = 0; i < a.length(); i++) r[i] = a.getJSONObject(i).getLong("id");
            return r;
        } catch (Throwable t) { return new long[0]; }
    }

    public String status() {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", true); o.put("proto", RagServer.PROTO_VERSION);
            // totals is read as [libraries, files, chunks].
            int[] t = store.totals();
            JSONObject idx = new JSONObject();
            idx.put("libraries", t[0]); idx.put("files", t[1]); idx.put("chunks", t[2]);
            o.put("indexed", idx);
            JSONObject em = new JSONObject();
            em.put("port", RagConfig.EMBED_PORT); em.put("running", embed.isUp());
            em.put("model", embed.modelReady()); em.put("auto", RagConfig.autoEmbed());
            o.put("embed", em);
            JSONObject prog = new JSONObject();
            // Progress comes from static fields on RagIndexer, shared by every caller.
            prog.put("phase", RagIndexer.phase); prog.put("done", RagIndexer.done);
            prog.put("total", RagIndexer.total); prog.put("file", RagIndexer.currentFile);
            o.put("progress", prog);
            o.put("libraries", new JSONArray(store.libsJson()));
            o.put("running", RagForegroundService.alive);
            // Only whether a key is set, plus its fingerprint, is reported; the key itself is not.
            o.put("port", RagConfig.port()); o.put("key_on", RagConfig.gateKey().length() > 0);
            o.put("key_fp", RagConfig.gateKeyFingerprint());   // key 指纹
            return o.toString();
        } catch (Throwable x) { return "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(x)) + "\"}"; }
    }

    /** 移除一个库；聊天记忆库不可删除。 */
    public String drop(long libId) {
        try {
            if (libId <= 0) return "{\"ok\":false,\"error\":\"library_id 必填\"}";
            // The chat library is refused before the existence check, so dropping it always fails.
            if (libId == chatLibId()) return "{\"ok\":false,\"error\":\"聊天记忆库不可删除\"}";
            if (!store.libExists(libId)) return "{\"ok\":false,\"error\":\"库不存在: " + libId + "\"}";
            store.dropLib(libId);
            return "{\"ok\":true}";
        } catch (Throwable t) { return "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(t)) + "\"}"; }
    }

    /**
     * tick lets the embed client recycle itself when idle; onStop stops it outright.
     */
    public void tick() { embed.recycleIfIdle(); }
    public void onStop() { embed.stop(); }
}
