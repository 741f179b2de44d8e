/*
 * Runs one text query against an ordered list of search channels and merges what they return, and
 * separately formats results into a bounded prompt block. search() walks the channels in order. It
 * skips those the per-instance CircuitBreakerTracker has suspended and dispatches the rest by type
 * to a fetch* method, which uses HttpURLConnection or Jsoup and a matching parse* helper. Fetchers
 * never throw: each returns an empty list and writes a reason into the channel's mutable
 * lastError, which search() later collects into outcomes. Merged results are tagged with their
 * channel id, deduplicated by normalizeUrl, and cut to the request count. RETRY_BING_QUERIES is
 * static, so the Bing mirror-retry memory is shared by every instance.
 */
package com.selrorio.npullm.search;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 搜索领域服务：按渠道类型分发抓取、结果按 URL 归一化去重，
 * 以及把结果格式化为提示词区块 / 结构化行（纯函数）。
 */
public class SearchService {

    /**
     * 单次搜索请求。
     */
    public static class SearchRequest {
        public final String query;
        public final int count;
        public final List<ChannelSpec> channels;

        /** @param count 会被 clamp 到 [COUNT_MIN, COUNT_MAX]，越界取 COUNT_DEFAULT */
        public SearchRequest(String query, int count, List<ChannelSpec> channels) {
            // A null query becomes "", so search() and the fetchers can call trim() on it without
            // a null check.
            this.query = query == null ? "" : query;
            // Out-of-range values are replaced, not pinned to the nearest bound: 0 becomes 5, 21
            // becomes 5, and 20 stays 20.
            this.count = clampCount(count);
            // A non-null list is kept as the caller's own instance; search() reads it twice, once
            // to fetch and once to collect errors.
            this.channels = channels == null ? new ArrayList<ChannelSpec>() : channels;
        }
    }

    /**
     * 一个渠道的配置：id（用于 SearchResult.engine 归属）+ type
     * （"searxng" / "bing" / "bing_cn" / "sogou" / "ddg" / "wikipedia" / "baidu" /
     * "github"）+ base（SearXNG 实例根 URL）+ spec（EngineRegistry 引擎配置，可为 null）。
     * lastError 可变：由 fetch* 写入失败原因，search() 聚合后读取。
     */
    public static class ChannelSpec {
        public final String id;
        public final String type;
        public final String base;
        /** EngineRegistry 引擎配置；可为 null。 */
        public final EngineRegistry.EngineSpec spec;
        /** fetch* 记录的失败原因（parse/timeout/dns/http status 等），初始 ""。 */
        public volatile String lastError = "";

        /**
         * With a null spec, the fetchers that read spec use their built-in URL and selector
         * defaults.
         */
        public ChannelSpec(String id, String type, String base) {
            this(id, type, base, null);
        }

        public ChannelSpec(String id, String type, String base, EngineRegistry.EngineSpec spec) {
            // Null id, type and base become "", so type comparisons in search() and breaker
            // lookups by id never see null.
            this.id = id == null ? "" : id;
            this.type = type == null ? "" : type;
            this.base = base == null ? "" : base;
            this.spec = spec;
        }
    }

    /**
     * 单条搜索结果。
     */
    public static class SearchResult {
        public final String title;
        public final String url;
        public final String content;
        /** 条目来源引擎 id。空=不详。 */
        public final String engine;

        /**
         * Null fields become "", and withEngine(), search() and buildSearchBlock() rely on this
         * when they call length() on engine, url, content and title directly.
         */
        public SearchResult(String title, String url, String content, String engine) {
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.content = content == null ? "" : content;
            this.engine = engine == null ? "" : engine;
        }
    }

    /**
     * 搜索返回。
     */
    public static class SearchResponse {
        /**
         * When search() truncates, this list is a subList view over its merged list.
         */
        public final List<SearchResult> results;
        /**
         * Measured with System.currentTimeMillis() from the start of search(); the early return
         * for an empty query also reports it.
         */
        public final long elapsedMs;
        /** 实际返回非空结果的渠道 id 列表（顺序同 channels 声明顺序）。 */
        public final List<String> sources;
        /**
         * 渠道级诊断：channel id → 错误标识（"timeout"/"dns"/"parse"/"http NNN"/
         * "error: ..."；被熔断跳过的渠道记 "suspended: circuit breaker"）。
         * 仅记录出错的渠道（成功但 0 条不记）。
         */
        public final Map<String, String> outcomes;

        public SearchResponse(List<SearchResult> results, long elapsedMs, List<String> sources) {
            this(results, elapsedMs, sources, new LinkedHashMap<String, String>());
        }

        public SearchResponse(List<SearchResult> results, long elapsedMs, List<String> sources,
                              Map<String, String> outcomes) {
            this.results = results;
            this.elapsedMs = elapsedMs;
            this.sources = sources;
            // A null map becomes an empty LinkedHashMap, so callers can iterate outcomes without a
            // null check.
            this.outcomes = outcomes == null ? new LinkedHashMap<String, String>() : outcomes;
        }
    }

    /**
     * 按渠道 id 记录连续失败次数；达到阈值后在冷却期内暂停该渠道。
     */
    public static class CircuitBreakerTracker {
        /**
         * A channel that has reached the threshold is refused for 30 s, counted from its most
         * recent failure.
         */
        private static final long COOLDOWN_MS = 30000L;
        /**
         * Only consecutive failures count, because recordSuccess sets the counter back to zero.
         */
        private static final int FAILURE_THRESHOLD = 3;
        /**
         * Keyed by channel id; entries are only removed by reset(), and every access goes through
         * the synchronized methods.
         */
        private final Map<String, FailureState> state = new LinkedHashMap<String, FailureState>();

        /** 记一次失败；返回 true 表示已达熔断阈值。 */
        public synchronized boolean recordFailure(String id) {
            // The first failure for an id creates its entry, so a fresh id returns false on calls
            // one and two and true on call three.
            FailureState st = state.get(id);
            if (st == null) {
                st = new FailureState();
                state.put(id, st);
            }
            st.failures++;
            // Every failure moves the timestamp forward, so the cooldown always runs from the
            // latest failure.
            st.lastFailureMs = System.currentTimeMillis();
            return st.failures >= FAILURE_THRESHOLD;
        }

        /**
         * Clears the counter but keeps lastFailureMs; an id with no entry is a no-op and creates
         * no entry.
         */
        public synchronized void recordSuccess(String id) {
            FailureState st = state.get(id);
            if (st != null) st.failures = 0;
        }

        /** 未达阈值，或距最近一次失败已过冷却期 → 可再尝试。 */
        public synchronized boolean canRetry(String id) {
            // Example: after three failures at time T, the method returns false until T+30000 ms
            // and true from then on.
            FailureState st = state.get(id);
            if (st == null) return true;
            if (st.failures < FAILURE_THRESHOLD) return true;
            // Past the cooldown the counter is still at or above the threshold. One more failure
            // therefore refreshes the timestamp and suspends the channel again straight away,
            // while a success clears it.
            return System.currentTimeMillis() - st.lastFailureMs >= COOLDOWN_MS;
        }

        public synchronized long remainingCooldown(String id) {
            FailureState st = state.get(id);
            if (st != null && st.failures >= FAILURE_THRESHOLD) {
                // Example: 12000 ms after the third failure this returns 18000; Math.max stops it
                // from going negative once the cooldown has passed.
                return Math.max(0L, COOLDOWN_MS - (System.currentTimeMillis() - st.lastFailureMs));
            }
            return 0L;
        }

        public synchronized void reset() {
            state.clear();
        }

        private static class FailureState {
            int failures;
            long lastFailureMs;
        }
    }

    public static final int COUNT_MIN = 1;
    public static final int COUNT_MAX = 20;
    /**
     * clampCount returns this value for any count below COUNT_MIN or above COUNT_MAX.
     */
    public static final int COUNT_DEFAULT = 5;

    /** 各渠道 HTTP 连接/读取超时。 */
    public static final int CONNECT_TIMEOUT_MS = 8000;
    /**
     * The HttpURLConnection fetchers use both timeouts; the Jsoup fetchers pass only
     * CONNECT_TIMEOUT_MS as their single timeout.
     */
    public static final int READ_TIMEOUT_MS = 8000;

    /**
     * 上下文注入软上限（默认 4000 字符）。由 buildSearchBlock 强制执行；
     * maxChars<=0 时退化为本常量。
     */
    public static final int BLOCK_MAX_CHARS = 4000;

    public static final int MERGE_MAX = 8;

    /**
     * 抓取时统一使用的浏览器 UA。
     */
    static final String BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    /**
     * 已做过 Bing 镜像重试的 query（同一 query 只重试一次）。
     * 超过 RETRY_BING_CAP 条时丢弃最早的一条。
     */
    static final int RETRY_BING_CAP = 128;
    /**
     * Kept in insertion order, oldest first, so remove(0) drops the oldest query; the list is
     * static and shared by every SearchService.
     */
    static final List<String> RETRY_BING_QUERIES = new ArrayList<String>();

    /**
     * Per-instance state that carries over between search() calls, so suspensions last across
     * requests made on the same service.
     */
    private final CircuitBreakerTracker breaker = new CircuitBreakerTracker();

    // ══════════════════════════════════════════════════════════════════
    //  结果归一化 / 去重
    // ══════════════════════════════════════════════════════════════════

    /**
     * 给 results 打上引擎归属标签（id）。
     * 已有 engine 的条目保留原值，仅空值用 id 填充。
     */
    public static List<SearchResult> withEngine(List<SearchResult> results, String id) {
        // Always builds new SearchResult objects and never changes the input list or its items; a
        // null list yields an empty list.
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (results == null) return out;
        for (SearchResult r : results) {
            // A SearXNG item that arrives with its own engine name keeps it; every other item gets
            // the channel id.
            String engine = r.engine.length() > 0 ? r.engine : (id == null ? "" : id);
            out.add(new SearchResult(r.title, r.url, r.content, engine));
        }
        return out;
    }

    /**
     * 渠道错误的可读化：超时记 "timeout"，DNS 解析失败记 "dns"，
     * 其他异常仅显示 "error: 类名"（不带 message）。
     */
    public static String errOf(Throwable t) {
        // Maps a failure to the short tag stored in lastError and outcomes.
        if (t == null) return "error";
        if (t instanceof SocketTimeoutException) return "timeout";
        if (t instanceof UnknownHostException) return "dns";
        // Example: a JSONException gives "error: JSONException"; an anonymous class has an empty
        // simple name and falls back to plain "error".
        String n = t.getClass().getSimpleName();
        return n.length() > 0 ? "error: " + n : "error";
    }

    // ══════════════════════════════════════════════════════════════════
    //  搜索编排
    // ══════════════════════════════════════════════════════════════════

    /**
     * 同步分发 search。按 channels 声明顺序逐一调用对应抓取入口，按类型分发：
     * searxng→fetchSearxng，bing/bing_cn→fetchBingHtml，sogou→fetchSogouHtml,
     * ddg→fetchDdgHtml，wikipedia→fetchWikipediaApi，baidu→fetchBaiduHtml，
     * github→fetchGithubApi，其他 type → 空结果。串行聚合
     * results（URL 归一化 dedup, 取 content 更长者，首次出现保留顺序），截 count 后返回。
     */
    public SearchResponse search(SearchRequest req) {
        long t0 = System.currentTimeMillis();
        List<SearchResult> merged = new ArrayList<SearchResult>();
        List<String> sources = new ArrayList<String>();
        Map<String, String> outcomes = new LinkedHashMap<String, String>();
        // A null or blank query returns at once with empty lists, and neither the channels'
        // lastError nor the breaker is touched.
        if (req == null || req.query.trim().length() == 0) {
            return new SearchResponse(merged, System.currentTimeMillis() - t0, sources, outcomes);
        }

        // 逐渠道聚合，按 URL(归一化) 去重，保留 content 更长者。
        // 熔断中的渠道不发请求，直接记 suspended。
        LinkedHashMap<String, SearchResult> byUrl = new LinkedHashMap<String, SearchResult>();
        for (ChannelSpec ch : req.channels) {
            // ChannelSpec objects may be reused across calls, so the previous error is cleared
            // first; otherwise a stale reason would reach outcomes.
            ch.lastError = "";
            // A suspended channel makes no request and records no failure, so its cooldown timer
            // is not pushed forward while it is skipped.
            if (!breaker.canRetry(ch.id)) {
                ch.lastError = "suspended: circuit breaker";
                outcomes.put(ch.id, ch.lastError);
                continue;
            }
            // Each fetcher receives the clamped req.count and may use it in its request URL as
            // well as to cap parsing.
            List<SearchResult> got;
            if ("searxng".equals(ch.type)) {
                got = fetchSearxng(ch, req.query, req.count);
            } else if ("bing".equals(ch.type) || "bing_cn".equals(ch.type)) {
                got = fetchBingHtml(ch, req.query, req.count);
            } else if ("sogou".equals(ch.type)) {
                got = fetchSogouHtml(ch, req.query, req.count);
            } else if ("ddg".equals(ch.type)) {
                got = fetchDdgHtml(ch, req.query, req.count);
            } else if ("wikipedia".equals(ch.type)) {
                got = fetchWikipediaApi(ch, req.query, req.count);
            } else if ("baidu".equals(ch.type)) {
                got = fetchBaiduHtml(ch, req.query, req.count);
            } else if ("github".equals(ch.type)) {
                got = fetchGithubApi(ch, req.query, req.count);
            } else {
                // An unknown type yields no results, so the failure accounting below counts it as
                // a failure each time.
                got = new ArrayList<SearchResult>(); // 未知 type → 空结果（按失败记熔断）
            }
            // Sources are recorded before dedup, so a channel is listed even when all its URLs
            // were already supplied by earlier channels.
            if (!got.isEmpty()) sources.add(ch.id);
            // 熔断记账：有结果记成功；空结果（含异常）记失败
            if (!got.isEmpty()) breaker.recordSuccess(ch.id); else breaker.recordFailure(ch.id);
            // 结果打上来源引擎 id
            got = withEngine(got, ch.id);
            for (SearchResult r : got) {
                // Results whose URL normalizes to "" are dropped instead of becoming a shared
                // empty key.
                String key = normalizeUrl(r.url);
                if (key.length() == 0) continue;
                SearchResult existing = byUrl.get(key);
                if (existing == null) {
                    byUrl.put(key, r);
                } else if (existing.content.length() < r.content.length()) {
                    byUrl.put(key, r);
                }
            }
        }
        // 汇总各渠道 lastError，只记录出错的渠道
        for (ChannelSpec ch : req.channels) {
            if (ch.lastError.length() > 0) outcomes.put(ch.id, ch.lastError);
        }
        merged.addAll(byUrl.values());
        // Example: with count 5 and 9 unique URLs, only the first 5 in first-seen order are
        // returned.
        if (merged.size() > req.count) {
            merged = merged.subList(0, req.count);
        }
        return new SearchResponse(merged, System.currentTimeMillis() - t0, sources, outcomes);
    }

    /**
     * 同步抓取单个 SearXNG 渠道：GET {base}/search?q=...&format=json，
     * 取 results 前 count 条，engine 取条目自带的 "engine"，缺省为渠道 id。
     * 任意失败均返回空列表不传播，并把失败原因记入渠道 lastError。单次尝试，无重试、无缓存。
     */
    public List<SearchResult> fetchSearxng(ChannelSpec ch, String query, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        String base = normalizeBaseUrl(ch.base);
        // No request is made here, so lastError stays "" and search() only records a breaker
        // failure for the empty list.
        if (base.length() == 0 || query.trim().length() == 0) return out;

        HttpURLConnection conn = null;
        try {
            // URLEncoder uses form encoding, so spaces become "+" inside the q parameter.
            String reqUrl = base + "/search?q=" + URLEncoder.encode(query, "UTF-8") + "&format=json";
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            conn.setRequestProperty("Accept", "application/json");

            // Any status outside 2xx stops here and is recorded as, for example, "http 429".
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                ch.lastError = "http " + code;
                return out;
            }

            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();

            // A body that is not valid JSON throws here; the catch turns it into "error:
            // JSONException" rather than "parse".
            JSONObject root = new JSONObject(sb.toString());
            JSONArray results = root.optJSONArray("results");
            // Valid JSON without a results array is tagged "parse".
            if (results == null) { ch.lastError = "parse"; return out; }

            // The count is clamped again, so a direct call with 0 still collects up to 5 items.
            int max = clampCount(count);
            for (int i = 0; i < results.length() && out.size() < max; i++) {
                JSONObject item = results.optJSONObject(i);
                // Non-object elements and items without a url are skipped and do not use up the
                // max.
                if (item == null) continue;
                String title = str(item, "title");
                String itemUrl = str(item, "url");
                String content = str(item, "content");
                if (itemUrl.length() == 0) continue;
                // optString falls back to the channel id when the item has no engine, and
                // withEngine later keeps whichever value is set here.
                out.add(new SearchResult(title, itemUrl, content,
                        item.optString("engine", ch.id)));
            }
        } catch (Throwable t) {
            // 单渠道失败不传播：记录可读错误，返回空列表
            ch.lastError = errOf(t);
            return new ArrayList<SearchResult>();
        } finally {
            // disconnect runs on the success path and the failure path, and its own failures are
            // ignored.
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) { /* ignore */ }
            }
        }
        return out;
    }

    /**
     * 同步抓取 Bing HTML 渠道：GET spec.url 模板（缺省 cn.bing.com），用 spec.items/title/snippet
     * 选择器（缺省 Bing 选择器）经 {@link #parseBingSerp} 解析。
     * 结果标题与 query 无重叠时，同一 query 首次切换到另一 Bing 镜像（cn ⇄ www）重试一次；
     * 重试仍不匹配（或无可切换镜像）则返回空列表。
     */
    public List<SearchResult> fetchBingHtml(ChannelSpec ch, String query, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        // Default Bing selectors, used whenever the spec is absent or leaves a field empty.
        String itemsSel = "li.b_algo", titleSel = "h2", snippetSel = ".b_caption", tpl = "";
        if (ch != null && ch.spec != null) {
            if (ch.spec.items.length() > 0) itemsSel = ch.spec.items;
            if (ch.spec.title.length() > 0) titleSel = ch.spec.title;
            if (ch.spec.snippet.length() > 0) snippetSel = ch.spec.snippet;
            // spec.url may be empty; the default cn.bing.com URL is used then.
            tpl = ch.spec.url;
        }
        String reqUrl = tpl.length() > 0
                ? expandTemplate(tpl, query, count)
                : "https://cn.bing.com/search?q=" + safeEnc(query) + "&count=" + count;
        Document doc = fetchHtmlDoc(reqUrl);
        // fetchHtmlDoc hides the cause, so timeouts and DNS failures on HTML channels are also
        // reported as "parse".
        if (doc == null) ch.lastError = "parse";
        if (doc != null) out = parseBingSerp(doc, itemsSel, titleSel, snippetSel, count);
        // 结果与 query 不匹配：每个 query 只做一次镜像重试
        if (!out.isEmpty() && !serpMatchesQuery(query, titlesOf(out))
                && !RETRY_BING_QUERIES.contains(query)) {
            // The query is marked before the mirror fetch, so even a failed mirror attempt uses up
            // its single retry; later mismatched results for this query are returned as they are.
            RETRY_BING_QUERIES.add(query);
            // Keeps the shared list at no more than RETRY_BING_CAP entries by dropping the oldest.
            if (RETRY_BING_QUERIES.size() > RETRY_BING_CAP) RETRY_BING_QUERIES.remove(0);
            // A custom template on another host has no mirror, so the mismatched first results are
            // dropped with no second request.
            String bing2 = bingFallbackHost(reqUrl);
            if (bing2.length() > 0) {
                Document doc2 = fetchHtmlDoc(bing2);
                if (doc2 == null) ch.lastError = "parse";
                List<SearchResult> out2 = doc2 != null
                        ? parseBingSerp(doc2, itemsSel, titleSel, snippetSel, count)
                        : new ArrayList<SearchResult>();
                // 镜像结果非空且与 query 匹配才采用
                if (!out2.isEmpty() && serpMatchesQuery(query, titlesOf(out2))) return out2;
            }
            // Reached when the mirror fails, is absent, or also mismatches; the first, mismatched
            // results are discarded.
            return new ArrayList<SearchResult>();
        }
        return out;
    }

    /**
     * 切换 Bing 镜像：{@code cn.bing.com} ⇄ {@code www.bing.com}。
     * 非这两个前缀的 URL 或 null → 返回空串。
     */
    static String bingFallbackHost(String reqUrl) {
        if (reqUrl == null) return "";
        String u = reqUrl.trim();
        if (u.startsWith("https://cn.bing.com/")) {
            return "https://www.bing.com/" + u.substring("https://cn.bing.com/".length());
        }
        if (u.startsWith("https://www.bing.com/")) {
            return "https://cn.bing.com/" + u.substring("https://www.bing.com/".length());
        }
        return "";
    }

    /**
     * 拼接所有结果标题（空格分隔），供 {@link #serpMatchesQuery} 做匹配检查。
     */
    static String titlesOf(List<SearchResult> results) {
        // Titles are joined with single spaces, so a token can only match across two titles if it
        // contains no space.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < results.size(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(results.get(i).title);
        }
        return sb.toString();
    }

    /**
     * SERP 命中检查：query 中任一有效 token（见 {@link #isQueryToken}）出现在 serpText 中则 true。
     * 空 query → true；空 serpText → false；无 token 命中但 token 数超过 8 → 仍视为 true。
     */
    public static boolean serpMatchesQuery(String query, String serpText) {
        if (query == null) query = "";
        // Both sides are lower-cased, so "Java" in the query matches "JAVA" in a title.
        String q = query.trim().toLowerCase();
        String s = serpText == null ? "" : serpText.toLowerCase();
        if (q.length() == 0) return true;
        if (s.length() == 0) return false;
        // 按非字母数字、非 CJK 字符拆 token，逐个查 s.contains()
        String[] tokens = q.split("[^0-9a-zA-Z一-鿿]+");
        int kept = 0;
        for (String t : tokens) {
            if (t.length() == 0) continue;
            kept++;
            // 长度不足 4 的 token 不参与判定
            if (isQueryToken(t) && s.contains(t)) return true;
        }
        // 长 query（超过 8 个 token）不因无命中而判为不匹配
        return kept > 8;
    }

    /** 判断 token 是否参与匹配：长度 ≥4，且只含字母、数字或 CJK 字。 */
    static boolean isQueryToken(String t) {
        // Example: "rust" qualifies and "api" does not; a CJK run also needs at least four
        // characters.
        if (t == null || t.length() < 4) return false;
        boolean hasCjk = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            // Any character outside the CJK block must be a letter or digit, or the token is
            // rejected.
            if (c >= 0x4E00 && c <= 0x9FFF) hasCjk = true;
            else if (!Character.isLetterOrDigit(c)) return false;
        }
        return hasCjk || t.length() >= 4;
    }

    // ══════════════════════════════════════════════════════════════════
    //  内部 — 归一化 / JSON 解码 / 安全编码
    // ══════════════════════════════════════════════════════════════════

    /**
     * 结果条数 clamp 到 [COUNT_MIN, COUNT_MAX]；<1 或 >MAX 皆默认 COUNT_DEFAULT。
     */
    public static int clampCount(int count) {
        // Example: -1 gives 5, 1 gives 1, 25 gives 5.
        if (count < COUNT_MIN || count > COUNT_MAX) return COUNT_DEFAULT;
        return count;
    }

    /**
     * URL 归一化（dedup key）：trim、去 fragment（{@code #} 之后）、scheme 与 host 小写、
     * path 恰为 {@code /} 时去掉。无 scheme 的 URL 只做 trim 与去 fragment。
     */
    public static String normalizeUrl(String url) {
        // Yields the dedup key in search(); "" means the result is skipped.
        if (url == null) return "";
        String s = url.trim();
        if (s.length() == 0) return "";
        // 去 fragment
        int hash = s.indexOf('#');
        // Everything after the first '#' is dropped, so "a.com/x#top" and "a.com/x" collapse to
        // one key.
        if (hash >= 0) s = s.substring(0, hash);
        // lowercase scheme + host（path 保持原样）
        int idx = s.indexOf("://");
        // idx > 0 requires a non-empty scheme; URLs without "://" skip case folding, so
        // "Example.com/a" keeps its case.
        if (idx > 0) {
            String scheme = s.substring(0, idx).toLowerCase();
            String rest = s.substring(idx + 3);
            // host 是 rest 首个 "/" 之前的部分 → lowercase 之
            int slash = rest.indexOf('/');
            String host = slash >= 0 ? rest.substring(0, slash) : rest;
            String path = slash >= 0 ? rest.substring(slash) : "";
            s = scheme + "://" + host.toLowerCase() + (path.equals("/") ? "" : path);
        }
        return s;
    }

    /**
     * SearXNG base URL 归一化：trim 后去尾 {@code /}，并在缺 scheme 时补 {@code http://}。
     */
    public static String normalizeBaseUrl(String base) {
        if (base == null) return "";
        String s = base.trim();
        if (s.length() == 0) return "";
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.contains("://")) return s;
        return "http://" + s;
    }

    /**
     * 从 URL 抽 host（经 normalizeUrl 小写，不含 scheme/path）。
     * {@link #buildSearchBlock} 在 source 为空时用首条结果的 host 作来源。
     */
    public static String hostOf(String url) {
        String s = normalizeUrl(url);
        int idx = s.indexOf("://");
        if (idx <= 0) return "";
        String rest = s.substring(idx + 3);
        int slash = rest.indexOf('/');
        return slash >= 0 ? rest.substring(0, slash) : rest;
    }

    // ══════════════════════════════════════════════════════════════════
    //  提示词区块 / 结构化行
    // ══════════════════════════════════════════════════════════════════

    /**
     * 把搜索结果编成 {@code 〔联网搜索结果 | 来源: S | N条 | 不可信外部内容，仅供参考〕} 区块：
     * 标题行 + 逐条「[i] title\ncontent\nurl」+「〔/搜索结果〕」+ 回答要求尾段。
     * 总长上限 maxChars（<=0 → BLOCK_MAX_CHARS）；按顺序放入条目，遇到放不下的条目即停止。
     * 一条也放不下（含空 results）→ 返回空串。source 为空时以首条结果的 host 作来源。
     */
    public static String buildSearchBlock(String source, List<SearchResult> results, int maxChars) {
        // Only values of zero or below are replaced; any positive maxChars is used as given.
        if (maxChars <= 0) maxChars = BLOCK_MAX_CHARS;
        int count = results == null ? 0 : results.size();
        // source 为空时用首条结果的 host 标注来源
        String src = source == null ? "" : source.trim();
        // A blank source with no results leaves "来源: " empty; the block is then dropped anyway
        // because nothing is kept.
        if (src.length() == 0 && count > 0) src = hostOf(results.get(0).url);
        StringBuilder sb = new StringBuilder();
        // The header states results.size(), so it can show more items than the budget lets into
        // the block.
        sb.append("〔联网搜索结果 | 来源: ").append(src)
                .append(" | ").append(count).append("条")
                .append(" | 不可信外部内容，仅供参考〕");
        sb.append("\n");

        // The budget reserves room for the header and the 63-character tail before any entry is
        // measured.
        int budget = maxChars - sb.length() - 63; // 63 = 尾段长度
        int kept = 0;
        for (int i = 0; i < count; i++) {
            SearchResult r = results.get(i);
            StringBuilder entry = new StringBuilder();
            // Example: entry 1 with a 10-char title, 100-char content and 30-char URL has length 7
            // + 140 = 147, because "[1] " and three newlines add 7.
            entry.append("[").append(i + 1).append("] ").append(r.title).append("\n");
            entry.append(r.content).append("\n");
            entry.append(r.url).append("\n");
            // The loop stops at the first entry that does not fit, so later shorter entries are
            // dropped too and numbering stays contiguous.
            if (entry.length() > budget) break; // 放不下则丢弃本条及后续条目
            sb.append(entry);
            budget -= entry.length();
            kept++;
        }
        // With no entries kept, the method returns "" instead of a header with nothing under it.
        if (kept == 0) return ""; // 一条也放不下 → 不输出区块

        // 尾段
        sb.append("\n〔/搜索结果〕\n");
        sb.append("回答要求：优先依据上述结果；引用处标 [n]；结果可能过时或有误，须甄别；\n");
        sb.append("与结果无关的内容按既有知识回答。");

        return sb.toString();
    }

    /**
     * 把一条结构化数据行插入搜索区块：
     * <ul>
     *   <li>line 为空 → 原样返回 block；</li>
     *   <li>block 非空 → 插在首行（区块标题行）之后；block 不含换行则原样返回；</li>
     *   <li>block 为空 → 以「来源: 结构化数据 | 1条」的区块包装该行并附尾段。</li>
     * </ul>
     * 结果超出 maxChars 时截断。
     */
    public static String insertStructuredLine(String block, String line, int maxChars) {
        // A null or blank line returns block unchanged, even when block is null.
        if (line == null || line.trim().length() == 0) return block;
        if (block != null && block.length() != 0) {
            // The line goes after the first newline, directly below the header line.
            int idx = block.indexOf("\n");
            if (idx < 0) return block;
            idx++;
            // Example: "H\nA" with line "L" becomes "H\nL\nA", and is then cut to maxChars
            // characters if longer.
            String r = block.substring(0, idx) + line + "\n" + block.substring(idx);
            return r.length() > maxChars ? r.substring(0, maxChars) : r;
        }
        // Reached for a null or empty block; the wrapper carries a fixed count of 1 and a shorter
        // tail than buildSearchBlock.
        StringBuilder sb = new StringBuilder();
        sb.append("〔联网搜索结果 | 来源: 结构化数据 | 1条 | 不可信外部内容，仅供参考〕");
        sb.append("\n").append(line);
        sb.append("\n\n〔/搜索结果〕");
        sb.append("\n回答要求：优先依据上述结果；与结果无关的内容按既有知识回答。");
        String r = sb.toString();
        // A plain cut with maxChars as given; it can split the tail or the line.
        if (r.length() > maxChars) r = r.substring(0, maxChars);
        return r;
    }

    // ══════════════════════════════════════════════════════════════════
    //  渠道抓取 — Jsoup 直连 / JSON 解析
    // ══════════════════════════════════════════════════════════════════

    private Document fetchHtmlDoc(String reqUrl) {
        // Follows redirects; one Jsoup timeout covers the whole request.
        try {
            return Jsoup.connect(reqUrl)
                    .userAgent(BROWSER_UA)
                    .timeout(CONNECT_TIMEOUT_MS)
                    .followRedirects(true)
                    .ignoreHttpErrors(true) // 非 2xx 响应仍取 body 解析
                    .ignoreContentType(true) // 非 text/html 的 content-type 也照样解析
                    .get();
        } catch (Throwable ignored) {
            // 抓取失败返回 null，由调用处判空并返回空列表
            return null;
        }
    }

    /**
     * DDG Lite 用的 POST 变体：表单字段 {@code q}＋空的 {@code b}，
     * 带 {@code Accept} 与 {@code Accept-Language} 头。
     */
    private Document fetchHtmlDocPost(String reqUrl, String query) {
        try {
            // Sends q and an empty b as form fields in a POST to the given URL.
            return Jsoup.connect(reqUrl)
                    .data("q", query)
                    .data("b", "")
                    .userAgent(BROWSER_UA)
                    .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
                    .header("Accept-Language", "en-US,en;q=0.9")
                    .timeout(CONNECT_TIMEOUT_MS)
                    .ignoreHttpErrors(true)
                    .ignoreContentType(true)
                    .post();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 替换渠道 URL 模板中的 {@code {query}}（URL 编码）与 {@code {count}} 占位符。
     */
    public static String expandTemplate(String tpl, String query, int count) {
        // A null template gives "", and new URL("") in fetchWikipediaApi or fetchGithubApi then
        // throws and is reported through errOf.
        if (tpl == null) return "";
        String q;
        try {
            q = URLEncoder.encode(query == null ? "" : query, "UTF-8");
        } catch (Throwable t) {
            q = query == null ? "" : query;
        }
        // Example: "…?q={query}&n={count}" with "a b" and 7 becomes "…?q=a+b&n=7"; count is
        // inserted unclamped.
        return tpl.replace("{query}", q).replace("{count}", String.valueOf(count));
    }

    /**
     * 用给定选择器解析 Bing SERP：{@code itemsSel} 选条目，{@code titleSel} 取条目标题，
     * {@code snippetSel} 取摘要（缺则用标题）。URL 取条目内第一个 {@code a[href^=http]}；
     * 无链接的条目跳过。最多收集 clampCount(count) 条。
     */
    public static List<SearchResult> parseBingSerp(Document doc, String itemsSel, String titleSel, String snippetSel, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (doc == null) return out;
        // The items selector comes from spec or the Bing default and is applied to the whole
        // document.
        Elements items = doc.select(itemsSel);
        int max = clampCount(count);
        for (int i = 0; i < items.size() && out.size() < max; i++) {
            Element item = items.get(i);
            Elements titleEls = item.select(titleSel);
            String title = !titleEls.isEmpty() ? titleEls.get(0).text().trim() : "";
            // URL = 条目内任一 a[href^=http]
            Element linkEl = item.selectFirst("a[href^=http]");
            String href = linkEl != null ? linkEl.attr("href").trim() : "";
            if (href.length() == 0) continue;
            Element snipEl = item.selectFirst(snippetSel);
            String snippet = snipEl != null ? snipEl.text().trim() : "";
            // 无摘要时用标题作 content
            if (snippet.length() == 0) snippet = title;
            out.add(new SearchResult(title, href, snippet, ""));
        }
        return out;
    }

    /**
     * 解析 DDG HTML 版 SERP：{@code a.result__a} 提供链接与标题，同一 {@code .result} 祖先下的
     * {@code .result__snippet} 提供摘要（缺则用标题）。链接经 {@link #unwrapDdgLink} 解包，
     * 非 http 开头的跳过。最多收集 clampCount(count) 条。
     */
    public static List<SearchResult> parseDdgSerp(Document doc, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (doc == null) return out;
        // Anchors are walked in document order, so the result order matches the page.
        Elements links = doc.select("a.result__a");
        int max = clampCount(count);
        for (int i = 0; i < links.size() && out.size() < max; i++) {
            Element linkEl = links.get(i);
            String href = linkEl.attr("href").trim();
            if (href.length() == 0) continue;
            // 解包 DDG /l/ 跳转链接
            href = unwrapDdgLink(href);
            // Unwrapped targets that do not start with "http", such as relative links, are skipped
            // without using up the max.
            if (href.length() == 0 || !href.startsWith("http")) continue;
            String title = linkEl.text().trim();
            // 摘要：同一 .result 祖先下的 .result__snippet
            Element ancestor = linkEl.closest(".result");
            Element snipEl = ancestor != null ? ancestor.selectFirst(".result__snippet") : null;
            String snippet = snipEl != null ? snipEl.text().trim() : "";
            if (snippet.length() == 0) snippet = title;
            out.add(new SearchResult(title, href, snippet, ""));
        }
        return out;
    }

    /**
     * 解析 DDG Lite SERP（表格布局）：{@code a.result-link} 提供标题与链接，
     * 摘要取链接所在 {@code tr} 的下一个兄弟 {@code tr} 中的 {@code td.result-snippet}（缺则用标题）。
     * engine 置空，由调用方统一填写。
     */
    public static List<SearchResult> parseDdgLite(Document doc, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (doc == null) return out;
        // Targets the table layout that fetchDdgHtml requests by POST.
        Elements links = doc.select("a.result-link");
        int max = clampCount(count);
        for (int i = 0; i < links.size() && out.size() < max; i++) {
            Element linkEl = links.get(i);
            String href = linkEl.attr("href").trim();
            href = unwrapDdgLink(href);
            if (href.length() == 0 || !href.startsWith("http")) continue;
            String title = linkEl.text().trim();
            // snippet: ancestor <tr> → nextElementSibling <tr> → td.result-snippet
            Element ancestor = linkEl.closest("tr");
            Element snipEl = null;
            if (ancestor != null) {
                // The snippet sits in the table row after the link's row, not inside it.
                Element snipRow = ancestor.nextElementSibling();
                if (snipRow != null) snipEl = snipRow.selectFirst("td.result-snippet");
            }
            String snippet = snipEl != null ? snipEl.text().trim() : "";
            if (snippet.length() == 0) snippet = title; // fallback: title as content
            out.add(new SearchResult(title, href, snippet, ""));
        }
        return out;
    }

    /**
     * 把 DuckDuckGo 跳转链接解包为目标 URL。
     *
     * <p>DDG 结果的目标 URL 放在 {@code duckduckgo.com/l/} 跳转链接的 {@code uddg} 参数里（URL 编码），
     * 例如 {@code //duckduckgo.com/l/?uddg=https%3A%2F%2Fa.com&rut=x} → {@code https://a.com}。
     * 协议相对链接先补 {@code https:}。非 DDG 跳转链接、无 {@code uddg} 参数或解码失败时，
     * 返回（trim 并补协议后的）原链接。
     */
    public static String unwrapDdgLink(String href) {
        if (href == null) return "";
        String h = href.trim();
        // 协议相对链接补 https:
        if (h.startsWith("//")) h = "https:" + h;
        if (h.indexOf("duckduckgo.com/l/") < 0) return h; // not a DDG redirect — leave as-is
        int idx = h.indexOf("uddg=");
        if (idx < 0) return h;                              // no uddg param — return unchanged
        String enc = h.substring(idx + "uddg=".length());
        // Example: "uddg=https%3A%2F%2Fa.com&rut=x" gives "https%3A%2F%2Fa.com" before decoding.
        int amp = enc.indexOf('&');                         // stop at the next query-param separator
        if (amp >= 0) enc = enc.substring(0, amp);
        try {
            return URLDecoder.decode(enc, "UTF-8");
        } catch (Throwable ignored) {
            return h;                                       // decode failure fallback: the link itself
        }
    }

    public List<SearchResult> fetchDdgHtml(ChannelSpec ch, String query, int count) {
        ArrayList<SearchResult> out = new ArrayList<SearchResult>();
        // A spec URL is used exactly as written; the query is sent as a form field, so no template
        // expansion happens.
        String url = (ch != null && ch.spec != null && ch.spec.url.length() > 0) ? ch.spec.url : "https://lite.duckduckgo.com/lite/";
        // DDG Lite 使用 POST 表单
        Document doc = fetchHtmlDocPost(url, query);
        // Only a failed request sets lastError; a page with no result links returns an empty list
        // with no recorded error.
        if (doc == null) { ch.lastError = "parse"; return out; }
        return parseDdgLite(doc, count);
    }

    /**
     * 解析 baidu.com /s SERP。
     * 条目 {@code div.c-result}；标题 {@code h3}（无 h3 跳过）；摘要 {@code [class*=summary-text]}（缺则用标题）；
     * URL 取条目 {@code data-log} 中的 {@code mu} 字段，取不到则跳过。
     */
    public static List<SearchResult> parseBaiduSerp(Document doc, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (doc == null) return out;
        Elements items = doc.select("div.c-result");
        int max = clampCount(count);
        for (int i = 0; i < items.size() && out.size() < max; i++) {
            Element item = items.get(i);
            Element titleEl = item.selectFirst("h3");
            // Items without an h3 are skipped before their URL is extracted.
            if (titleEl == null) continue;
            String title = titleEl.text().trim();
            String dataLog = item.attr("data-log");
            // The URL comes only from the data-log attribute; the anchor's href is not read.
            String url = baiduRealUrl(dataLog);
            if (url.length() == 0) continue; // no real URL → skip
            Element sumEl = item.selectFirst("[class*=summary-text]");
            String snippet = sumEl != null ? sumEl.text().trim() : "";
            if (snippet.length() == 0) snippet = title;
            out.add(new SearchResult(title, url, snippet, ""));
        }
        return out;
    }

    /**
     * 从 baidu data-log 中取 {@code "mu"} 字段作真实 URL（先去反斜杠、还原 {@code &quot;}）。
     * 无该字段或不以 http 开头 → ""。
     */
    public static String baiduRealUrl(String dataLog) {
        if (dataLog == null) return "";
        // All backslashes are removed and &quot; becomes a quote, so escaped JSON such as
        // {\"mu\":\"…\"} can be searched as plain text.
        String unesc = dataLog.replace("\\", "").replace("&quot;", "\"");
        String muKey = "\"mu\":\"";
        int idx = unesc.indexOf(muKey);
        if (idx < 0) return "";
        int start = idx + muKey.length();
        int end = unesc.indexOf('"', start);
        if (end < 0) return "";
        String url = unesc.substring(start, end).trim();
        return url.startsWith("http") ? url : "";
    }

    /**
     * 解析 Wikipedia {@code action=query&list=search} API 的 JSON：取 {@code query.search[]}，
     * 标题 + 去 HTML 的 snippet + 由标题构造的 zh.wikipedia.org URL（"+" 换成 %20）。
     * 格式错误 → 空列表。engine 置空。
     */
    public static List<SearchResult> parseWikipediaJson(String json, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        // Null or blank JSON returns empty without parsing; errors inside the try also become an
        // empty list.
        if (json == null || json.trim().length() == 0) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONObject queryObj = root.optJSONObject("query");
            if (queryObj == null) return out;
            JSONArray arr = queryObj.optJSONArray("search");
            if (arr == null) return out;
            int max = clampCount(count);
            for (int i = 0; i < arr.length() && out.size() < max; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String title = str(item, "title");
                if (title.length() == 0) continue;
                String rawSnippet = str(item, "snippet");
                // The snippet is parsed as HTML and reduced to its text, so markup tags in it
                // disappear.
                String snippet = Jsoup.parse(rawSnippet).text().trim();
                // Example: title "Java Virtual Machine" encodes to "Java+Virtual+Machine" and is
                // then rewritten to "Java%20Virtual%20Machine".
                String encoded = safeEnc(title).replace("+", "%20");
                // The article host is always zh.wikipedia.org, even when the channel queries
                // another API host.
                String url = "https://zh.wikipedia.org/wiki/" + encoded;
                out.add(new SearchResult(title, url, snippet, ""));
            }
        } catch (Throwable ignored) {
            return new ArrayList<SearchResult>();
        }
        return out;
    }

    /**
     * Form-encodes with UTF-8 for the default query URLs; null becomes "".
     */
    private static String safeEnc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable t) {
            return s == null ? "" : s;
        }
    }

    static String str(JSONObject o, String key) {
        // Only real JSON strings come through; numbers, nested values, JSON null and missing keys
        // all give "".
        Object v = o.opt(key);
        return v instanceof String ? (String) v : "";
    }

    /**
     * 抓取 Wikipedia 搜索 API（GET，HttpURLConnection），经 {@link #parseWikipediaJson} 解析。
     * URL 取 spec.url 模板，缺省为 zh.wikipedia.org；失败返回空列表并记 lastError。
     */
    public List<SearchResult> fetchWikipediaApi(ChannelSpec ch, String query, int count) {
        ArrayList<SearchResult> out = new ArrayList<SearchResult>();
        String base = (ch != null && ch.spec != null && ch.spec.url.length() > 0) ? ch.spec.url
                : "https://zh.wikipedia.org/w/api.php?action=query&list=search&srsearch={query}&format=json&srlimit={count}";
        // The template must have its placeholders unencoded, because only the literal {query} and
        // {count} are replaced.
        String reqUrl = expandTemplate(base, query, count); // already encodes {query}
        HttpURLConnection conn = null;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            conn.setRequestProperty("Accept", "application/json");
            int code = conn.getResponseCode();
            // Only the status is recorded for a non-2xx response; the error body is not read.
            if (code < 200 || code >= 300) { ch.lastError = "http " + code; return out; }
            InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            // A malformed body gives an empty list with no lastError, so only the breaker notices
            // it.
            return parseWikipediaJson(sb.toString(), count); // engine 由 search() 经 withEngine 填写
        } catch (Throwable t) {
            // 单渠道失败不传播：记录可读错误，返回空列表
            ch.lastError = errOf(t);
            return new ArrayList<SearchResult>();
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) { /* ignore */ } }
        }
    }

    /**
     * 抓取 sogou.com /web SERP，经 {@link #parseSogouSerp} 解析。
     */
    public List<SearchResult> fetchSogouHtml(ChannelSpec ch, String query, int count) {
        // The count is not sent to sogou; the parser alone limits the number of results.
        Document doc = fetchHtmlDoc("https://www.sogou.com/web?query=" + safeEnc(query));
        if (doc == null) { ch.lastError = "parse"; return new ArrayList<SearchResult>(); }
        return parseSogouSerp(doc, count);
    }

    /**
     * 解析 sogou SERP：条目 {@code div.vrResult}，标题与链接取 {@code h3.vr-tit a[href]}
     * （链接经 {@link #unwrapSogouJump}），摘要取 {@code .text-summary, .clamp3, p}（缺则用标题）。
     */
    public static List<SearchResult> parseSogouSerp(Document doc, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (doc == null) return out;
        Elements items = doc.select("div.vrResult");
        int max = clampCount(count);
        for (int i = 0; i < items.size() && out.size() < max; i++) {
            Element item = items.get(i);
            // The link must sit inside h3.vr-tit; other items are skipped.
            Element aEl = item.selectFirst("h3.vr-tit a[href]");
            if (aEl == null) continue;
            String title = aEl.text().trim();
            String href = aEl.attr("href");
            String realUrl = unwrapSogouJump(href);
            if (realUrl.length() == 0) continue;
            // The first element matching any of the three selectors, in document order, supplies
            // the summary.
            Element sumEl = item.selectFirst(".text-summary, .clamp3, p");
            String snippet = sumEl != null ? sumEl.text().trim() : "";
            if (snippet.length() == 0) snippet = title;
            out.add(new SearchResult(title, realUrl, snippet, ""));
        }
        return out;
    }

    /**
     * 解包 sogou 跳转链接：含 {@code url=http} 参数时取该参数值并 URL 解码；
     * 否则以 http 开头的链接原样返回，其他（如相对链接）返回 ""。
     */
    public static String unwrapSogouJump(String href) {
        if (href == null) return "";
        String h = href.trim();
        int idx = h.indexOf("url=http");
        if (idx >= 0) {
            // Skips the 4 characters of "url=" so the value starts at "http".
            int start = idx + 4; // "url="
            String enc = h.substring(start);
            int amp = enc.indexOf('&');
            if (amp >= 0) enc = enc.substring(0, amp);
            // If decoding fails the still-encoded value is returned, not an empty string.
            try { enc = URLDecoder.decode(enc, "UTF-8"); } catch (Throwable ignored) { /* keep encoded */ }
            return enc;
        }
        // 直链原样返回；无法识别的链接返回 "" 由解析方跳过
        if (h.startsWith("http")) return h;
        return "";
    }

    /**
     * 抓取 Baidu SERP（spec.url 模板，缺省 baidu.com/s），经 {@link #parseBaiduSerp} 解析。
     */
    public List<SearchResult> fetchBaiduHtml(ChannelSpec ch, String query, int count) {
        // spec.url may be empty; the default baidu.com URL is used then.
        String url = (ch != null && ch.spec != null) ? ch.spec.url : "";
        String reqUrl = url.length() > 0 ? expandTemplate(url, query, count)
                : "https://www.baidu.com/s?wd=" + safeEnc(query) + "&rn=" + clampCount(count);
        Document doc = fetchHtmlDoc(reqUrl);
        if (doc == null) { ch.lastError = "parse"; return new ArrayList<SearchResult>(); }
        return parseBaiduSerp(doc, count);
    }

    /**
     * Fetch GitHub REST API (GET, JSON, plain HttpURLConnection). Parse via {@link #parseGithubJson}.
     */
    public List<SearchResult> fetchGithubApi(ChannelSpec ch, String query, int count) {
        String base = (ch != null && ch.spec != null) ? ch.spec.url : "";
        String reqUrl = base.length() > 0 ? expandTemplate(base, query, count)
                : "https://api.github.com/search/repositories?q=" + safeEnc(query) + "&per_page=" + clampCount(count);
        HttpURLConnection conn = null;
        try {
            URL url = new URL(reqUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("User-Agent", BROWSER_UA);
            // Asks GitHub for its JSON media type; the browser User-Agent is still sent.
            conn.setRequestProperty("Accept", "application/vnd.github+json");
            int code = conn.getResponseCode();
            // Rate limits and other rejections are recorded only by their status, such as "http
            // 403".
            if (code < 200 || code >= 300) { ch.lastError = "http " + code; return new ArrayList<SearchResult>(); }
            InputStream in = conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            br.close();
            // A body without items gives an empty list with no lastError, which the breaker counts
            // as a failure.
            return parseGithubJson(sb.toString(), count);
        } catch (Throwable t) {
            // 单渠道失败不传播：记录可读错误，返回空列表
            ch.lastError = errOf(t);
            return new ArrayList<SearchResult>();
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Throwable ignored) { /* ignore */ } }
        }
    }

    /**
     * 解析 GitHub search/repositories JSON：items[].full_name 作标题、html_url 作 URL，
     * content 为 description 加星数后缀（" · ★N"）。格式错误 → 空列表。
     */
    public static List<SearchResult> parseGithubJson(String json, int count) {
        List<SearchResult> out = new ArrayList<SearchResult>();
        if (json == null || json.trim().length() == 0) return out;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("items");
            if (arr == null) return out;
            int max = clampCount(count);
            for (int i = 0; i < arr.length() && out.size() < max; i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String name = str(item, "full_name");
                String htmlUrl = str(item, "html_url");
                // Repositories missing either the name or the page URL are skipped and do not use
                // up the max.
                if (name.length() == 0 || htmlUrl.length() == 0) continue;
                String desc = str(item, "description");
                // -1 marks a missing star count so that it can be left out.
                int stars = item.optInt("stargazers_count", -1);
                StringBuilder sn = new StringBuilder();
                if (desc.length() > 0) sn.append(desc);
                // Example: description "fast lib" with 12 stars gives "fast lib · ★12"; no
                // description and 3 stars give "★3"; no star count gives the description alone.
                if (stars >= 0) { if (sn.length() > 0) sn.append(" · "); sn.append('★').append(stars); }
                out.add(new SearchResult(name, htmlUrl, sn.toString(), ""));
            }
        } catch (Throwable ignored) {
            return new ArrayList<SearchResult>();
        }
        return out;
    }

}
