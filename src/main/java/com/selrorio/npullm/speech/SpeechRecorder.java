/*
 * Records the microphone at 16 kHz mono 16-bit into a static in-memory buffer on a daemon thread,
 * and turns it into a WAV file on demand. start checks the permission, resets the shared state and
 * launches Worker. Worker reads 100 ms blocks, appends them to BUF under its lock and updates
 * level. stop clears the recording flag, waits for the thread, takes the bytes and writes them to
 * the cache. recording and level are volatile because the worker, the caller of stop and status
 * pollers use them from different threads.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** 录音模块 —— 后台线程用 AudioRecord 采集。
 *
 *  模型：16k / 16bit / mono PCM 累积到内存 buf，stop 时一次性写 wav 给 JS。
 *  JS 轮询 statusJson，level 为平滑后的峰值电平 0..100（供 UI 波形）。 */
public final class SpeechRecorder {
    private SpeechRecorder() {}

    public static final int RATE = 16000;
    private static final int MAX_MS = 60000;                 // 单段录音上限 60s
    /**
     * 16000 samples/s × 2 bytes × 60 s = 1,920,000 bytes; the worker stops once the next block
     * would go past it.
     */
    private static final int BUF_BYTES = RATE * 2 * MAX_MS / 1000; // 录音 buf 容量（1.92MB）

    /**
     * Set by start; cleared by stop, and by the worker when the cap is reached or capture fails.
     */
    private static volatile boolean recording;
    private static volatile int level;                        // 0..100
    private static AudioRecord audioRecord;
    private static long startedAt;
    /**
     * Created once at full capacity and reused; the worker's writes and stop's read-and-reset both
     * lock on it.
     */
    private static final ByteArrayOutputStream BUF = new ByteArrayOutputStream(BUF_BYTES);
    private static Thread worker;

    /** 开始录音。返回 null=已开始（或已在录）；"no_permission"=缺权限；其他错误文案。 */
    public static String start(Context ctx) {
        if (ctx == null) return "未初始化";
        if (ctx.checkSelfPermission("android.permission.RECORD_AUDIO")
            != PackageManager.PERMISSION_GRANTED) {
            return "no_permission";
        }
        synchronized (SpeechRecorder.class) {
            // A second start while recording reports success and leaves the running capture alone.
            if (recording) return null;
            // Any audio that stop never collected is discarded here.
            BUF.reset();
            level = 0;
            startedAt = System.currentTimeMillis();
            recording = true;
            Thread t = new Thread(new Worker(), "speech-rec");
            t.setDaemon(true);
            worker = t;
            t.start();
            return null;
        }
    }

    /** 结束录音并返回已写入的 wav 路径（cache/asr_in 下）。
     *  返 null 表示无内容（未录 / 录音太短 / 写文件失败）。 */
    public static String stop(Context ctx) {
        Thread w;
        synchronized (SpeechRecorder.class) {
            // A recording that ended itself at the 60 s cap still has its worker and is written out.
            if (!recording && worker == null) return null;
            // Clearing the flag makes the worker's loop exit after its current read, about one 100
            // ms block later.
            recording = false;
            w = worker;
            worker = null;
        }
        // 等录音线程退出（最多 2s）
        if (w != null) { try { w.join(2000); } catch (Throwable ignored) {} }
        // With a null context the capture is still stopped, but no file is written; the bytes stay
        // in BUF until the next start resets them.
        if (ctx == null) return null;
        byte[] pcm;
        synchronized (BUF) {
            // Copy and reset happen together under the lock, so a worker still writing after a
            // timed-out join cannot slip bytes in between.
            pcm = BUF.toByteArray();
            BUF.reset();
        }
        // 录音太短（<0.125s）不产出 wav，视为"无内容"。
        if (pcm.length < 4000) return null;
        try {
            File dir = new File(ctx.getCacheDir(), "asr_in");
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            File out = new File(dir, "rec-" + System.currentTimeMillis() + ".wav");
            SpeechPcm.writeWav16k(out, pcm);
            return out.getPath();
        } catch (Throwable t) {
            return null;
        }
    }

    /** JSON: {recording:bool, ms:long, level:int(0..100)}。轮询用。 */
    public static String statusJson() {
        // ms is time since start only while recording; after the cap ends capture it reads 0, even
        // though the audio waits for stop.
        return "{\"recording\":" + recording + ",\"ms\":" + (recording ? (System.currentTimeMillis() - startedAt) : 0)
            + ",\"level\":" + level + "}";
    }

    /** 便捷 getter。 */
    public static boolean recording() { return recording; }

    /** 当前已录时长（毫秒）。recording=false 返 0。 */
    public static int ms() { return recording ? (int) (System.currentTimeMillis() - startedAt) : 0; }

    private static final class Worker implements Runnable {
        @Override public void run() {
            AudioRecord r = null;
            try {
                int minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                                                          AudioFormat.ENCODING_PCM_16BIT);
                // At least 3200 bytes, one 100 ms block; the AudioRecord gets twice that so a
                // block can be read while the next one fills.
                int bufSize = Math.max(minBuf, RATE / 10 * 2);
                r = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                                    bufSize * 2);
                audioRecord = r;
                // If the AudioRecord fails to initialise, capture ends with an empty buffer, so
                // stop returns null.
                if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                    recording = false;
                    return;
                }
                r.startRecording();
                byte[] tmp = new byte[RATE / 10 * 2];     // 100ms 块
                int smoothed = 0;
                while (recording) {
                    int n = r.read(tmp, 0, tmp.length);
                    // Zero or negative results, including error codes, are skipped, and reading
                    // retries while recording is set.
                    if (n <= 0) continue;
                    synchronized (BUF) {
                        // The whole block is dropped when it would overflow the cap, and recording
                        // ends there.
                        if (BUF.size() + n > BUF_BYTES) {
                            recording = false;
                            break;
                        }
                        BUF.write(tmp, 0, n);
                    }
                    int peak = 0;
                    for (int i = 0; i + 1 < n; i += 2) {
                        // The cast to short restores the sign of each little-endian sample before
                        // its magnitude is taken.
                        int v = (short) ((tmp[i] & 0xff) | (tmp[i + 1] << 8));
                        if (Math.abs(v) > peak) peak = Math.abs(v);
                    }
                    // Peak hold with decay: a louder peak takes over at once, otherwise the held
                    // value falls to 70% per block. A peak of 16384 gives level 50, and a silent
                    // next block gives 11468, which is level 34.
                    smoothed = Math.max(peak, (int) (smoothed * 0.7f));
                    level = Math.min(100, smoothed * 100 / 32768);
                }
                level = 0;
            } catch (Throwable ignored) {
                // Any failure ends recording; stop still collects whatever was buffered before it.
                recording = false;
            } finally {
                if (r != null) {
                    try { r.stop(); } catch (Throwable ignored) {}
                    try { r.release(); } catch (Throwable ignored) {}
                }
                audioRecord = null;
            }
        }
    }
}
