/*
 * Serves a small JSON HTTP API over NanoHTTPD. Each request is routed by exact URI to a shared
 * RagService, except embedding requests, which are forwarded to a local engine on
 * RagConfig.EMBED_PORT. serve() answers /health without any key, then checks the optional key
 * through gateOk before dispatching. POST routes read their JSON through body(), while GET search
 * reads query parameters through the intParam/longParam/floatParam helpers, which fall back to
 * defaults. Every reply is fixed-length application/json, and any Throwable during dispatch
 * becomes a 500 carrying the escaped exception text.
 */
package com.selrorio.npullm.rag;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RAG HTTP 服务（NanoHTTPD）：
 * - GET  /health
 * - POST /v1/rag/index   {"dir":"...","rebuild":false}
 * - POST /v1/rag/search  {"query":"...","top_k":5}  （或 GET ?q=..&top_k=..）
 * - GET  /v1/rag/status
 * - POST /v1/rag/drop    {"library_id":N}
 * - POST /v1/embeddings  代理到本机 8083 嵌入引擎
 *
 * 鉴权：可选 setApiKey(key)（x-api-key / Authorization: Bearer / ?key=）。
 */
public class RagServer extends NanoHTTPD {

    // 协议版本
    public static final String PROTO_VERSION = "vc159-rag1";

    /**
     * Read on every request; proxyEmbeddings copies it into a local first, so its null check and
     * later use see the same reference.
     */
    private volatile RagService svc;
    /**
     * An empty string turns authentication off; it is never null, so gateOk can call length()
     * directly.
     */
    private volatile String apiKey = "";

    public RagServer(RagService svc) {
        // /health reports RagConfig.port(), not the port passed to the two-argument constructor.
        this(svc, RagConfig.port());
    }

    public RagServer(RagService svc, int port) {
        super(port);
        this.svc = svc;
    }

    public void setApiKey(String k) {
        // Null is stored as "", which disables the gate instead of breaking gateOk.
        this.apiKey = (k == null) ? "" : k;
    }

    public String getApiKey() {
        return apiKey;
    }

    @Override
    public Response serve(IHTTPSession s) {
        String uri = s.getUri();
        // A null URI becomes "", so it matches no route and falls through to the 404 reply.
        if (uri == null) uri = "";
        try {
            // Checked before the gate so health probes work without a key.
            if ("/health".equals(uri)) {
                JSONObject o = new JSONObject();
                o.put("status", "ok");
                o.put("proto", PROTO_VERSION);
                o.put("port", RagConfig.port());
                return plain(Response.Status.OK, o.toString());
            }

            if (!gateOk(s)) {
                Response resp = plain(Response.Status.UNAUTHORIZED,
                        "{\"error\":\"invalid key\"}");
                resp.addHeader("WWW-Authenticate", "Bearer realm=\"po-rag\"");
                return resp;
            }

            if ("/v1/rag/status".equals(uri)) {
                return plain(Response.Status.OK, svc.status());
            }

            // Only POST reaches indexing; a GET to this URI falls through to 404.
            if ("/v1/rag/index".equals(uri) && Method.POST.equals(s.getMethod())) {
                JSONObject b = body(s);
                // optString uses the RagConfig.dirUri() default only when "dir" is absent; an
                // explicit "" or an empty configured default gives the 400 below.
                String dir = b.optString("dir", RagConfig.dirUri());
                if (dir == null || dir.length() == 0)
                    return plain(Response.Status.BAD_REQUEST,
                            "{\"ok\":false,\"error\":\"未指定目录（先选目录或传 dir）\"}");
                boolean reb = b.optBoolean("rebuild", false);
                return plain(Response.Status.OK, svc.index(dir, reb));
            }

            // Accepts any method: POST reads the JSON body, and every other method reads query
            // parameters.
            if ("/v1/rag/search".equals(uri)) {
                String qs = "";
                int topK = RagConfig.topK();
                // Each -1 here is forwarded to svc.search unchanged when the caller omits that
                // field.
                float minScore = -1f;
                boolean inc = false;
                long libId = -1L;
                int fileCap = -1;
                if (Method.POST.equals(s.getMethod())) {
                    JSONObject b = body(s);
                    // "query" wins over "q"; {"q":"cats"} yields "cats", and neither key yields
                    // "".
                    qs = b.optString("query", b.optString("q", ""));
                    // top_k 优先；兼容 k
                    if (b.has("top_k")) topK = b.optInt("top_k", topK);
                    else if (b.has("k")) topK = b.optInt("k", topK);
                    // The has() guard keeps -1f when min_score is missing.
                    if (b.has("min_score")) minScore = (float) b.optDouble("min_score", -1.0);
                    inc = b.optBoolean("include_chat", false);
                    libId = b.optLong("library_id", -1L);
                    if (b.has("file_cap")) fileCap = b.optInt("file_cap", -1);
                } else {
                    Map<String, String> p = s.getParms();
                    String q = p.get("q");
                    if (q == null) q = p.get("query");
                    if (q != null) qs = q;
                    // Only the literal "1" enables chat here; "true" gives false, unlike the POST
                    // path's optBoolean.
                    inc = "1".equals(p.get("include_chat"));
                    // top_k takes precedence, then k, then RagConfig.topK(); for ?top_k=x&k=3,
                    // top_k fails to parse and returns its default, which is k's 3.
                    topK = intParam(p, "top_k", intParam(p, "k", topK));
                    minScore = floatParam(p, "min_score", -1f);
                    libId = longParam(p, "library_id", -1L);
                    fileCap = intParam(p, "file_cap", -1);
                }
                return plain(Response.Status.OK, svc.search(qs, topK, minScore, libId, inc, fileCap));
            }

            if ("/v1/rag/drop".equals(uri) && Method.POST.equals(s.getMethod())) {
                JSONObject b = body(s);
                long lid = b.optLong("library_id", -1L);
                // Rejects both the missing-field default -1 and zero.
                if (lid <= 0)
                    return plain(Response.Status.BAD_REQUEST,
                            "{\"ok\":false,\"error\":\"library_id 必填\"}");
                return plain(Response.Status.OK, svc.drop(lid));
            }

            // /v1/embeddings → 本机 8083 透传代理
            if ("/v1/embeddings".equals(uri) && Method.POST.equals(s.getMethod())) {
                return proxyEmbeddings(s);
            }

            // Answers any method, unlike the POST-only routes above.
            if ("/v1/rag/libs".equals(uri)) {
                // 返回与 status 相同的内容
                return plain(Response.Status.OK, svc.status());
            }

            return plain(Response.Status.NOT_FOUND, "{\"error\":\"not found\"}");
        } catch (Throwable e) {
            return plain(Response.Status.INTERNAL_ERROR,
                    "{\"ok\":false,\"error\":\"" + RagStore.esc(String.valueOf(e)) + "\"}");
        }
    }

    /**
     * Tries a Bearer token, then x-api-key, then ?key=, using NanoHTTPD's lowercased header names.
     * The "Bearer " prefix is case-sensitive and its token is trimmed, while the query key must
     * match exactly without trimming.
     */
    boolean gateOk(IHTTPSession s) {
        String want = apiKey;
        if (want.length() == 0) return true;
        Map<String, String> h = s.getHeaders();
        String auth = h == null ? null : h.get("authorization");
        if (auth != null && auth.startsWith("Bearer ")
                && want.equals(auth.substring(7).trim())) return true;
        String xk = h == null ? null : h.get("x-api-key");
        if (xk != null && want.equals(xk.trim())) return true;
        Map<String, String> p = s.getParms();
        String qk = p == null ? null : p.get("key");
        return qk != null && want.equals(qk);
    }

    /**
     * Supplies a fresh mutable map for parseBody to fill.
     */
    static Map<String, String> emptyMap() {
        return new HashMap<String, String>();
    }

    /**
     * The value is trimmed before parsing, so " 7 " gives 7; "7.5", overflow, or any other parse
     * failure returns def.
     */
    static int intParam(Map<String, String> m, String k, int def) {
        if (m == null) return def;
        String v = m.get(k);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Same contract as intParam, for long values.
     */
    static long longParam(Map<String, String> m, String k, long def) {
        if (m == null) return def;
        String v = m.get(k);
        if (v == null) return def;
        try {
            return Long.parseLong(v.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Same contract as intParam; "0.25" gives 0.25f.
     */
    static float floatParam(Map<String, String> m, String k, float def) {
        if (m == null) return def;
        String v = m.get(k);
        if (v == null) return def;
        try {
            return Float.parseFloat(v.trim());
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * A missing or blank body gives an empty object so callers' opt* defaults apply. JSON syntax
     * errors are rethrown as IllegalArgumentException, and any other failure, such as reading the
     * body, also yields an empty object.
     */
    JSONObject body(IHTTPSession s) {
        try {
            Map<String, String> files = emptyMap();
            s.parseBody(files); // 非 multipart 的 raw body 落在 key "postData"
            String raw = files.get("postData");
            if (raw == null || raw.trim().length() == 0) return new JSONObject();
            return new JSONObject(raw);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON body: " + e.getMessage());
        } catch (Throwable e) {
            return new JSONObject();
        }
    }

    // 读入 raw body → 原样 POST 到 http://127.0.0.1:8083/v1/embeddings
    // → 上游响应的 status + 原始 body 原样回传。
    Response proxyEmbeddings(IHTTPSession s) {
        // The body is parsed only to validate "input"; the raw string is what gets forwarded, so
        // the engine receives every other field untouched.
        try {
            Map<String, String> files = emptyMap();
            s.parseBody(files); // 非 multipart 的 raw body 落在 key "postData"
            String raw = files.get("postData");

            // body 为空或 "input" 为空 → 400
            if (raw == null || raw.trim().length() == 0)
                return plain(Response.Status.BAD_REQUEST, "{\"error\":\"empty body\"}");
            // Malformed JSON throws here and is turned into a 500 by the outer catch.
            JSONObject o = new JSONObject(raw);
            String inp = o.optString("input", "");
            if (inp.length() == 0)
                return plain(Response.Status.BAD_REQUEST,
                        "{\"error\":\"\\\"input\\\" must be a non-empty string\"}");

            // 嵌入后端不可用 → 503
            RagService svc0 = svc;
            // A false result from ensureUp() returns 503 without opening a connection.
            if (svc0 == null || !svc0.embedClient().ensureUp())
                return plain(Response.Status.SERVICE_UNAVAILABLE, "{\"error\":\"embedding backend unavailable\"}");

            HttpURLConnection c = null;
            try {
                URL u = new URL("http://127.0.0.1:" + RagConfig.EMBED_PORT + "/v1/embeddings");
                c = (HttpURLConnection) u.openConnection();
                // The connection must open within 4 s, but the read may wait up to 120 s; a
                // timeout exception ends in the outer catch as a 500.
                c.setConnectTimeout(4000);
                c.setReadTimeout(120000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                os.write(raw.getBytes(StandardCharsets.UTF_8));
                os.flush();
                os.close();
                int code = c.getResponseCode();
                // 成功读 inputstream；出错读 errorstream（上游错误 JSON 原样透传）
                InputStream is = (code == 200) ? c.getInputStream() : c.getErrorStream();
                // A non-200 reply with no error stream gets a synthetic JSON error body.
                String resp = (is == null) ? "{\"error\":\"no body\"}" : readAll(is);
                // 200 走 OK，非 200 用 Status.lookup 还原码
                Response.IStatus st = (code == 200) ? Response.Status.OK : Response.Status.lookup(code);
                if (st == null) st = new Response.IStatus() {   // 枚举里没有的码（如 422/502）
                    @Override public String getDescription() { return code + " Upstream Error"; }
                    @Override public int getRequestStatus() { return code; }
                };
                // The reply is always labelled application/json, whatever content type the
                // upstream sent.
                return newFixedLengthResponse(st, "application/json", resp);
            } finally {
                // 无论成功失败都释放连接
                if (c != null) {
                    try {
                        c.disconnect();
                    } catch (Throwable ignore) {
                    }
                }
            }
        } catch (Throwable e) {
            // Covers parse errors, connect or read failures and timeouts.
            return plain(Response.Status.INTERNAL_ERROR,
                    "{\"error\":\"" + RagStore.esc(String.valueOf(e)) + "\"}");
        }
    }

    /**
     * Reads until read() returns no more bytes and decodes the whole buffer as UTF-8. It does not
     * close the stream; the caller's disconnect releases the connection.
     */
    static String readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Shared by all routes, so every locally built reply is fixed-length JSON.
     */
    static Response plain(Response.Status st, String json) {
        return newFixedLengthResponse(st, "application/json", json);
    }
}
