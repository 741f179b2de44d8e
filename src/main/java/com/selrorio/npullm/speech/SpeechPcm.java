/*
 * Turns an audio file into mono float samples at 16 kHz, and turns floats back into 16-bit
 * little-endian bytes for writing WAV. decode tries the RIFF parser first and uses the platform
 * decoder only when readWav returns null. Both paths pass interleaved 16-bit PCM, with its channel
 * count and rate, to toMonoFloat, which averages the channels and calls resample. Downsampling by
 * an integer factor smooths with two box-filter passes and then keeps every ratio-th sample;
 * linear interpolation covers any remaining fraction and all upsampling. The class holds no state,
 * and its stream and little-endian helpers are package-private.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** 音频文件/字节 → 16k/16bit/mono PCM + wav 容器。
 *  wav 走 RIFF chunk 解析（直接读 PCM）；mp3/m4a/webm/ogg
 *  用 MediaExtractor+MediaCodec 解码（输出为系统给的 PCM 格式），混单声道再
 *  resample 到 16k。输入上限 64MB。 */
public final class SpeechPcm {
    private SpeechPcm() {}

    /**
     * Output rate of both decode paths: toMonoFloat always resamples to it, and writeWav16k writes
     * it into the header.
     */
    public static final int TARGET_RATE = 16000;

    /** 把音频文件解码成 mono float[-1,1]，rate 强制 16000。wav 走 RIFF 解析，
     *  其他格式走系统 MediaCodec。文件不存在 / 过大 / 解码失败抛 Exception。 */
    public static float[] decode(Context ctx, File f) throws Exception {
        if (f == null || !f.isFile()) throw new Exception("音频文件不存在");
        // 上限 64MB 防 OOM
        if (f.length() > 64L * 1024 * 1024) throw new Exception("音频过大（上限 64MB）");
        // Null means the file is not RIFF/WAVE or has a malformed or missing chunk, so such files
        // are retried through MediaCodec; an unsupported WAV bit depth throws instead and is not
        // retried.
        float[] wav = readWav(f);
        if (wav != null) return wav;
        return decodeMedia(f);
    }

    /** RIFF WAVE 解析，提取 'fmt ' + 'data'，其他 chunk 跳过。
     *  不是 RIFF/WAVE 返回 null；只支持 16-bit，其他位深抛异常（提示 16-bit）。 */
    public static float[] readWav(File f) throws Exception {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            byte[] head = new byte[12];
            // The 12-byte header is "RIFF", a 4-byte size that is not checked, then "WAVE"; any
            // mismatch or a short read returns null so decode falls back.
            if (!readFully(in, head, 12)) return null;
            if (!"RIFF".equals(new String(head, 0, 4, "US-ASCII"))) return null;
            if (!"WAVE".equals(new String(head, 8, 4, "US-ASCII"))) return null;
            // These defaults apply when a data chunk comes before any fmt chunk; the bytes are
            // then read as 16 kHz mono 16-bit.
            int chans = 1, rate = TARGET_RATE, bits = 16;
            byte[] pcm = null;
            byte[] chunkHdr = new byte[8];
            while (readFully(in, chunkHdr, 8)) {
                String id = new String(chunkHdr, 0, 4, "US-ASCII");
                // Chunk sizes are unsigned 32-bit little-endian, which is why le32 returns a long;
                // sizes above 128 MB are treated as not a usable WAV instead of being allocated.
                long sz = le32(chunkHdr, 4);
                if (sz < 0 || sz > 128L * 1024 * 1024) return null;
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[(int) sz];
                    if (!readFully(in, fmt, fmt.length)) return null;
                    if (fmt.length < 16) return null;
                    // The fmt fields are read at fixed offsets: channels at 2, sample rate at 4,
                    // bits per sample at 14; a channel count of 0 is raised to 1.
                    chans = Math.max(1, le16(fmt, 2));
                    rate = (int) le32(fmt, 4);
                    bits = le16(fmt, 14);
                } else if ("data".equals(id)) {
                    // The declared size can be larger than what the file holds. Reading stops at
                    // end of stream and the buffer is trimmed to the bytes actually read, so a
                    // truncated file still decodes.
                    pcm = new byte[(int) sz];
                    int got = 0;
                    while (got < pcm.length) {
                        int k = in.read(pcm, got, pcm.length - got);
                        if (k <= 0) break;
                        got += k;
                    }
                    if (got < pcm.length) {
                        byte[] trimmed = new byte[got];
                        System.arraycopy(pcm, 0, trimmed, 0, got);
                        pcm = trimmed;
                    }
                    // Parsing ends at the first data chunk, so chunks after it, including a later
                    // fmt, are never read.
                    break;
                } else {
                    // 跳过整个 chunk，按 2 字节对齐
                    long skip = sz + (sz & 1);
                    // RIFF pads odd-sized chunks with one byte, so a 5-byte chunk skips 6.
                    skipFully(in, skip);
                }
            }
            if (pcm == null) return null;
            // bits comes from the last fmt chunk seen; any depth other than 16 throws here instead
            // of returning null, so decode reports the error and does not try MediaCodec.
            if (bits != 16) throw new Exception("wav 位深 " + bits + " bit 不支持（导出 16bit PCM）");
            return toMonoFloat(pcm, chans, rate);
        } finally {
            SpeechConfig.closeQuietly(in);
        }
    }

    /** mp3/m4a/ogg/webm → MediaCodec 解码 → mono float。 */
    public static float[] decodeMedia(File f) throws Exception {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec dec = null;
        try {
            ex.setDataSource(f.getAbsolutePath());
            int ti = -1;
            MediaFormat fmt = null;
            // Only the first track whose MIME starts with audio/ is decoded; video tracks and
            // later audio tracks are ignored.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat m = ex.getTrackFormat(i);
                String mime = m.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { ti = i; fmt = m; break; }
            }
            if (ti < 0) throw new Exception("文件里没有音频轨（支持 wav/mp3/m4a/webm/ogg）");
            ex.selectTrack(ti);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            // The container's channel count and rate are only starting values (1 and 44100 when
            // absent); INFO_OUTPUT_FORMAT_CHANGED below replaces them with the decoder's real PCM
            // layout.
            int chans = fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                    ? fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
            int rate = fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)
                    ? fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
            dec = MediaCodec.createDecoderByType(mime);
            dec.configure(fmt, null, null, 0);
            dec.start();
            List<byte[]> buf = new ArrayList<byte[]>();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Feeding and draining alternate in one loop with 10 ms timeouts: each pass queues at
            // most one compressed sample and takes at most one decoded buffer, so input keeps
            // flowing while output is collected.
            while (true) {
                if (!inputDone) {
                    int idx = dec.dequeueInputBuffer(10000);
                    if (idx >= 0) {
                        ByteBuffer ib = dec.getInputBuffer(idx);
                        int sz = ex.readSampleData(ib, 0);
                        // readSampleData returns a negative size once the extractor is exhausted;
                        // an empty buffer flagged END_OF_STREAM tells the codec to flush its
                        // remaining output.
                        if (sz < 0) {
                            dec.queueInputBuffer(idx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            // The timestamp comes from the extractor, and advance must follow so
                            // the next pass reads the next sample.
                            dec.queueInputBuffer(idx, 0, sz, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = dec.dequeueOutputBuffer(info, 10000);
                if (oi >= 0) {
                    ByteBuffer ob = dec.getOutputBuffer(oi);
                    if (info.size > 0 && ob != null) {
                        // Only the valid window [offset, offset+size) is copied out, because the
                        // buffer goes back to the codec right after.
                        byte[] chunk = new byte[info.size];
                        ob.position(info.offset);
                        ob.limit(info.offset + info.size);
                        ob.get(chunk);
                        buf.add(chunk);
                    }
                    // Each output buffer must be released back to the codec, or
                    // dequeueOutputBuffer eventually has none to hand out.
                    dec.releaseOutputBuffer(oi, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat of = dec.getOutputFormat();
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) chans = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (inputDone && oi == MediaCodec.INFO_TRY_AGAIN_LATER) break;
            }
            int total = 0;
            for (byte[] b : buf) total += b.length;
            // Chunks are joined in arrival order, and the joined bytes are read as interleaved
            // 16-bit little-endian PCM.
            if (total == 0) throw new Exception("解码后没有音频数据");
            byte[] out = new byte[total];
            int p = 0;
            for (byte[] b : buf) { System.arraycopy(b, 0, out, p, b.length); p += b.length; }
            return toMonoFloat(out, chans, rate);
        } finally {
            // stop and release are guarded one by one, so a failure in one still lets the other
            // and the extractor release run.
            if (dec != null) { try { dec.stop(); } catch (Throwable ignored) {} try { dec.release(); } catch (Throwable ignored) {} }
            try { ex.release(); } catch (Throwable ignored) {}
        }
    }

    /** interleaved 16-bit PCM → mono float，并 resample 到 16k。 */
    static float[] toMonoFloat(byte[] pcm16, int chans, int rate) {
        if (chans <= 0) chans = 1;
        // A frame is one 2-byte sample per channel. Trailing bytes that do not fill a frame are
        // dropped; for example, 10 bytes of stereo give 2 frames.
        int frames = pcm16.length / (chans * 2);
        float[] mono = new float[frames];
        for (int f = 0; f < frames; f++) {
            float s = 0f;
            for (int c = 0; c < chans; c++) {
                int i = (f * chans + c) * 2;
                // The low byte is masked but the high byte is not, so its sign carries into v and
                // gives -32768..32767; dividing by 32768 maps that into [-1, 1).
                int v = (pcm16[i] & 0xff) | (pcm16[i + 1] << 8);
                s += v / 32768f;
            }
            // Channels are averaged, not summed: stereo with L=0.5 and R=-0.5 gives 0.
            mono[f] = s / chans;
        }
        return resample(mono, rate, TARGET_RATE);
    }

    /** 整数倍降采样：两遍 box filter 平滑后均匀抽取；非整数倍的余量 / 升采样走线性插值。 */
    public static float[] resample(float[] in, int fromRate, int toRate) {
        if (in == null) return new float[0];
        // Equal or non-positive rates return the input array itself.
        if (fromRate <= 0 || toRate <= 0 || fromRate == toRate) return in;
        if (fromRate > toRate) {
            // Integer part of the rate ratio: 48000→16000 gives 3, and 44100→16000 gives 2 (2.756
            // truncated).
            int ratio = fromRate / toRate;
            if (ratio >= 2) {
                int outLen = in.length / ratio;
                if (outLen > 0) {
                    // 两遍 box filter 做抽取前的低通
                    float[] f = in;
                    // Running the same box twice weighs neighbours triangularly, so the centre
                    // sample counts most.
                    f = boxRun(f, ratio);
                    f = boxRun(f, ratio);
                    float[] out = new float[outLen];
                    for (int i = 0; i < outLen; i++) out[i] = f[i * ratio];
                    // Exact multiples stop here. Otherwise the decimated signal is at
                    // fromRate/ratio (44100/2 = 22050 Hz), and linear brings it the rest of the
                    // way: 22050 samples become round(22050·16000/22050) = 16000.
                    if (ratio * toRate == fromRate) return out;
                    // 余数走 linear 补齐
                    return linear(out, fromRate / ratio, toRate);
                }
            }
        }
        // Upsampling, ratios below 2, and inputs shorter than one ratio fall through to plain
        // linear interpolation.
        return linear(in, fromRate, toRate);
    }

    /** 以 ratio 为窗宽的居中 box filter（滑动平均），降采样前预平滑用。 */
    private static float[] boxRun(float[] in, int ratio) {
        // The window runs from i-half to i+half, so it is 2·(ratio/2)+1 wide: 3 for ratio 2 or 3,
        // 5 for ratio 4.
        int half = ratio / 2;
        float[] out = new float[in.length];
        for (int i = 0; i < in.length; i++) {
            double s = 0; int n = 0;
            for (int j = i - half; j <= i + half; j++) {
                // At the edges the window is cut short and n counts only in-range samples, so the
                // average uses fewer points instead of zero padding; j=i is always in range, so n
                // is at least 1.
                if (j < 0 || j >= in.length) continue;
                s += in[j]; n++;
            }
            out[i] = (float) (s / n);
        }
        return out;
    }

    /** linear 兜底（小数倍 / 升采样）。 */
    private static float[] linear(float[] in, int fromRate, int toRate) {
        // Length scales by toRate/fromRate; for example, 1000 samples at 8000→16000 give 2000.
        int outLen = (int) Math.round((double) in.length * toRate / fromRate);
        if (outLen <= 0) return new float[0];
        float[] o = new float[outLen];
        // 源位置按 i * step 直接计算，越界的位置补 0
        double step = (double) fromRate / toRate;
        for (int i = 0; i < outLen; i++) {
            // p is the fractional source position: with step 0.5, output 3 sits at 1.5, halfway
            // between in[1] and in[2].
            double p = i * step;
            int i0 = (int) p;
            // i1 is clamped to the last index, so the final sample interpolates against itself.
            int i1 = Math.min(i0 + 1, in.length - 1);
            double frac = p - i0;
            if (i0 >= in.length) o[i] = 0f;
            else o[i] = (float) (in[i0] * (1 - frac) + in[i1] * frac);
        }
        return o;
    }

    /** float[-1,1] → int16 LE 字节，用于本地写 wav。 */
    public static byte[] toBytes(float[] x) {
        byte[] b = new byte[x.length * 2];
        for (int i = 0; i < x.length; i++) {
            float v = x[i];
            // Values are clipped to [-1, 1] and scaled by 32767, so 1 gives 32767 and -1 gives
            // -32767; the int cast truncates toward zero.
            if (v > 1f) v = 1f;
            if (v < -1f) v = -1f;
            int s = (int) (v * 32767f);
            // Low byte first, as little-endian WAV PCM requires.
            b[i * 2] = (byte) (s & 0xFF);
            b[i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
        }
        return b;
    }

    /** 把 16k mono 16bit PCM 写为 WAV。 */
    public static void writeWav16k(File out, byte[] pcm16) throws Exception {
        // Only the 16000 Hz rate is fixed here; the header layout comes from
        // SpeechTts.writeWavPcm16.
        SpeechTts.writeWavPcm16(out, pcm16, TARGET_RATE);
    }

    // —— 流读取与小端解析 ——
    static boolean readFully(InputStream in, byte[] buf, int n) throws Exception {
        // Loops because one read may return fewer bytes than asked. It returns false if the stream
        // ends first, which readWav takes as the end of its chunks or as a malformed header.
        int got = 0; while (got < n) { int r = in.read(buf, got, n - got); if (r <= 0) break; got += r; }
        return got == n;
    }
    static void skipFully(InputStream in, long n) throws Exception {
        byte[] drop = new byte[4096]; long left = n;
        // Reads and discards in 4 KB steps, and stops quietly at end of stream; the following
        // readFully then fails and ends the chunk loop.
        while (left > 0) { int k = in.read(drop, 0, (int) Math.min(drop.length, left)); if (k <= 0) return; left -= k; }
    }
    /**
     * Both bytes are masked, so the result is unsigned, 0..65535.
     */
    static int le16(byte[] b, int o) { return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8); }
    static long le32(byte[] b, int o) {
        // Each byte is widened to long before shifting, so the top byte cannot make the result
        // negative; the range is 0..4294967295.
        return (b[o] & 0xffL) | ((b[o + 1] & 0xffL) << 8) | ((b[o + 2] & 0xffL) << 16) | ((b[o + 3] & 0xffL) << 24);
    }
}
