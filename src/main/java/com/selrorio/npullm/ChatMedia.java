/*
 * Stages chat attachments as files in an app-specific chatmedia directory and hands out string
 * pointers made of REF_PREFIX plus the file name, which fileFor resolves back to files. A single
 * microphone recorder, held in static fields and guarded by recorderLock, streams 16 kHz mono
 * 16-bit PCM into memory on a background thread. startRecording must come before stopRecording,
 * which either discards the audio or saves it as a WAV file in the same directory and returns its
 * pointer. Before a chat request is sent, materializeRefs rewrites user messages whose text holds
 * pointers into multimodal parts carrying the file bytes as base64.
 */
package com.selrorio.npullm;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// 聊天多媒体模块：
//   - 聊天附件暂存：选来的图片/视频/录音文件 → chatmedia/ → 地址指针；
//   - 麦克风录音：AudioRecord → WAV 文件（或取消丢弃）；
//   - 引用物化：发送时把指针换成可给模型看的内联内容。
final class ChatMedia {

    private ChatMedia() {}

    // =====================================================================
    //  聊天多媒体暂存与录音；WAV 编码为纯 Java 实现。
    // =====================================================================

    private static final int REC_RATE = 16000;
    /**
     * Held by startRecording, stopRecording and isRecording so starting and tearing down cannot
     * interleave; the capture thread never takes it.
     */
    private static final Object recorderLock = new Object();
    /**
     * Volatile because the capture thread polls it without the lock; clearing it is what ends that
     * thread's read loop.
     */
    private static volatile boolean recRunning = false;
    private static AudioRecord recAudio = null;
    private static Thread recThread = null;
    /**
     * The capture thread copies this field to a local before each write, and stopRecording takes
     * it and nulls it after the join.
     */
    private static ByteArrayOutputStream recPcm = null;

    static volatile boolean recordPendingPermission = false;

    // ─── chatmedia 暂存区：文件以地址指针引用 ───
    static final String REF_PREFIX = "media_ref://chatmedia/";
    /**
     * Creates the directory on any call where it is absent, so callers never need to prepare it.
     */
    static File mediaDir(Context ctx) {
        File d = new File(ctx.getExternalFilesDir(null), "chatmedia");
        if (!d.exists()) d.mkdirs();
        return d;
    }
    /**
     * Deletes each entry directly inside the directory; when listFiles cannot list it and yields
     * null, nothing happens.
     */
    static void wipeAll(Context ctx) {
        File dir = mediaDir(ctx);
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
    }
    /** 文件流写入暂存区，返回地址指针；失败返回 null */
    static String store(Context ctx, InputStream in, String origName, String suggestExt) {
        File out = null; FileOutputStream fos = null;
        try {
            // The name is the first 8 characters of a random UUID, a dash, local time as HHmmss
            // and suggestExt appended as given, e.g. a time of 14:25:30 with ".jpg" ends in
            // -142530.jpg; the extension needs its dot for mimeOf to match it.
            String nm = UUID.randomUUID().toString().substring(0, 8)
                    + "-" + new SimpleDateFormat("HHmmss", Locale.US).format(new Date()) + suggestExt;
            out = new File(mediaDir(ctx), nm);
            fos = new FileOutputStream(out);
            byte[] buf = new byte[16384]; int n;
            while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
            fos.close();
            // The input stream is closed on success as well as on failure, so this method takes
            // ownership of it.
            try { in.close(); } catch (Exception ignored) {}
            return REF_PREFIX + nm;
        } catch (Exception e) {
            try { if (fos != null) fos.close(); in.close(); } catch (Exception ignored) {}
            if (out != null) out.delete();   // 不留半截文件
            return null;
        }
    }
    /**
     * Returns a file only for a pointer with the exact prefix, no slash or ".." in its name, and a
     * readable file behind it; every other case gives null, which callers treat as an unknown
     * reference.
     */
    static File fileFor(Context ctx, String ref) {
        if (ref == null || !ref.startsWith(REF_PREFIX)) return null;
        String nm = ref.substring(REF_PREFIX.length());
        if (nm.contains("/") || nm.contains("..")) return null;         // 目录逃逸防护
        File f = new File(mediaDir(ctx), nm);
        return f.canRead() ? f : null;
    }
    /**
     * An unresolvable pointer or any failure gives the empty object; durMs is added only for audio
     * or video whose duration could be probed.
     */
    static String describe(Context ctx, String ref) {
        try {
            File f = fileFor(ctx, ref);
            if (f == null) return "{}";
            JSONObject o = new JSONObject();
            o.put("ref", ref); o.put("name", f.getName()); o.put("size", f.length());
            String m = mimeOf(f.getName()); o.put("mime", m); o.put("kind", kindOf(m));
            if (m.startsWith("audio/") || m.startsWith("video/")) {
                long d = probeDurationMs(ctx, f);
                if (d > 0) o.put("durMs", d);
            }
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
    /**
     * Pointers that do not resolve are ignored, so deleting twice is harmless.
     */
    static void deleteRef(Context ctx, String ref) {
        File f = fileFor(ctx, ref);
        if (f != null) f.delete();
    }

    // ─── 麦克风录音（单例录音器：AudioRecord） ───
    /** 成功返回 {"ok":true}；否则返回 {"error":...} */
    static String startRecording() {
        synchronized (recorderLock) {
            try {
                if (recRunning) return "{\"error\":\"already recording\"}";
                // A non-positive minimum means the device rejects this rate and format; the
                // recorder gets twice the minimum to give the reader thread slack.
                int bufSize = AudioRecord.getMinBufferSize(REC_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bufSize <= 0) return "{\"error\":\"audio init failed\"}";
                final AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        REC_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize * 2);
                // A constructed AudioRecord can still be unusable, so its state is checked and its
                // native resources released before reporting failure.
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    rec.release();
                    return "{\"error\":\"audio init failed\"}";
                }
                recPcm = new ByteArrayOutputStream(1024 * 1024);
                // Set before the thread starts, otherwise its loop would see false and exit at
                // once.
                recRunning = true;
                rec.startRecording();
                recAudio = rec;
                recThread = new Thread(() -> {
                    byte[] buf = new byte[4096]; int n;
                    while (recRunning) {
                        n = rec.read(buf, 0, buf.length);
                        if (n > 0) {
                            ByteArrayOutputStream pcm = recPcm;
                            if (pcm != null) pcm.write(buf, 0, n);
                        } else if (n < 0) {
                            break;
                        }
                    }
                }, "chat-rec");
                recThread.start();
                return "{\"ok\":true}";
            } catch (Throwable t) {
                recRunning = false; recAudio = null; recPcm = null;
                // Double quotes in the message become single quotes so the hand-built JSON string
                // stays closed.
                return "{\"error\":\"" + String.valueOf(t.getMessage()).replace("\"","'") + "\"}";
            }
        }
    }
    /** 停录：finish=true 落盘 WAV → 暂存区（返 ref）；finish=false 丢弃录音 */
    static String stopRecording(Context ctx, boolean finish) {
        synchronized (recorderLock) {
            try {
                if (!recRunning || recAudio == null) return "{\"error\":\"not recording\"}";
                // Clearing the flag first lets the capture loop exit once its pending read returns
                // after stop.
                recRunning = false;
                AudioRecord rec = recAudio; recAudio = null;
                try { rec.stop(); } catch (Throwable ignored) {}
                rec.release();
                // Waits up to 1.5 seconds for the capture thread so the buffer is normally taken
                // after its last write.
                try { if (recThread != null) recThread.join(1500); } catch (Throwable ignored) {}
                recThread = null;
                ByteArrayOutputStream pcm = recPcm; recPcm = null;
                byte[] data = pcm == null ? new byte[0] : pcm.toByteArray();
                // Cancelling, or capturing no bytes, still reports success with a null ref and
                // writes nothing.
                if (!finish || data.length == 0) return "{\"ok\":true,\"ref\":null}";
                String nm = UUID.randomUUID().toString().substring(0, 8) + "-voice.wav";
                File out = new File(mediaDir(ctx), nm);
                writeWav(new FileOutputStream(out), data, REC_RATE, 1, 16);
                return "{\"ok\":true,\"ref\":\"" + REF_PREFIX + nm + "\"}";
            } catch (Throwable t) {
                recRunning = false; recAudio = null; recPcm = null;
                return "{\"error\":\"" + String.valueOf(t.getMessage()).replace("\"","'") + "\"}";
            }
        }
    }
    static boolean isRecording() {
        synchronized (recorderLock) { return recRunning; }
    }
    // ─── 工具：WAV 封装 / mime 推断 / 引用物化 ───
    static void writeWav(OutputStream out, byte[] pcm, int rate, int ch, int bits) throws Exception {
        // For 16000 Hz mono 16-bit this gives 32000 bytes per second and 2 bytes per sample frame.
        int byteRate = rate * ch * bits / 8;
        int blockAlign = ch * bits / 8;
        int dataLen = pcm.length;
        ByteArrayOutputStream h = new ByteArrayOutputStream(44);
        // The RIFF size counts everything after its own field, 36 header bytes plus the data: with
        // 64000 PCM bytes it is 64036, written little-endian as 24 FA 00 00.
        wAscii(h, "RIFF"); wLe32(h, 36 + dataLen); wAscii(h, "WAVE");
        // A fmt chunk of length 16 with format tag 1, meaning uncompressed PCM.
        wAscii(h, "fmt "); wLe32(h, 16); wLe16(h, 1); wLe16(h, ch);
        wLe32(h, rate); wLe32(h, byteRate); wLe16(h, blockAlign); wLe16(h, bits);
        wAscii(h, "data"); wLe32(h, dataLen);
        // The stream is closed even if writing fails, so callers pass a fresh stream they do not
        // reuse.
        try { h.writeTo(out); out.write(pcm); } finally { out.close(); }
    }
    private static void wAscii(ByteArrayOutputStream o, String s) { byte[] b = s.getBytes(); for (byte x : b) o.write(x); }
    private static void wLe32(ByteArrayOutputStream o, int v) { o.write(v & 0xff); o.write((v >> 8) & 0xff); o.write((v >> 16) & 0xff); o.write((v >> 24) & 0xff); }
    private static void wLe16(ByteArrayOutputStream o, int v) { o.write(v & 0xff); o.write((v >> 8) & 0xff); }
    /**
     * Decides by extension only; .mp4 counts as audio, and any unrecognized or missing extension
     * falls back to image/jpeg.
     */
    private static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".wav")) return "audio/wav"; if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4"; if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".ogg")) return "audio/ogg"; if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".webm")) return "video/webm"; if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".png")) return "image/png"; if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }
    /**
     * Any mime not starting with image/ or video/ is classed as audio.
     */
    private static String kindOf(String mime) {
        if (mime.startsWith("image/")) return "image";
        if (mime.startsWith("video/")) return "video";
        return "audio";
    }
    /**
     * An unresolvable pointer is reported as image.
     */
    static String kindFor(Context ctx, String ref) {
        File f = fileFor(ctx, ref); if (f == null) return "image"; return kindOf(mimeOf(f.getName()));
    }
    /**
     * Gives the duration in milliseconds, or -1 when the key is absent or the file cannot be read;
     * the retriever is released in every case.
     */
    private static long probeDurationMs(Context ctx, File f) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(f.getAbsolutePath());
            String d = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d == null ? -1 : Long.parseLong(d);
        } catch (Throwable e) { return -1; }
        finally { try { mmr.release(); } catch (Throwable ignored) {} }
    }
    // ─── 自检工具：生成合成 WAV ───
    static void writeTestWav(File out, int rate, int seconds) throws Exception {
        // Two bytes per sample, so 16000 Hz for 2 seconds makes 64000 bytes; each byte is 7 times
        // its index modulo 256, e.g. index 40 gives 24.
        int n = rate * 2 * seconds; byte[] pcm = new byte[n];
        for (int i = 0; i < n; i++) { pcm[i] = (byte) ((i * 7) & 0xff); }
        writeWav(new FileOutputStream(out), pcm, rate, 1, 16);
    }
    // 引用物化：把 user 消息 content 里的地址指针换成内联内容（messages 数组，走多模态）
    //   图片 → image_url data: ; 录音 → input_audio(base64)；视频 → input_video
    //   skipVideo=true 时视频指针被丢弃。返回物化后的请求 JSON，没有含指针的 user 消息时返 null。
    static String materializeRefs(Context ctx, String reqJson, boolean skipVideo) {
        try {
            JSONObject req = new JSONObject(reqJson);
            // A request without messages has nothing to rewrite and yields null.
            if (!req.has("messages")) return null;
            JSONArray msgs = req.getJSONArray("messages");
            JSONArray out = new JSONArray();
            boolean hasMedia = false;
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                // Non-user messages, and user messages whose content is already structured rather
                // than a string, are copied unchanged.
                if (!"user".equals(m.optString("role")) || !m.has("content") ||
                        !(m.get("content") instanceof String)) { out.put(m); continue; }
                String content = m.getString("content");
                if (!content.contains(REF_PREFIX)) { out.put(m); continue; }
                JSONArray parts = new JSONArray();
                StringBuilder text = new StringBuilder();
                // Each trimmed line is checked alone; a pointer counts only when it starts the
                // line, otherwise the line stays text. The -1 limit keeps trailing empty lines,
                // which are then skipped as blank.
                for (String ln : content.split("\n", -1)) {
                    String t = ln.trim();
                    if (t.startsWith(REF_PREFIX)) {
                        // Unresolvable pointers are dropped without error.
                        File f = fileFor(ctx, t); if (f == null) continue;
                        String mime = mimeOf(f.getName()); String kind = kindOf(mime);
                        if (skipVideo && kind.equals("video")) continue;
                        String b64 = base64Of(f);
                        if (kind.equals("image")) {
                            JSONObject p = new JSONObject(); p.put("type", "image_url");
                            // A .png file becomes data:image/png;base64, followed by its encoded
                            // bytes.
                            JSONObject iu = new JSONObject(); iu.put("url", "data:" + mime + ";base64," + b64);
                            p.put("image_url", iu); parts.put(p);
                        } else if (kind.equals("audio")) {
                            JSONObject p = new JSONObject(); p.put("type", "input_audio");
                            JSONObject ia = new JSONObject(); ia.put("data", b64);
                            // The format is the lowercase extension, so a recorded voice file
                            // gives wav.
                            ia.put("format", extOf(f.getName()));
                            p.put("input_audio", ia); parts.put(p);
                        } else {
                            JSONObject p = new JSONObject(); p.put("type", "input_video");
                            JSONObject iv = new JSONObject(); iv.put("data", b64);
                            iv.put("format", extOf(f.getName()));
                            p.put("input_video", iv); parts.put(p);
                        }
                    } else if (t.length() > 0) {
                        if (text.length() > 0) text.append('\n');
                        text.append(t);
                    }
                }
                // Set even when no pointer resolved, so the request is still rebuilt and returned.
                hasMedia = true;
                // If nothing resolved, the original message, pointer text included, is kept as is.
                if (parts.length() == 0) { out.put(m); continue; }
                // Remaining text lines, joined with newlines, form one text part after all media
                // parts; e.g. "hi", a png pointer and " there " give an image part, then text "hi"
                // and "there" on two lines.
                if (text.length() > 0) {
                    JSONObject p = new JSONObject(); p.put("type", "text"); p.put("text", text.toString()); parts.put(p);
                }
                // The rebuilt message carries only role and the parts array; other fields of the
                // original are not copied.
                JSONObject nm = new JSONObject(); nm.put("role", "user"); nm.put("content", parts); out.put(nm);
            }
            if (!hasMedia) return null;
            req.put("messages", out);
            return req.toString();
        } catch (Throwable t) {
            // Malformed JSON or a failed file read makes the whole rewrite give up with null.
            return null;
        }
    }
    private static String extOf(String name) {
        // Uses the last dot, so a.tar.WAV gives wav; a name without a dot gives an empty string.
        int i = name.lastIndexOf('.');
        return i < 0 ? "" : name.substring(i + 1).toLowerCase(Locale.US);
    }
    /**
     * Loads the whole file into memory before encoding, so the result is about four thirds of the
     * file size.
     */
    static String base64Of(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) f.length());
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
    /**
     * A plain substring test on the raw JSON, true for a pointer anywhere in it, cheaper than
     * materializeRefs.
     */
    static boolean hasRefs(String reqJson) { return reqJson != null && reqJson.contains(REF_PREFIX); }

}
