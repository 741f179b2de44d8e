/*
 * Runs an HTTP server that routes each request by path: the home page and /health answer without a
 * key, and every other path must first pass the optional shared key check in gateOk. A
 * transcription request brings audio in either as a multipart upload or as base64 JSON, and both
 * forms end in decodeAndTranscribe. That method sniffs the file's magic bytes, decodes it to PCM
 * with SpeechPcm, runs SpeechAsr.recognize and writes the result as JSON. The apiKey field is set
 * from outside and read on request threads, and every failure is returned in the same JSON error
 * envelope built by err.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Local speech-to-text HTTP server.
 *
 * <p>POST /v1/audio/transcriptions accepts either:
 * <ul>
 *   <li>multipart/form-data: field {@code file} (or {@code audio}) = audio bytes
 *       (wav/mp3/m4a/webm/ogg). {@code language} may be a form field / query
 *       param; extra fields (e.g. {@code model}) are ignored.</li>
 *   <li>application/json: {@code {"audio_base64":"…","language":"auto|zh|en|ja|ko|yue"}}</li>
 * </ul>
 * Returns {@code {"ok":true,"text":…,"duration_ms":…,"language":…,"emotion":…,"event":…,"model":…,"proto":…}}.
 *
 * <p><b>LAN-only.</b> Never expose to the public internet.
 */
public class SpeechAsrServer extends NanoHTTPD {

    /**
     * Sent as "proto" in both health and transcription replies and shown on the home page, so
     * clients can tell which reply shape they are talking to.
     */
    public static final String PROTO_VERSION = "vc176-asr1";

    private final Context ctx;
    /** Empty = open LAN (no gate). Non-empty = require it as the shared gate.
     *  Set via {@link #setApiKey(String)}. */
    private volatile String apiKey = "";

    public SpeechAsrServer(Context ctx, int port) {
        super(port);
        this.ctx = ctx;
    }

    /** Set/clear the shared gate key. Empty disables it. */
    public void setApiKey(String k) {
        // Null becomes "", which gateOk treats as no gate, so gateOk can call length() without a
        // null check.
        apiKey = k == null ? "" : k;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri();
        // A null URI becomes "", which matches no route and falls through to the 404 below instead
        // of throwing.
        if (path == null) path = "";
        try {
            // The home page and /health are answered before the gate, so they stay reachable
            // without a key; every route below needs the key whenever one is set.
            if ("/".equals(path) || "/index.html".equals(path)) {
                return serveHome(session);
            }
            if ("/health".equals(path)) {
                return serveHealth();
            }
            if (!gateOk(session)) {
                Response r = err(Response.Status.UNAUTHORIZED, "invalid key", "auth");
                // Tells the client that bearer credentials are expected.
                r.addHeader("WWW-Authenticate", "Bearer realm=\"po-asr\"");
                return r;
            }
            if ("/admin/reload".equals(path)) {
                return serveReload(session);
            }
            if ("/v1/audio/transcriptions".equals(path)) {
                return serveTranscribe(session);
            }
            return err(Response.Status.NOT_FOUND, "not found", "not_found");
        } catch (Throwable e) {
            // Any throwable from a handler, including decode or recognition failures, becomes a
            // 500 with type "engine" and the message from SpeechTts.msg, so nothing propagates to
            // NanoHTTPD.
            return err(Response.Status.INTERNAL_ERROR, SpeechTts.msg(e), "engine");
        }
    }

    private Response serveHealth() {
        JSONObject out = new JSONObject();
        try {
            out.put("status", "ok");
            out.put("ok", true);
            out.put("proto", PROTO_VERSION);
            out.put("port", SpeechConfig.port("asr"));
            out.put("ready", SpeechAsr.ready(ctx));
            out.put("model", SpeechAsr.modelName(ctx));
            out.put("engine", SpeechAsr.loaded());
        } catch (Throwable ignore) {
            // If any put or SpeechAsr query throws, a fixed body with ok false is still sent with
            // status 200, so a health probe always gets parseable JSON.
            return nano(Response.Status.OK, "application/json",
                    "{\"status\":\"ok\",\"ok\":false,\"proto\":\"" + PROTO_VERSION + "\"}");
        }
        return nano(Response.Status.OK, "application/json", out.toString());
    }

    private Response serveReload(IHTTPSession session) {
        String ra = session.getHeaders() == null ? null : session.getHeaders().get("remote-addr");
        // Only loopback addresses, or a missing remote-addr header, count as local; any other
        // caller gets 403 even with a valid key.
        boolean local = ra == null || "127.0.0.1".equals(ra) || "::1".equals(ra);
        if (!local) return err(Response.Status.FORBIDDEN, "admin 仅本机可调", "forbidden");
        // Reload is just SpeechAsr.shutdown(); the reply reports reloaded true once that call
        // returns.
        SpeechAsr.shutdown();
        return nano(Response.Status.OK, "application/json", "{\"ok\":true,\"reloaded\":true}");
    }

    private Response serveTranscribe(IHTTPSession session) throws Exception {
        byte[] audioBytes = null;
        String language = "";
        // NanoHTTPD stores header names in lower case, so lowercase lookups are used here and in
        // gateOk.
        String ct = session.getHeaders() == null ? null : session.getHeaders().get("content-type");

        // A substring match, so "multipart/form-data; boundary=…" qualifies; a missing or any
        // other content type takes the JSON branch.
        if (ct != null && ct.indexOf("multipart/form-data") >= 0) {
            Map<String, String> files = new HashMap<String, String>();
            // parseBody fills files with field name to temp file path for each uploaded part.
            session.parseBody(files);
            // the uploaded temp file — the field named "file" or "audio" wins,
            // else the last path that exists on disk.
            String upPath = null;
            // With fields "model" and "audio" where only audio is a file on disk, the audio entry
            // hits the break; with a single file under some other name, that path is kept as the
            // fallback.
            for (Map.Entry<String, String> e : files.entrySet()) {
                String p = e.getValue();
                if (p != null && p.length() > 0 && new File(p).isFile()) {
                    if ("file".equals(e.getKey()) || "audio".equals(e.getKey())) {
                        upPath = p;
                        break;
                    }
                    upPath = p;
                }
                if ("file".equals(e.getKey()) || "audio".equals(e.getKey())) upPath = p;
            }
            // Read after parseBody, so form fields land in this map as well as query parameters;
            // "language" is preferred over "lang".
            Map<String, String> params = session.getParms();
            if (params != null) {
                String lang = params.get("language");
                if (lang == null) lang = params.get("lang");
                if (lang != null) language = lang.trim();
            }
            // Checks again that the chosen path is a regular file before decoding it.
            if (upPath == null || !new File(upPath).isFile()) {
                return err(Response.Status.BAD_REQUEST, "multipart 里没有 file 字段（或字段为空）", "invalid_request");
            }
            // the upload's temp file belongs to NanoHTTPD and is not deleted here
            return decodeAndTranscribe(new File(upPath), language);
        } else {
            JSONObject body = body(session);
            // "audio" is the fallback key when "audio_base64" is absent; if both are missing the
            // result is "" and the request gets a 400.
            String b64 = body.optString("audio_base64", body.optString("audio", ""));
            language = body.optString("language", "").trim();
            if (b64.length() == 0) {
                return err(Response.Status.BAD_REQUEST, "请求体为空：用 multipart 字段 file，或 JSON audio_base64", "invalid_request");
            }
            // Malformed base64 throws IllegalArgumentException, which serve turns into a 500.
            audioBytes = Base64.decode(b64, Base64.DEFAULT);
        }

        // JSON path: materialise to a temp file then fall through to the shared
        // decode + recognize step; the temp file is always removed afterwards.
        File tmpIn = File.createTempFile("asr_up-", ".bin", ctx.getCacheDir());
        // The multipart branch has already returned, so only decoded JSON bytes reach this point.
        try {
            FileOutputStream fos = new FileOutputStream(tmpIn);
            try {
                fos.write(audioBytes);
                fos.flush();
            } finally {
                fos.close();
            }
            return decodeAndTranscribe(tmpIn, language);
        } finally {
            // Runs whether decodeAndTranscribe returns or throws, so the temp file is removed in
            // both cases; a failed delete is ignored.
            try { tmpIn.delete(); } catch (Throwable ignore) {}
        }
    }

    /** Validate → decode the upload to 16 kHz PCM → recognize → JSON. */
    private Response decodeAndTranscribe(File in, String language) throws Exception {
        // The sniff runs first, so a non-audio upload gets 400 invalid_audio before
        // SpeechPcm.decode is ever called.
        if (!looksLikeAudio(in)) {
            return err(Response.Status.BAD_REQUEST,
                    "不是有效音频文件（支持 wav/mp3/m4a/webm/ogg）", "invalid_audio");
        }
        float[] pcm = SpeechPcm.decode(ctx, in);
        // 16000 / 10 = 1600 samples, which is 100 ms at 16 kHz; a null result or anything shorter
        // gets a 400.
        if (pcm == null || pcm.length < 16000 / 10) {
            return err(Response.Status.BAD_REQUEST,
                    "音频太短或无法解码（支持 wav/mp3/m4a/webm/ogg）", "invalid_audio");
        }
        // The rate passed in is 16000, the same rate the 1600-sample floor above assumes.
        SpeechAsr.Result r = SpeechAsr.recognize(ctx, pcm, 16000, language);
        JSONObject out = new JSONObject();
        out.put("ok", true);
        out.put("text", r.text);
        out.put("duration_ms", r.durationMs);
        out.put("language", r.lang);
        out.put("emotion", r.emotion);
        out.put("event", r.event);
        // The model name comes from SpeechAsr.modelName, not from the Result.
        out.put("model", SpeechAsr.modelName(ctx));
        out.put("proto", PROTO_VERSION);
        return nano(Response.Status.OK, "application/json", out.toString());
    }

    private Response serveHome(IHTTPSession session) {
        // Links use the Host header the client sent, so the curl example points at the address the
        // page was loaded from.
        String host = session.getHeaders() == null ? "localhost" : String.valueOf(session.getHeaders().get("host"));
        String base = "http://" + host;
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<title>PocketOrca ASR</title></head>"
                + "<body style=\"font-family:sans-serif;max-width:680px;margin:24px auto;padding:0 12px;color:#222\">"
                + "<h2>PocketOrca ASR</h2>"
                + "<p>Speech-to-text endpoint (sherpa-onnx SenseVoice). proto: " + PROTO_VERSION + "</p>"
                + "<ul>"
                + "<li><code>curl -F file=@a.m4a " + base + "/v1/audio/transcriptions "
                + "-H \"Authorization: Bearer &lt;key&gt;\"</code></li>"
                + "<li>支持 wav / mp3 / m4a / webm / ogg；可选 language=auto|zh|en|ja|ko|yue</li>"
                + "<li><code>GET " + base + "/health</code> — health probe</li>"
                + "</ul>"
                + "<p>LAN-only service. Never expose to the public internet.</p></body></html>";
        return nano(Response.Status.OK, "text/html; charset=utf-8", page);
    }

    /** Optional shared-gate auth.
     *  Accepts {@code Authorization: Bearer}, {@code X-API-Key}, or {@code ?key=}. */
    boolean gateOk(IHTTPSession s) {
        String key = apiKey;            // single volatile read
        if (key.length() == 0) return true;   // empty = open LAN
        Map<String, String> h = s.getHeaders();
        String auth = h == null ? null : h.get("authorization");
        // "Bearer " is 7 characters: "Bearer abc " gives "abc " after substring(7) and "abc" after
        // trim. The scheme match is case-sensitive.
        if (auth != null && auth.startsWith("Bearer ")
                && key.equals(auth.substring(7).trim())) return true;
        String xk = h == null ? null : h.get("x-api-key");
        if (xk != null && key.equals(xk.trim())) return true;
        // The checks run in the order bearer, X-API-Key, query, and the first match wins; the
        // query value is compared as sent, without trimming.
        Map<String, String> parms = s.getParms();
        String pk = parms == null ? null : parms.get("key");
        return pk != null && key.equals(pk);
    }

    /** Cheap magic sniff of the first bytes: WAV, MP3 (ID3 or frame sync), M4A/MP4,
     *  OGG, raw WebM and FLAC pass. Files under 12 bytes can't carry a header. */
    static boolean looksLikeAudio(File f) {
        // A null, missing or under-12-byte file is rejected without being opened.
        if (f == null || !f.isFile() || f.length() < 12) return false;
        InputStream in = null;
        try {
            byte[] h = new byte[16];
            in = new FileInputStream(f);
            int n = 0;
            // One read may return fewer bytes than asked, so this loops until 16 bytes are in or
            // the stream ends.
            while (n < h.length) {
                int r = in.read(h, n, h.length - n);
                if (r <= 0) break;
                n += r;
            }
            // The frame-sync test masks the top three bits of byte 1: 0xFF 0xFB passes because
            // 0xFB & 0xE0 = 0xE0.
            if (n < 12) return false;
            // RIFF (WAV)
            if (h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F') return true;
            // ID3v2 tag (MP3 with id3)
            if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') return true;
            // MP3 frame sync 0xFF Ex
            if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) return true;
            // M4A / MP4: "ftyp" at offset 4 (bytes 4..7)
            if (h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') return true;
            // OGG (Opus/Vorbis): "OggS"
            if (h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') return true;
            // Raw WebM (EBML magic 1A 45 DF A3)
            if (h[0] == 0x1A && h[1] == 0x45 && h[2] == (byte) 0xDF && h[3] == (byte) 0xA3) return true;
            // FLAC: "fLaC"
            if (h[0] == 'f' && h[1] == 'L' && h[2] == 'a' && h[3] == 'C') return true;
            return false;
        } catch (Throwable t) {
            // Any read error counts as "not audio", so the caller answers 400 rather than 500.
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ign) {}
        }
    }

    JSONObject body(IHTTPSession session) {
        try {
            Map<String, String> headers = session.getHeaders();
            String ct = headers == null ? null : headers.get("content-type");
            // Adding charset=UTF-8 makes NanoHTTPD decode the body as UTF-8 instead of its
            // default; this changes the session's own header map.
            if (ct != null && ct.toLowerCase().indexOf("charset") < 0) {
                headers.put("content-type", ct + "; charset=UTF-8");
            }
            Map<String, String> files = new HashMap<String, String>();
            session.parseBody(files);
            // For a non-multipart body, parseBody puts the raw text under "postData".
            String raw = files.get("postData");
            // An empty body, or any parse error below, yields an empty object, so serveTranscribe
            // sees no audio and answers 400.
            if (raw == null || raw.trim().length() == 0) return new JSONObject();
            return new JSONObject(raw);
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    private Response err(Response.Status st, String msg, String type) {
        // The message and type are escaped with SpeechTts.esc before they are spliced into the
        // JSON text.
        return nano(st, "application/json",
                "{\"error\":{\"message\":\"" + SpeechTts.esc(msg) + "\",\"type\":\"" + SpeechTts.esc(type) + "\"}}");
    }

    private Response nano(Response.Status st, String mime, String body) {
        // A fixed-length response, so Content-Length comes from the body string.
        return NanoHTTPD.newFixedLengthResponse(st, mime, body);
    }
}
