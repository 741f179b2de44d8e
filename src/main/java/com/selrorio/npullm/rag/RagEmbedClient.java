package com.selrorio.npullm.rag;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RagEmbedClient —— RAG 专用 bge embedding 进程。
 *
 * 自带 libllamaserver，--embedding --pooling cls，仅本机 127.0.0.1:8083。
 * 按需拉起，空闲超时回收。
 *
 * 模型走 assets/rag/（首次解到 filesDir/models）。
 */
final class RagEmbedClient {

    private static final String TAG = "RagEmbed";

    /** embedding 模型文件名（assets/rag/ 内） */
    static final String MODEL_NAME = "bge-small-zh-v1.5-q8_0.gguf";
    /** assets 内模型路径 */
    static final String MODEL_ASSET = "rag/" + MODEL_NAME;

    private static final int CONNECT_MS = 4000;
    private static final int READ_MS = 120000;          // 冷加载+长批可慢
    private static final long IDLE_RECYCLE_MS = 300_000; // 5 分钟空闲回收
    private static final long BOOT_WAIT_MS = 90_000;    // 冷启+模型载入上限

    private final Context ctx;

    /**
     * The single child process this client launched, or null; it is replaced on each launch and
     * cleared by killProc.
     */
    private Process proc;
    private final List<Thread> drains = new ArrayList<>();
    /**
     * Time of the last successful health check or embedding; recycleIfIdle measures idleness from
     * it, and 0 means never used.
     */
    private volatile long lastUsed;
    private volatile boolean starting;

    RagEmbedClient(Context c) { this.ctx = c.getApplicationContext(); }

    /** assets/rag/ 模型解到 filesDir/models，失败返回 null（首用才解） */
    synchronized File modelFile() {
        File dir = new File(ctx.getFilesDir(), "models");
        if (!dir.exists()) dir.mkdirs();
        File f = new File(dir, MODEL_NAME);
        // A compressed asset yields -1 here, so neither the reuse check nor the size check below
        // applies and the asset is copied again on every call.
        long want = assetSize();
        // 完整性校验：缺文件或大小与 assets 不符 → 重解
        if (want > 0 && f.length() == want) return f;
        // Copying into a .part file and renaming only after the size check means the final name
        // never points at a partly written model.
        File tmp = new File(dir, MODEL_NAME + ".part");
        InputStream in = null; OutputStream out = null;
        try {
            in = ctx.getAssets().open(MODEL_ASSET); out = new FileOutputStream(tmp);
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Closing before reading tmp.length() makes the size count every written byte; nulling
            // out keeps finally from closing it a second time.
            out.flush(); out.close(); out = null;
            if (want > 0 && tmp.length() != want) {
                Log.w(TAG, "modelFile: size mismatch want=" + want + " got=" + tmp.length());
                //noinspection ResultOfMethodCallIgnored
                tmp.delete(); return null;
            }
            // The old file is removed first so the rename does not have to replace an existing
            // target.
            if (f.exists()) f.delete();
            if (!tmp.renameTo(f)) { Log.w(TAG, "modelFile: rename failed"); tmp.delete(); return null; }
            return f;
        } catch (Throwable e) { Log.w(TAG, "modelFile: copy failed: " + e); return null; }
        finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
        }
    }

    /** assets 模型原始大小（openFd 取得到才给；压缩 asset 返 -1） */
    private long assetSize() {
        try {
            android.content.res.AssetFileDescriptor fd = ctx.getAssets().openFd(MODEL_ASSET);
            long len = fd.getLength(); fd.close(); return len;
        } catch (Throwable t) { return -1; }
    }

    /** 模型是否就绪（解出非空文件） */
    public boolean modelReady() {
        // Calls modelFile, so checking readiness may itself extract the model.
        File m = modelFile();
        return m != null && m.length() > 0;
    }

    boolean isUp() {
        // Uses a 600 ms budget; any exception or a non-200 reply counts as down.
        try { return health(600) == 200; } catch (Throwable t) { return false; }
    }

    int health(int timeoutMs) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + RagConfig.EMBED_PORT + "/health").openConnection();
            c.setConnectTimeout(timeoutMs); c.setReadTimeout(timeoutMs); c.setRequestMethod("GET");
            // Returns the HTTP status, or -1 on a refused connection, a timeout or any other
            // failure.
            return c.getResponseCode();
        } catch (Throwable t) { return -1; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) {} }
    }

    /** 确保 embedding 进程已起；首次按需拉起。空闲超时由 recycleIfIdle 回收。 */
    synchronized boolean ensureUp() {
        // Fast path when any server already answers on the port; it only refreshes lastUsed.
        if (isUp()) { lastUsed = System.currentTimeMillis(); return true; }
        // 已有启动在进行中：等它就绪
        if (starting) return waitUp(BOOT_WAIT_MS);
        File model = modelFile();
        // Nothing is launched without a non-empty extracted model.
        if (model == null || model.length() == 0) { Log.w(TAG, "ensureUp: model missing"); return false; }
        String ls = ctx.getApplicationInfo().nativeLibraryDir + "/libllamaserver.so";
        String nativeDir = ctx.getApplicationInfo().nativeLibraryDir;
        // Set before the launch and cleared in finally, whether startup succeeds, times out or
        // throws.
        starting = true;
        try {
            ProcessBuilder pb = new ProcessBuilder(ls,
                "-m", model.getAbsolutePath(),
                "--embedding", "--pooling", "cls",
                "--host", "127.0.0.1", "--port", String.valueOf(RagConfig.EMBED_PORT),
                "--ctx-size", "512", "--batch-size", "512", "--ubatch-size", "512",
                "--threads", "4", "--no-webui", "--no-warmup",
                // 不用 GPU，走 CPU
                "--device", "none");
            pb.directory(ctx.getFilesDir());
            // OpenCL 屏蔽：stub 拷到 filesDir/embedlibs/libOpenCL.so，并把该目录放在 LD_LIBRARY_PATH 最前
            String stubDir = prepareOpenClStub(nativeDir);
            // Putting the stub directory first makes the loader resolve libOpenCL.so to the stub
            // before the app's library directory; if the copy failed, only nativeDir is used.
            String ldPath = stubDir != null ? stubDir + ":" + nativeDir : nativeDir;
            pb.environment().put("LD_LIBRARY_PATH", ldPath);
            // Merging stderr into stdout lets one drain thread consume all output, so the child
            // does not block on a full pipe.
            pb.redirectErrorStream(true);
            killProc();   // 上次起的进程没等到就绪却还活着：先杀掉，不留第二个
            proc = pb.start();
            spawnDrain(proc, "rag-embed-out");
            lastUsed = System.currentTimeMillis();
            // Returns true once /health gives 200, or false after 90 s or as soon as the child
            // exits.
            return waitUp(BOOT_WAIT_MS);
        } catch (Throwable t) {
            Log.w(TAG, "spawn failed: " + t); killProc(); return false;
        } finally { starting = false; }
    }

    /** 轮询 health 至 maxMs（冷启慢）。进程若已死立刻判败。 */
    private boolean waitUp(long maxMs) {
        // Each round waits up to 800 ms for health and then sleeps 250 ms, so one round takes
        // roughly 250 to 1050 ms within the 90 s budget.
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            if (health(800) == 200) {
                lastUsed = System.currentTimeMillis(); return true;
            }
            // An interrupt during the sleep ends the wait and reports failure.
            try { Thread.sleep(250); } catch (InterruptedException ie) { return false; }
            // 进程若已死就别再等满 maxMs
            Process p = proc; if (p != null && !p.isAlive()) {
                Log.w(TAG, "embed proc died, exit=" + exitOf(p));
                break;
            }
        }
        return false;
    }

    /** OpenCL 屏蔽 stub 拷到 filesDir/embedlibs/libOpenCL.so。
     *  返回 stub 所在目录供 LD_LIBRARY_PATH 用，失败返回 null */
    private String prepareOpenClStub(String nativeDir) {
        try {
            File src = new File(nativeDir, "libOCLstub.so");
            if (!src.isFile() || src.length() == 0) { Log.w(TAG, "stub missing: " + src); return null; }
            File dir = new File(ctx.getFilesDir(), "embedlibs");
            if (!dir.exists() && !dir.mkdirs()) return null;
            File dst = new File(dir, "libOpenCL.so");
            // Copies only when the sizes differ; a missing destination has length 0 and the source
            // was checked to be non-empty, so the first run copies.
            if (dst.length() != src.length()) {
                InputStream in = null; OutputStream out = null;
                try {
                    in = new FileInputStream(src); out = new FileOutputStream(dst);
                    byte[] buf = new byte[16384]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ignored) {}
                    if (out != null) try { out.close(); } catch (Throwable ignored) {}
                }
            }
            return dir.getAbsolutePath();
        } catch (Throwable t) { Log.w(TAG, "stub copy failed: " + t); return null; }
    }

    private static int exitOf(Process p) {
        try { return p.exitValue(); } catch (Throwable t) { return -999; /* still running */ }
    }

    private void spawnDrain(final Process p, String name) {
        // Daemon threads do not keep the runtime alive; each started thread is recorded in drains.
        final Thread t = new Thread(new DrainTask(p), name); t.setDaemon(true); t.start(); drains.add(t);
    }
    /** 排空进程输出，只把前 20 行非空内容打日志 */
    private static final class DrainTask implements Runnable {
        private final Process p;
        DrainTask(Process p) { this.p = p; }
        @Override
        public void run() {
            InputStream in = null;
            try {
                in = p.getInputStream(); byte[] b = new byte[4096]; int n; int lines = 0;
                // Reading continues until the child closes its output, even after the 20-line log
                // limit, so the pipe keeps being emptied.
                while ((n = in.read(b)) > 0) {
                    if (lines < 20) {
                        String s = new String(b, 0, n, "UTF-8");
                        for (String ln : s.split("\n")) { if (ln.trim().length() > 0 && lines < 20) { Log.i(TAG, "> " + ln); lines++; } }
                    }
                }
            } catch (Throwable t) {}
            finally { if (in != null) try { in.close(); } catch (Throwable ignored) {} }
        }
    }

    /** 强杀（释放资源） */
    synchronized void stop() { killProc(); }

    private void killProc() {
        // Clearing proc first means waitUp and later calls see no process while this one is shut
        // down.
        Process p = proc; proc = null;
        if (p == null) return;
        try { p.destroy(); } catch (Throwable ignored) {}
        // Asks the process to end, waits up to 2.5 s, then force-kills it; a failure while waiting
        // also leads to a forced kill.
        try { if (!p.waitFor(2500, TimeUnit.MILLISECONDS)) p.destroyForcibly(); } catch (Throwable t) { try { p.destroyForcibly(); } catch (Throwable ignored) {} }
    }

    /** 5 分钟没用且非 autoEmbed → 自动回收 */
    synchronized void recycleIfIdle() {
        if (RagConfig.autoEmbed()) return;
        long u = lastUsed;
        // u > 0 skips a client that was never used. Example: with the last use at time t, a check
        // at t+301 s gives 301000 > 300000 and kills the server.
        if (u > 0 && System.currentTimeMillis() - u > IDLE_RECYCLE_MS) killProc();
    }

    /** 单条 embedding（OpenAI 兼容 POST /v1/embeddings）。返回 null 失败。 */
    float[] embed(String text) {
        // Null or empty text returns null before any server launch.
        if (text == null || text.length() == 0) return null;
        if (!ensureUp()) return null;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("http://127.0.0.1:" + RagConfig.EMBED_PORT + "/v1/embeddings").openConnection();
            c.setConnectTimeout(CONNECT_MS); c.setReadTimeout(READ_MS);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            // Sends one string, so the reply's data array is read only at index 0.
            body.put("input", text); body.put("model", "bge");
            byte[] dat = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream(); os.write(dat); os.flush(); os.close();
            // Any non-200 status is a failure, and the body is not read.
            if (c.getResponseCode() != 200) return null;
            String json = readAll(c.getInputStream());
            JSONArray data = new JSONObject(json).optJSONArray("data");
            if (data == null || data.length() == 0) return null;
            JSONArray emb = data.getJSONObject(0).optJSONArray("embedding");
            if (emb == null || emb.length() == 0) return null;
            int dim = emb.length(); float[] v = new float[dim];
            for (int i = 0; i < dim; i++) v[i] = (float) emb.getDouble(i);
            // Vectors shorter than 32 values are rejected after parsing.
            if (dim < 32) return null;   // 非有效 embedding
            // Only a successful embedding extends the idle timer.
            lastUsed = System.currentTimeMillis();
            return v;
        } catch (Throwable t) { return null; }
        finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) {} }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) bo.write(b, 0, n);
        // Decodes all collected bytes at once, so multibyte UTF-8 characters split across reads
        // stay intact.
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
