/*
 * Keeps one process-wide sherpa-onnx OfflineTts engine and uses it to turn text into a 16-bit mono
 * WAV file. synthesize checks the text and speed, confirms the active model dir is complete, loads
 * or swaps the engine through ensureLoaded, fits the speaker index to the engine's speaker count,
 * then generates samples and writes them with writeWav. The engine, its path and lastUsedMs change
 * only while LOCK is held, so synthesis, shutdown and the idle release in tick never overlap.
 * speakers and sampleRate are volatile so status readers outside the lock see the last loaded
 * values.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Thin wrapper around sherpa-onnx {@link OfflineTts}.
 * engine.generate(text, sid, speed) → GeneratedAudio → WAV file.
 */
public final class SpeechTts {

  private static final Object LOCK = new Object();
  /**
   * Being volatile lets loaded() check it without taking the lock.
   */
  private static volatile OfflineTts tts; // written under LOCK
  /**
   * ensureLoaded compares against this path to choose between reuse and reload; a release resets
   * it to empty.
   */
  private static String loadedPath = "";  // model dir of the loaded engine
  /**
   * speakers and sampleRate keep their last values after a release, so health still reports them.
   */
  private static volatile int speakers;
  private static volatile int sampleRate;

  private SpeechTts() {}

  public static File modelDir(Context ctx) {
    return SpeechConfig.activeDir(ctx, "tts");
  }

  public static String modelName(Context ctx) {
    return SpeechConfig.activeName(ctx, "tts");
  }

  public static boolean ready(Context ctx) {
    File d = modelDir(ctx);
    return d != null && ModelManifest.ready(d, "tts");
  }

  public static boolean loaded() { return tts != null; }
  public static int speakers() { return speakers; }
  public static int sampleRate() { return sampleRate; }

  /**
   * Set just before each generate call and read by tick to measure idle time.
   */
  private static long lastUsedMs;
  /**
   * Five minutes, i.e. 300000 ms.
   */
  private static final long IDLE_MS = 5 * 60 * 1000L;
  public static void shutdown() { synchronized (LOCK) { releaseLocked(); } }

  /** Release the engine after {@link #IDLE_MS} idle. */
  public static void tick() {
    synchronized (LOCK) {
      if (tts != null && System.currentTimeMillis() - lastUsedMs > IDLE_MS) {
        releaseLocked();
      }
    }
  }

  private static void releaseLocked() {
    // A failed native release is ignored so the reference is still cleared.
    if (tts != null) { try { tts.release(); } catch (Throwable ignore) {} }
    tts = null; loadedPath = "";
  }

  /**
   * Synthesize text → 16-bit PCM WAV file in cacheDir/speech_out.
   * @param sid  voice index 0..speakers-1; -1 → use the persisted last-used sid
   * @param speed 0.5..2.0
   * @return absolute WAV path
   */
  public static String synthesize(Context ctx, String text, int sid, float speed)
      throws Exception {
    // Blank text throws; the server turns the message into a 500 reply.
    if (text == null || text.trim().length() == 0) {
      throw new Exception("文本为空");
    }
    String safe = text.trim();
    if (safe.length() > 1000) safe = safe.substring(0, 1000);
    // Out-of-range speed is reset rather than clamped: 3.0 becomes 1.0 and 0.4 becomes 1.0.
    if (speed < 0.5f || speed > 2.0f) speed = 1.0f;

    synchronized (LOCK) {
      File dir = modelDir(ctx);
      if (dir == null) throw new Exception(
          "还没有可用模型（先在语音页导入模型包）");
      // An incomplete model dir throws with the missing entries joined by " / ".
      if (!ModelManifest.ready(dir, "tts")) {
        String[] m = ModelManifest.missing(dir,
            ModelManifest.detectFamily(dir, "tts"),
            ModelManifest.load(dir));
        throw new Exception("模型文件不齐：" + join(m));
      }
      ensureLoaded(dir);

      // A negative sid takes the stored one, and any result outside 0..sp-1 becomes 0; with 4
      // speakers, sid 7 becomes 0.
      int sp = speakers > 0 ? speakers : 1;
      if (sid < 0) sid = SpeechConfig.ttsSid();
      if (sid < 0 || sid >= sp) sid = 0;
      // Stored so the next request with -1 reuses this voice.
      SpeechConfig.setTtsSid(sid);

      // Stamped before generate, so the idle clock starts at the start of each synthesis.
      lastUsedMs = System.currentTimeMillis();
      long t0 = System.currentTimeMillis();
      GeneratedAudio a = tts.generate(safe, sid, speed);
      try {
        int ns = a == null || a.getSamples() == null ? 0 : a.getSamples().length;
        int sr = a == null ? 0 : a.getSampleRate();
        // Audio length in ms, e.g. 44100 samples at 22050 Hz gives 2000 ms. Logging is wrapped so
        // a failure here never changes the result.
        long audioMs = sr > 0 ? (ns * 1000L / sr) : 0;
        Log.i("PoTts", "ms=" + (System.currentTimeMillis() - t0)
            + " len=" + safe.length() + " audio_ms=" + audioMs
            + " head=" + safe.substring(0, Math.min(8, safe.length())));
      } catch (Throwable ignore) {}
      if (a == null || a.getSamples() == null
          || a.getSamples().length == 0) {
        throw new Exception("合成结果为空（引擎未产出音频）");
      }

      File out = new File(ctx.getCacheDir(), "speech_out");
      if (!out.isDirectory() && !out.mkdirs()) {
        throw new Exception("无法创建输出目录");
      }
      // The name is based on the current millisecond time.
      File wav = new File(out, "tts-" + System.currentTimeMillis() + ".wav");
      writeWav(wav, a.getSamples(), a.getSampleRate());
      return wav.getPath();
    }
  }

  public static String synthesize(Context ctx, String text, float speed)
      throws Exception {
    return synthesize(ctx, text, -1, speed);
  }

  /**
   * Called under LOCK. Reuses the engine when the absolute dir path matches; otherwise it frees
   * the old engine first, so a failed build leaves no engine loaded.
   */
  private static void ensureLoaded(File dir) throws Exception {
    String p = dir.getAbsolutePath();
    if (tts != null && p.equals(loadedPath)) return;
    if (tts != null) releaseLocked();
    try {
      OfflineTts e = new OfflineTts(null, TtsConfigFactory.build(dir));
      tts = e;
      loadedPath = p;
    } catch (Throwable t) {
      throw new Exception("TTS 引擎加载失败：" + msg(t));
    }
    // A failed query reads as 0; speakers then becomes 1, and a sampleRate of 0 makes writeWav
    // fall back to 22050.
    try { speakers = tts.numSpeakers(); } catch (Throwable t) { speakers = 0; }
    try { sampleRate = tts.sampleRate(); } catch (Throwable t) { sampleRate = 0; }
    if (speakers <= 0) speakers = 1; // single-speaker fallback
    // Sync the discovered speaker count into shared config and keep the sid in range.
    SpeechConfig.setTtsSpeakers(speakers);
    // A stored sid beyond the new speaker count is reset to 0.
    if (SpeechConfig.ttsSid() >= speakers) SpeechConfig.setTtsSid(0);
  }

  static String msg(Throwable t) {
    String m = t.getMessage();
    // An empty or null message is replaced by the exception's simple class name.
    return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
  }

  static String join(String[] xs) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < xs.length; i++) {
      if (i > 0) sb.append(" / ");
      sb.append(xs[i]);
    }
    return sb.toString();
  }

  /**
   * Clamps each float to [-1,1], scales it by 32767 and stores it as two little-endian bytes. For
   * example, 0.5 gives 16383 (0x3FFF), written as ff 3f, and -1 gives -32767, written as 01 80.
   */
  static void writeWav(File f, float[] samples, int sampleRate) throws Exception {
    int n = samples.length;
    int sr = sampleRate > 0 ? sampleRate : 22050;
    int dataSize = n * 2;
    OutputStream os = new FileOutputStream(f);
    try {
      ByteArrayOutputStream pcm = new ByteArrayOutputStream(dataSize);
      for (int i = 0; i < n; i++) {
        float s = samples[i];
        if (s > 1f) s = 1f;
        if (s < -1f) s = -1f;
        // The cast truncates toward zero.
        int v = (int) (s * 32767f);
        pcm.write(v & 0xff);
        pcm.write((v >> 8) & 0xff);
      }
      byte[] pcmBytes = pcm.toByteArray();
      // DataOutputStream writes big-endian, so le and le16 swap each value first to land
      // little-endian as WAV requires.
      DataOutputStream d = new DataOutputStream(os);
      d.writeBytes("RIFF");
      // The RIFF size counts the 36 header bytes after this field plus the data.
      d.writeInt(le(36 + pcmBytes.length));
      d.writeBytes("WAVE");
      d.writeBytes("fmt ");
      d.writeInt(le(16));
      // Format 1 (PCM), then 1 channel.
      d.writeShort(le16(1));
      d.writeShort(le16(1));
      d.writeInt(le(sr));
      // Byte rate is sr*2 for mono 16-bit, e.g. 22050 gives 44100; it is followed by block align 2
      // and 16 bits per sample.
      d.writeInt(le(sr * 2));
      d.writeShort(le16(2));
      d.writeShort(le16(16));
      d.writeBytes("data");
      d.writeInt(le(pcmBytes.length));
      d.write(pcmBytes);
      d.flush();
    } finally {
      try { os.close(); } catch (Throwable ignore) {}
    }
  }

  /** 16-bit PCM bytes → WAV file. pcm is LE int16 mono. sampleRate <=0 → 16000. */
  static void writeWavPcm16(File f, byte[] pcm, int sampleRate) throws Exception {
    // Writes the same 44-byte header as writeWav around bytes already in PCM form, defaulting to
    // 16000 Hz.
    int sr = sampleRate > 0 ? sampleRate : 16000;
    OutputStream os = new FileOutputStream(f);
    try {
      DataOutputStream d = new DataOutputStream(os);
      d.writeBytes("RIFF");
      d.writeInt(le(36 + pcm.length));
      d.writeBytes("WAVE");
      d.writeBytes("fmt ");
      d.writeInt(le(16));
      d.writeShort(le16(1));
      d.writeShort(le16(1));
      d.writeInt(le(sr));
      d.writeInt(le(sr * 2));
      d.writeShort(le16(2));
      d.writeShort(le16(16));
      d.writeBytes("data");
      d.writeInt(le(pcm.length));
      d.write(pcm);
      d.flush();
    } finally {
      try { os.close(); } catch (Throwable ignore) {}
    }
  }

  static String esc(String s) {
    if (s == null) return "";
    return s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", " ").replace("\r", " ");
  }

  /**
   * For example, 16 becomes 0x10000000, which is written as 10 00 00 00.
   */
  static int le(int v) { return Integer.reverseBytes(v); }
  /**
   * The mask keeps the swapped value in 0..65535 for writeShort; for example, 1 becomes 0x0100,
   * written as 01 00.
   */
  static int le16(int v) { return Short.reverseBytes((short) v) & 0xffff; }
}
