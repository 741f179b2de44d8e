package com.selrorio.npullm.search;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SearXNG-compatible search endpoint.
 * <ul>
 *   <li>port: integer [1024..65535] except 8080 (default {@link #PORT});
 *       read via {@code SearchConfig.searchPort()}.</li>
 *   <li>paths: {@code /search} (SearXNG) + {@code /health} + {@code /speed}
 *       + {@code /}</li>
 *   <li>proto: {@code vc160-ws1}</li>
 *   <li>output: {@code format=json} only; 406 on other formats</li>
 * </ul>
 */
public class SearchServer extends NanoHTTPD {

    /** Default listen port. */
    public static final int PORT = 8081;
    /** Proto version (/health response field). */
    public static final String PROTO_VERSION = "vc160-ws1";

    // Status-read variant — calls SearchConfig.searchPort() per invocation.
    public static int statusPort() {
        // Falls back to PORT if reading the preference throws.
        try {
            return SearchConfig.searchPort();
        } catch (Throwable t) {
            return PORT;
        }
    }

    private volatile SearchService service;
    /** Optional shared-secret gate; blank = open. */
    private volatile String apiKey = "";

    public SearchServer(SearchService service, int port) {
        super(port);
        // A null service is replaced so serve() never dereferences null.
        this.service = (service == null) ? new SearchService() : service;
    }

    public SearchServer(SearchService service) {
        this(service, SearchConfig.searchPort());
    }

    /** Set (or clear with empty / null) the {@code key} query-parameter gate. */
    public void setApiKey(String apiKey) {
        // Compared verbatim in serve(). No trimming happens here, unlike SearchConfig.setGateKey.
        this.apiKey = (apiKey == null) ? "" : apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        if (path == null) {
            path = "";
        }
        // Speed test path
        if ("/speed".equals(path)) {
            // /speed, the home page and /health are answered before the format and key checks, so
            // they respond without a key.
            return serveSpeed(session);
        }
        if ("/".equals(path) || "".equals(path) || "/index.html".equals(path)) {
            return serveHome(session);
        }
        if (!"/search".equals(path) && !"/health".equals(path)) {
            return plain(Response.Status.NOT_FOUND,
                    "{\"error\":\"not found\"}");
        }

        if ("/health".equals(path)) {
            try {
                JSONObject ok = new JSONObject();
                ok.put("status", "ok");
                ok.put("proto", PROTO_VERSION);
                return plain(Response.Status.OK, ok.toString());
            } catch (Throwable t) {
                return plain(Response.Status.INTERNAL_ERROR, "{\"error\":\"json\"}");
            }
        }

        Map<String, String> parms = session.getParms();
        // format= gate: anything but json is 406
        String format = val(parms, "format");
        // An absent format is treated as json; only an explicit other value is refused.
        if (format.length() > 0 && !"json".equals(format)) {
            return plain(Response.Status.NOT_ACCEPTABLE,
                    "{\"error\":\"format not supported: only format=json\"}");
        }

        // Compare the configured key with the provided key parameter
        String gate = this.apiKey;
        // apiKey is read once into gate so a concurrent setApiKey cannot change it mid-check. An
        // empty gate skips the check; otherwise the key parameter must match exactly.
        if (gate.length() > 0 && !gate.equals(val(parms, "key"))) {
            return plain(Response.Status.FORBIDDEN,
                    "{\"error\":\"invalid key\"}");
        }

        String q = val(parms, "q");
        // Whitespace-only queries are refused, but the untrimmed q is what gets searched and
        // echoed back.
        if (q.trim().length() == 0) {
            return plain(Response.Status.BAD_REQUEST,
                    "{\"error\":\"missing q\"}");
        }

        // Structured data short-circuit: a local answer is returned as a
        // single result in the same JSON shape as a normal search response.
        String structured = null;
        try {
            // A null return means no local answer and falls through to the search path; a throw is
            // treated the same way.
            structured = DataSources.structuredLine(q);
        } catch (Throwable ignored) {
            // fall through to the fan-out path
        }
        if (structured != null) {
            try {
                JSONObject root = new JSONObject();
                root.put("query", q);
                JSONArray engs = new JSONArray();
                engs.put("structured");
                root.put("engines", engs);
                JSONArray results = new JSONArray();
                JSONObject r = new JSONObject();
                r.put("url", "");
                r.put("title", structured);
                r.put("content", structured);
                r.put("engine", "structured");
                JSONArray eres = new JSONArray();
                eres.put("structured");
                r.put("engines", eres);
                r.put("category", "general");
                r.put("score", 1.0);
                r.put("publishedDate", JSONObject.NULL);
                results.put(r);
                root.put("results", results);
                putPlaceholders(root);
                putUnresponsive(root, null);
                Response resp = plain(Response.Status.OK, root.toString());
                // Counted only after the response object was built. The count and speed parameters
                // do not apply on this path.
                SearchConfig.bumpDailyCount();
                return resp;
            } catch (Throwable ignored) {
                // fall through
            }
        }

        // count= → clamp via SearchService.clampCount()
        String countStr = val(parms, "count");
        // 5 when count is absent. An unparsable value becomes -1 and clampCount decides the
        // result.
        int rawCount = 5;
        if (countStr.length() > 0) {
            try {
                rawCount = Integer.parseInt(countStr.trim());
            } catch (Throwable t) {
                rawCount = -1;
            }
        }
        int count = SearchService.clampCount(rawCount);

        // speed=1 → include a speed_results field in the response
        boolean includeSpeed = "1".equals(val(parms, "speed"));

        // Resolve engine registry; fall back to single-channel default
        // on empty registry.
        List<SearchService.ChannelSpec> specs = registryChannels();

        SearchService.SearchResponse sr =
                service.search(new SearchService.SearchRequest(q, count, specs));

        String responseBody;
        try {
            if (includeSpeed) {
                responseBody = buildSearchJsonWithSpeed(q, sr.results, sr.sources, sr.outcomes);
            } else {
                // snake_case unresponsive_engines; engine identity in BOTH
                // engine (scalar) and engines[] (array).
                responseBody = buildSearchJson(q, sr.results, sr.sources, sr.outcomes);
            }
            // Only successful searches are counted. Errors such as 400, 403, 404, 406 or 500, and
            // calls to /health or /speed, leave the counter alone.
            Response resp = plain(Response.Status.OK, responseBody);
            // Bump requests-today counter after every successful search.
            SearchConfig.bumpDailyCount();
            return resp;
        } catch (Throwable t) {
            return plain(Response.Status.INTERNAL_ERROR,
                    "{\"error\":\"json build failed\"}");
        }
    }

    /**
     * Resolve the active ChannelSpec list from the EngineRegistry.
     * Reads engines.json from assets and overlays user prefs. Falls back to
     * {@link #defaultChannel()} when the resulting list is empty or
     * anything fails.
     */
    public static List<SearchService.ChannelSpec> registryChannels() {
        // engines.json and the toggles are re-read on every request, so changes apply without
        // restarting the server.
        try {
            String json = SearchConfig.assetText("engines.json");
            List<EngineRegistry.EngineSpec> specs = EngineRegistry.parse(json);
            List<Boolean> enabled = new ArrayList<>();
            for (int i = 0; i < specs.size(); i++) {
                EngineRegistry.EngineSpec e = specs.get(i);
                // Each engine's stored toggle overrides its defaultOn from engines.json.
                enabled.add(SearchConfig.engineEnabled(e.id, e.defaultOn));
            }
            List<SearchService.ChannelSpec> filtered = EngineRegistry.channelsFor(
                    SearchConfig.baseUrl(), specs, enabled);
            // If every engine is disabled, or the registry is empty or unreadable, the single
            // default channel is queried instead.
            if (!filtered.isEmpty()) {
                return filtered;
            }
        } catch (Throwable ignored) {
            // fall through to default
        }
        return defaultChannel();
    }

    // Placeholder fields present even when nothing fills them; each is an
    // empty array.
    private static void putPlaceholders(JSONObject root) throws JSONException {
        root.put("answers", new JSONArray());
        root.put("infoboxes", new JSONArray());
        root.put("suggestions", new JSONArray());
        root.put("corrections", new JSONArray());
    }

    // snake_case `unresponsive_engines` = array of [engine, reason]
    // 2-tuples. Empty outcomes → empty array (never null).
    private static void putUnresponsive(JSONObject root, Map<String, String> outcomes)
            throws JSONException {
        JSONArray unres = new JSONArray();
        if (outcomes != null) {
            for (Map.Entry<String, String> e : outcomes.entrySet()) {
                String engine = e.getKey();
                String reason = e.getValue();
                // Entries with an empty engine or reason are dropped, so the array holds only
                // named engines that carry a reason.
                if (engine == null || engine.length() == 0) {
                    continue;
                }
                if (reason == null || reason.length() == 0) {
                    continue;
                }
                JSONArray pair = new JSONArray();
                pair.put(engine);
                pair.put(reason);
                unres.put(pair);
            }
        }
        root.put("unresponsive_engines", unres);
    }

    private static void putResult(JSONArray results, SearchService.SearchResult sr,
            int index) throws JSONException {
        JSONObject r = new JSONObject();
        // org.json drops a key whose value is null, so a null url, title, content or engine leaves
        // that field out of the row.
        r.put("url", sr.url);
        r.put("title", sr.title);
        r.put("content", sr.content);
        // Identity dual-field: engine (scalar) + engines[] (array). An empty
        // engine id still emits an empty engines array.
        r.put("engine", sr.engine);
        JSONArray eres = new JSONArray();
        if (sr.engine != null && sr.engine.length() > 0) {
            eres.put(sr.engine);
        }
        r.put("engines", eres);
        r.put("category", "general");
        // score: rank-derived placeholder, never below 0.1.
        double score = 1.0 - (index * 0.1);
        if (score < 0.1) {
            score = 0.1;
        }
        // Rounded to two decimals because, for example, index 7 computes 0.29999999999999993
        // rather than 0.3.
        r.put("score", Math.round(score * 100.0) / 100.0);
        // publishedDate = JSON null.
        r.put("publishedDate", JSONObject.NULL);
        results.put(r);
    }

    /**
     * Build the SearXNG-compatible JSON body plus a {@code speed_results}
     * field (an empty array). Used when {@code ?speed=1}.
     */
    public static String buildSearchJsonWithSpeed(String query,
            List<SearchService.SearchResult> results,
            List<String> sources,
            Map<String, String> outcomes) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("query", query);
        JSONArray eng = new JSONArray();
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                eng.put(sources.get(i));
            }
        }
        root.put("engines", eng);
        JSONArray arr = new JSONArray();
        int i = 0;
        // results must be non-null; a null list throws here and serve() answers 500.
        for (SearchService.SearchResult sr : results) {
            putResult(arr, sr, i);
            i++;
        }
        root.put("results", arr);
        putPlaceholders(root);
        putUnresponsive(root, outcomes);
        // Always an empty array here; measured speeds are only produced by /speed.
        root.put("speed_results", new JSONArray());
        return root.toString();
    }

    /**
     * Build the SearXNG-compatible JSON body.
     *
     * Shape:
     * {@code {query, engines[], results[], answers[], infoboxes[],
     *   suggestions[], corrections[], unresponsive_engines[[engine,reason]]}}.
     */
    public static String buildSearchJson(String query,
            List<SearchService.SearchResult> results,
            List<String> sources,
            Map<String, String> outcomes) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("query", query);
        // engines[] = channel source ids that were queried (response marker only,
        // not per-row identity).
        JSONArray eng = new JSONArray();
        if (sources != null) {
            for (int i = 0; i < sources.size(); i++) {
                eng.put(sources.get(i));
            }
        }
        root.put("engines", eng);
        JSONArray arr = new JSONArray();
        int i = 0;
        for (SearchService.SearchResult sr : results) {
            putResult(arr, sr, i);
            i++;
        }
        root.put("results", arr);
        putPlaceholders(root);
        putUnresponsive(root, outcomes);
        return root.toString();
    }

    /**
     * Build the default single-channel list: one "searxng" ChannelSpec
     * pointing at the configured base URL.
     */
    static List<SearchService.ChannelSpec> defaultChannel() {
        List<SearchService.ChannelSpec> out = new ArrayList<>();
        String url = SearchConfig.baseUrl();
        // The base URL may be "" when none is configured; the channel is added regardless.
        out.add(new SearchService.ChannelSpec("searxng", "searxng",
                url));
        return out;
    }

    private static String val(Map<String, String> parms, String key) {
        if (parms == null) {
            return "";
        }
        String v = parms.get(key);
        // Absent parameters read as "", so callers test length() instead of null.
        return v == null ? "" : v;
    }

    private static Response plain(Response.Status code, String body) {
        return NanoHTTPD.newFixedLengthResponse(code,
                "application/json", body);
    }

    /** Minimal HTML escaping for values placed into the home page. */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** GET / — minimal discovery page telling LAN peers what this node is. */
    private Response serveHome(IHTTPSession session) {
        Map<String, String> hdrs = session.getHeaders();
        // NanoHTTPD stores header names lower-cased, so "host" matches. A missing Host header
        // yields the text "null".
        String host = hdrs == null ? "localhost" : String.valueOf(hdrs.get("host"));
        // Host comes from the client, so it is HTML-escaped before going into the page.
        String base = "http://" + escapeHtml(host);
        String body = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>PocketOrca Search</title></head>"
                + "<body style=\"font-family:sans-serif;max-width:640px;margin:24px auto;padding:0 12px;color:#222\">"
                + "<h2>PocketOrca Search</h2>"
                + "<p>SearXNG-compatible LAN search endpoint (JSON only). "
                + "proto: " + PROTO_VERSION + "</p>"
                + "<ul>"
                + "<li><code>GET " + base + "/search?q=&lt;query&gt;&amp;format=json</code> — search</li>"
                + "<li><code>GET " + base + "/health</code> — health probe</li>"
                + "<li><code>GET " + base + "/speed</code> — per-engine speed test</li>"
                + "</ul>"
                + "<p>LAN-only service. Never expose to the public internet.</p>"
                + "</body></html>";
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK,
                "text/html; charset=utf-8", body);
    }

    /** GET /speed — run speed test, return {@code {proto, speed_results:[...]}} */
    private Response serveSpeed(IHTTPSession session) {
        try {
            List<SearchService.ChannelSpec> specs = registryChannels();
            // The same channel list as /search is measured with a fixed probe query.
            String query = "test";

            List<SpeedTester.EngineSpeedResult> results = SpeedTester.measure(service, specs, query);

            JSONObject root = new JSONObject();
            root.put("proto", PROTO_VERSION);
            JSONArray arr = new JSONArray();
            for (SpeedTester.EngineSpeedResult r : results) {
                JSONObject o = new JSONObject();
                o.put("engineId", r.engineId);
                o.put("engineLabel", r.engineLabel);
                o.put("latency", r.latencyMs);
                o.put("hasResults", r.hasResults);
                o.put("status", r.status);
                arr.put(o);
            }
            root.put("speed_results", arr);
            return plain(Response.Status.OK, root.toString());
        } catch (Throwable t) {
            // Any failure, including inside SpeedTester, gives a single 500 with no partial
            // results.
            return plain(Response.Status.INTERNAL_ERROR,
                    "{\"error\":\"speed test failed\"}");
        }
    }
}
