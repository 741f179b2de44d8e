/*
 * Runs a NanoHTTPD server that turns text into WAV speech through an OpenAI-style HTTP API,
 * leaving synthesis and engine state to SpeechTts. serve() routes by path: the landing page and
 * health probe answer without a key, and every other path first passes gateOk before it reaches
 * models, reload, speech or a JSON error. The speech handler reads input from a JSON POST body or
 * a GET query, checks the voice and text, calls SpeechTts.synthesize, and returns either the WAV
 * stream or JSON metadata about the file. The API key is the only mutable state, and each gate
 * check reads it once.
 */
package com.selrorio.npullm.speech;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * vc166-tts1: OpenAI-compatible /v1/audio/speech endpoint; 只做 TTS.
 */
public class SpeechServer extends NanoHTTPD {

  /**
   * Echoed as "proto" in the health, models and speech-metadata replies, and shown on the landing
   * page.
   */
  public static final String PROTO_VERSION = "vc166-tts1";

  /**
   * Passed to SpeechTts and SpeechConfig for active-model lookup; synthesis also uses it for the
   * cache directory.
   */
  private final Context ctx;

  public SpeechServer(Context ctx, int port) {
    super(port);
    this.ctx = ctx;
  }

  /**
   * Input longer than this keeps only its first 1000 chars; SpeechTts applies the same cap again
   * after trimming.
   */
  private static final int MAX_TEXT = 1000;

  /**
   * Marked volatile so a key set from another thread applies to the next request without a
   * restart.
   */
  private volatile String apiKey = "";
  /** 设置/更新 Key（空串=不校验）。运行中改了即时生效。 */
  public void setApiKey(String k) {
    // Null is stored as empty, which opens the gate for every request.
    this.apiKey = (k == null) ? "" : k;
  }

  @Override
  public Response serve(IHTTPSession session) {
    String uri = session.getUri();
    // Mapping a null URI to empty lets it reach the gate and then the not-found reply.
    if (uri == null) uri = "";
    try {
    // The landing page and /health are matched before the gate, so they work without a key.
    if ("/".equals(uri) || "/index.html".equals(uri)) return serveHome(session);
    if ("/health".equals(uri)) return serveHealth();
    // Every remaining path, unknown ones included, needs the key when one is set; a failed check
    // gets 401 with a Bearer challenge.
    if (!gateOk(session)) {
      Response rb = nano(Status.UNAUTHORIZED, "application/json",
          "{\"error\":{\"message\":\"invalid key\",\"type\":\"auth\"}}");
      rb.addHeader("WWW-Authenticate", "Bearer realm=\"po-tts\"");
      return rb;
    }
    if ("/v1/models".equals(uri)) return serveModels();
    if ("/admin/reload".equals(uri)) return serveReload(session);
    if ("/v1/audio/speech".equals(uri)) return serveSpeech(session);
    // The transcription path gets 501 here because this port serves only speech output.
    if ("/v1/audio/transcriptions".equals(uri))
      return err(Status.NOT_IMPLEMENTED,
          "ASR 在 vc167 的 :8085 提供（本端口只做 TTS）", "not_implemented");
    return err(Status.NOT_FOUND, "not found", "not_found");
    } catch (Throwable t) {
      // Any throwable from a handler, such as a synthesis failure or a file-open error, becomes a
      // 500 JSON error carrying its message or its exception class name.
      return err(Status.INTERNAL_ERROR, SpeechTts.msg(t), "engine");
    }
  }

  /* GET /health */
  private Response serveHealth() {
    // Always answers 200; if building the JSON throws, a fixed body with ok:false goes out
    // instead.
    JSONObject r = new JSONObject();
    try {
      r.put("status", "ok");
      r.put("ok", true);
      r.put("proto", PROTO_VERSION);
      r.put("port", SpeechConfig.port("tts"));
      r.put("ready", SpeechTts.ready(ctx));
      r.put("model", SpeechTts.modelName(ctx));
      r.put("engine", SpeechTts.loaded());
      // Uses the live speaker count while an engine is loaded and the count stored in config
      // otherwise; zero or less is reported as 1.
      int sp = SpeechTts.loaded() ? SpeechTts.speakers() : SpeechConfig.ttsSpeakers();
      r.put("speakers", sp > 0 ? sp : 1);
      r.put("sid", SpeechConfig.ttsSid());
      r.put("sample_rate", SpeechTts.sampleRate());
    } catch (Throwable t) {
      return nano(Status.OK, "application/json",
          "{\"status\":\"ok\",\"ok\":false,\"proto\":\"" + PROTO_VERSION + "\"}");
    }
    return nano(Status.OK, "application/json", r.toString());
  }

  /**
   * /v1/models  → active 模型名 + 可选 TTS 模型列表.
   * 返回: { active, proto, models }
   */
  private Response serveModels() {
    try {
      JSONObject r = new JSONObject();
      r.put("active", SpeechConfig.activeName(ctx, "tts"));
      r.put("proto", PROTO_VERSION);
      r.put("models", ModelPackInstaller.listModels(ctx, "tts"));
      return nano(Status.OK, "application/json", r.toString());
    } catch (Throwable t) {
      return err(Status.INTERNAL_ERROR, SpeechTts.msg(t), "internal");
    }
  }

  /* /admin/reload — drop the native engine so the next /v1/audio/speech
     reloads the active model pack. Loopback-only. */
  private Response serveReload(IHTTPSession session) {
    String remote = session.getHeaders() == null ? null
        : session.getHeaders().get("remote-addr");
    // IPv4 and IPv6 localhost count as loopback, and so does a request with no remote-addr header.
    boolean loopback = remote == null || "127.0.0.1".equals(remote)
        || "::1".equals(remote);
    if (!loopback)
      return err(Status.FORBIDDEN, "admin 仅本机可调", "forbidden");
    // Only frees the engine; the next synthesize call builds it again from whatever model dir is
    // active then.
    SpeechTts.shutdown();
    return nano(Status.OK, "application/json",
        "{\"ok\":true,\"reloaded\":true,\"active\":\""
        + esc(SpeechConfig.activeName(ctx, "tts")) + "\"}");
  }

  /* POST /v1/audio/speech ( + GET alias for in-browser smoke test )
     supports OpenAI body {input,voice,speed,...} OR GET ?text=... */
  private Response serveSpeech(IHTTPSession session) throws Exception {
    String accept = session.getHeaders() == null ? null
        : session.getHeaders().get("accept");
    // Any Accept header containing application/json switches the reply from audio to metadata.
    boolean wantsJson = accept != null && accept.indexOf("application/json") >= 0;
    String text = "";
    float speed = 1.0f;
    boolean meta = false;
    int sid = -1; // -1 = use last-used sid from config
    boolean badVoice = false;
    Method m = session.getMethod();
    if (Method.POST.equals(m)) {
      JSONObject body = body(session);
      // "input" wins over "text"; speed defaults to 1.0, and SpeechTts resets out-of-range values
      // to 1.0.
      text = body.optString("input", body.optString("text", ""));
      speed = (float) body.optDouble("speed", 1.0);
      meta = wantsJson || body.optBoolean("meta", false);
      String v = body.optString("voice", "");
      // An empty "voice" falls back to "sid", so "voice" takes precedence.
      if (v.length() == 0) v = body.optString("sid", "");
      int[] pv = parseVoice(v);
      sid = pv[0];
      // The -2 from parseVoice marks a bad voice; it only leads to the 400 reply below.
      if (sid == -2) { badVoice = true; sid = -1; }
    } else {
      Map<String, String> p = session.getParms();
      String v = p.get("text");
      if (v == null) v = p.get("input");
      text = v == null ? "" : v;
      String sp = p.get("speed");
      // An unparsable speed keeps 1.0 without any error.
      if (sp != null) try { speed = Float.parseFloat(sp.trim()); } catch (Throwable ignore) {}
      // Metadata mode is turned on by the Accept header or by meta=1 or meta=true; any other value
      // leaves it off.
      meta = wantsJson
          || "1".equals(p.get("meta")) || "true".equals(p.get("meta"));
      // GET also accepts voice=/sid= so the in-browser test can pick.
      String vq = p.get("voice");
      if (vq == null) vq = p.get("sid");
      int[] pv = parseVoice(vq);
      sid = pv[0];
      if (sid == -2) { badVoice = true; sid = -1; }
    }
    if (badVoice) {
      return err(Status.BAD_REQUEST,
          "voice 只接受 \"default\" 或 0..N-1 的数字", "invalid_voice");
    }
    if (text.trim().length() == 0) {
      return err(Status.BAD_REQUEST, "input/text 必填", "invalid_request");
    }
    // For example, a 1500-char input is sent to synthesis as its first 1000 chars.
    if (text.length() > MAX_TEXT) text = text.substring(0, MAX_TEXT);

    // Each call returns the path of a new file under cacheDir/speech_out.
    String path = SpeechTts.synthesize(ctx, text, sid, speed);
    File f = new File(path);
    // Metadata mode reports the file path and size but does not send the audio.
    if (meta) {
      JSONObject r = new JSONObject();
      r.put("ok", true);
      r.put("file", path);
      r.put("input", text);
      r.put("bytes", f.length());
      r.put("sample_rate", SpeechTts.sampleRate());
      r.put("speakers", SpeechTts.speakers());
      // synthesize stores the sid it actually used, so this shows the resolved voice, e.g. 0 after
      // an out-of-range request.
      r.put("sid", SpeechConfig.ttsSid());
      r.put("model", SpeechTts.modelName(ctx));
      r.put("proto", PROTO_VERSION);
      return nano(Status.OK, "application/json", r.toString());
    }
    FileInputStream fis = new FileInputStream(f);
    // The file length becomes the fixed Content-Length of the audio reply.
    Response rsp = newFixedLengthResponse(Status.OK, "audio/wav", fis, f.length());
    rsp.addHeader("Content-Disposition", "inline; filename=\"tts.wav\"");
    return rsp;
  }

  /** "default" | "" | null | "0" | "3" → [sid]; invalid → [-2] */
  public static int[] parseVoice(String v) {
    // Returns a one-element array where -1 means the default voice and -2 means invalid. For
    // example, " 3 " gives [3], "Default" gives [-1], "-1" gives [-2] and "abc" gives [-2].
    // Numbers above the speaker count pass here; SpeechTts resets them to 0.
    if (v == null) return new int[] { -1 };
    String s = v.trim();
    if (s.length() == 0 || "default".equalsIgnoreCase(s)) return new int[] { -1 };
    try {
      int n = Integer.parseInt(s);
      if (n < 0) return new int[] { -2 };
      return new int[] { n };
    } catch (Throwable t) {
      return new int[] { -2 };
    }
  }

  /* GET / — minimal landing page */
  private Response serveHome(IHTTPSession session) {
    // The Host header is inserted into the example URLs so they point back at this server.
    String host = "http://" + (session.getHeaders() == null
        ? "localhost" : String.valueOf(session.getHeaders().get("host")));
    String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<title>PocketOrca TTS</title></head><body "
        + "style=\"font-family:sans-serif;max-width:680px;margin:24px auto;padding:0 12px;color:#222\">"
        + "<h2>PocketOrca TTS</h2>"
        + "<p>OpenAI-compatible speech endpoint (sherpa-onnx VITS). proto: " + PROTO_VERSION + "</p>"
        + "<ul>"
        + "<li><code>POST " + host + "/v1/audio/speech</code> — {\"input\":\"你好\",\"voice\":\"default\",\"speed\":1.0} → audio/wav</li>"
        + "<li><code>GET " + host + "/v1/audio/speech?text=你好&amp;voice=0</code> — 浏览器可直接试听</li>"
        + "<li><code>GET " + host + "/health</code> — health probe</li>"
        + "</ul>"
        + "<p>鉴权：<code>Authorization: Bearer &lt;key&gt;</code> （Key 在 App 语音页查看/复制）。</p>"
        + "<p>LAN-only service. Never expose to the public internet.</p></body></html>";
    return nano(Status.OK, "text/html; charset=utf-8", html);
  }

  /** Single-key gate. {@code apiKey} empty ⇒ open. */
  boolean gateOk(IHTTPSession session) {
    // Tries three places in order: a trimmed Bearer token, a trimmed x-api-key header, then a key
    // query parameter compared as is. Header names are looked up in lowercase, the form NanoHTTPD
    // stores them in.
    String k = apiKey;
    if (k.length() == 0) return true;
    Map<String, String> hdrs = session.getHeaders();
    String auth = hdrs == null ? null : hdrs.get("authorization");
    // substring(7) drops the "Bearer " prefix before the key is compared.
    if (auth != null && auth.startsWith("Bearer ") && k.equals(auth.substring(7).trim()))
      return true;
    String xk = hdrs == null ? null : hdrs.get("x-api-key");
    if (xk != null && k.equals(xk.trim())) return true;
    Map<String, String> p = session.getParms();
    String pk = p == null ? null : p.get("key");
    return pk != null && k.equals(pk);
  }

  /** Force UTF-8 on the content-type, then parse the JSON body (never throws). */
  JSONObject body(IHTTPSession session) {
    try {
      Map<String, String> hdrs = session.getHeaders();
      String ct = hdrs == null ? null : hdrs.get("content-type");
      // Adding a charset before parseBody makes NanoHTTPD decode the body as UTF-8 instead of its
      // default, so non-ASCII input arrives intact.
      if (ct != null && ct.toLowerCase().indexOf("charset") < 0 && hdrs != null) {
        hdrs.put("content-type", ct + "; charset=UTF-8");
      }
      Map<String, String> files = new HashMap<String, String>();
      session.parseBody(files);
      // For a plain POST, NanoHTTPD puts the raw body under the key "postData".
      String raw = files.get("postData");
      // A missing or blank body yields an empty object, so serveSpeech finds no input and answers
      // 400.
      if (raw == null || raw.trim().length() == 0) return new JSONObject();
      return new JSONObject(raw);
    } catch (Throwable t) {
      // Malformed JSON also becomes an empty object, so a bad body never reaches the 500 path.
      return new JSONObject();
    }
  }

  private Response err(Status st, String msg, String type) {
    // Builds the OpenAI-style error envelope {error:{message,type}} by hand.
    return nano(st, "application/json",
        "{\"error\":{\"message\":\"" + esc(msg) + "\","
        + "\"type\":\"" + esc(type) + "\"}}");
  }

  static String esc(String s) {
    if (s == null) return "";
    // Backslashes are escaped first so the ones added for quotes are not doubled; CR and LF become
    // spaces so the value fits on one line of a JSON string.
    return s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", " ").replace("\r", " ");
  }

  private Response nano(Status s, String mime, String body) {
    return newFixedLengthResponse(s, mime, body);
  }
}
