/*
 * Runs a bmoe engine child process and talks to it over stdio. launch() builds the library path,
 * starts the process and spawns four daemon threads: two stream pumps, an exit waiter and a ready
 * watchdog. generate() and cancel() write one JSON line each to stdin. The stdout pump sends each
 * line through parseLine() to handleLine(), which updates the volatile stats and fires Callbacks.
 * The generating flag is set by generate() and cleared by a DONE or ERROR event, so requests run
 * one at a time. stopping tells the waiter and watchdog to stay silent after a deliberate stop().
 */
package com.selrorio.npullm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

/**
 * bmoe 引擎会话（持久 stdio IPC）。
 *
 * <p>子进程加载一次、长驻内存，后续每条 generate 只经 stdin 发一行 JSON 请求。
 * stdout 每行一个 {@code BMOE_<EVENT> <json>}，就绪时回 {@code BMOE_READY}。
 *
 * <p><b>生命周期</b>：
 * <ul>
 *   <li>进程 300s 内未回 READY 即放弃；</li>
 *   <li>stdout 泵把每行事件译成 callback（READY/BEGIN/LOAD/PROGRESS/DONE/ERROR）；</li>
 *   <li>waiter 线程 {@code Process.waitFor} 检测进程退出并通知调用方；</li>
 *   <li>{@link #cancel()} 写 {@code {"cmd":"cancel"}}；</li>
 *   <li>{@link #stop()} 关 stdin 后 destroy，超时再 destroyForcibly。</li>
 * </ul>
 *
 * <b>单会话串行</b>：同一时刻只一个 generate。
 *
 * <p>回调 {@link Callbacks} 在泵/waiter/看门狗线程触发——<b>调用方自行切主线程</b>。
 */
final class BmoeSession {

    /** 就绪等待上限（ms）；超时即放弃。 */
    private static final long READY_TIMEOUT_MS = 300_000;

    /**
     * Every method runs on the stdout pump thread, the waiter thread or the watchdog thread, never
     * on the thread that called launch() or generate().
     */
    interface Callbacks {
        void onChunk(String text);
        void onReasoning(String text);
        void onGenDone(String status, String statsJson);
        void onEngineState(int state, String error);   // state: 2=ready 3=failed
        void onEngineDied(int exitCode);
    }

    /**
     * May be null; logLine() then drops every message.
     */
    private final LogRingBuffer log;
    /** 可在其他线程替换，工作线程读取 → volatile。 */
    private volatile Callbacks cb;

    /**
     * Set by stop() and cleared by launch(). While set, generate() refuses requests, the waiter
     * skips onEngineDied and the watchdog gives up.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(false);

    /**
     * Replaced on each launch(). The watchdog reads it without the lock, so it sees whichever
     * process is current.
     */
    private Process proc;
    private BufferedWriter stdin;
    /**
     * True from a successful generate() write until a DONE or ERROR event arrives; while true,
     * generate() returns false.
     */
    private volatile boolean generating = false;
    /**
     * Set by the READY event and cleared by launch() and by the waiter when the process exits.
     */
    private volatile boolean readySeen = false;

    /* 最近一次 READY / PROGRESS / DONE 的统计 */
    private volatile double loadS = -1;
    /**
     * During generation this holds a running rate from PROGRESS; DONE then replaces it with the
     * engine's own tok_s.
     */
    private volatile double lastTokS = -1;
    private volatile double lastCacheHitPct = -1;
    private volatile String lastArch = "";
    /** 当前生成的墙钟起点 & 首 token 时间（供 DONE 统计）。 */
    private volatile long genStartMs = 0;
    /**
     * -1 means no PROGRESS has arrived yet for the current request, so the first PROGRESS records
     * the delay.
     */
    private volatile long firstTokMs = -1;
    /**
     * The highest step value seen in PROGRESS events. max() keeps it from moving backwards if
     * steps arrive out of order.
     */
    private volatile int genTokens = 0;

    /**
     * Only incremented inside the synchronized generate(), so ids start at 1 and keep rising
     * across relaunches.
     */
    private int seq = 0;   // 单调请求 id

    BmoeSession(LogRingBuffer log) {
        this.log = log;
    }

    void setCallbacks(Callbacks cb) { this.cb = cb; }

    boolean isGenerating() { return generating; }
    boolean isReady() { return readySeen; }
    double loadSeconds() { return loadS; }
    double lastTokPerSec() { return lastTokS; }
    double lastCacheHitPct() { return lastCacheHitPct; }
    String arch() { return lastArch; }

    /**
     * 起 bmoe 子进程（完整 argv）。非阻塞：起完立即返回，
     * 就绪由 BMOE_READY 回调 onEngineState(2)；启动失败回调 onEngineState(3)，进程退出由 onEngineDied(code) 通知。
     */
    synchronized void launch(String[] argv) {
        // Reset before starting, so callbacks from the new process never see stale ready or busy
        // state. The stdin writer is cleared because it wrapped the old process's pipe.
        stopping.set(false);
        generating = false;   // 上一进程的状态不带进新进程
        readySeen = false;
        stdin = null;   // 新进程用新的 stdin 写入器
        try {
            ProcessBuilder pb = new ProcessBuilder(argv);
            // The child gets HOME set to the JVM temp directory, falling back to /data/local/tmp
            // when the property is absent.
            pb.environment().put("HOME", System.getProperty("java.io.tmpdir", "/data/local/tmp"));
            // 闭包 .so 以符号链接集中到 cache/bmoe-libs/，LD_LIBRARY_PATH 指向该目录；建不成则退回 nativeLibraryDir。
            String nativeLibDir = AppCtx.get().getApplicationInfo().nativeLibraryDir;
            // Returns null when no symlink could be made; the child then searches nativeLibraryDir
            // directly.
            String apkLibLinkDir = linkClosureDir(AppCtx.get().getCacheDir(), nativeLibDir);
            String ldPath = (apkLibLinkDir != null) ? apkLibLinkDir : nativeLibDir;
            pb.environment().put("LD_LIBRARY_PATH", ldPath);
            // stderr stays a separate stream so its lines go to the log and are never parsed as
            // events.
            pb.redirectErrorStream(false);
            proc = pb.start();
        } catch (IOException e) {
            logLine("[bmoe exec error] " + e);
            Callbacks c = cb;
            // On an exec failure no threads are started, so this is the only signal the caller
            // gets.
            if (c != null) c.onEngineState(3, "bmoe 启动失败，见日志");
            return;
        }

        logLine("[bmoe] 进程已启动 pid=" + pidOf(proc));

        // 泵：stdout(事件行) → handleLine；stderr → 日志
        startPump(proc.getInputStream(), false);
        // Both streams must be drained; a child blocks once a pipe buffer fills.
        startPump(proc.getErrorStream(), true);
        // waiter：子进程退出 → 通知调用方
        startWaiter(proc);
        // 看门狗：就绪等待上限
        startReadyWatchdog();
    }

    private static String pidOf(Process p) {
        try { return String.valueOf(p.pid()); } catch (Throwable ignored) { return "?"; }
    }

    /** 发一条生成请求（非阻塞，结果异步经 callback）。写入成功=true；进程不可用、正在生成或写失败=false。
     * @param clearKv true=本轮清空 KV；false=沿用已缓存 KV。 */
    synchronized boolean generate(String prompt, int nPredict, boolean enableThinking, boolean clearKv) {
        // Refusals return false rather than throwing, so callers can check for busy or dead
        // without catching anything.
        if (proc == null || !proc.isAlive() || stopping.get()) return false;
        if (generating) return false;
        JSONObject req = new JSONObject();
        try {
            req.put("cmd", "generate");
            req.put("prompt", prompt);
            req.put("id", ++seq);
            // A non-positive nPredict falls back to 8192 predicted tokens.
            req.put("n_predict", nPredict > 0 ? nPredict : 8192);
            req.put("think", enableThinking);
            req.put("clear_kv", clearKv);
        } catch (Exception e) { return false; }
        // Set before the write and cleared by a DONE or ERROR event (or a failed write); until
        // then generate() refuses new requests.
        generating = true;   // DONE/ERROR 复位
        // Timing is reset before the write, so a PROGRESS arriving quickly after the write is
        // measured against this request's start.
        genStartMs = System.currentTimeMillis();
        firstTokMs = -1;
        genTokens = 0;
        if (writeStdin(req.toString())) return true;
        generating = false;   // 写失败：不会有 DONE/ERROR 来复位
        return false;
    }

    /** 取消当前生成（写 cancel 命令），立即返回。 */
    void cancel() {
        // Does not clear generating; the engine's DONE (with cancelled) or ERROR event does that.
        // Before the first generate(), writeStdin still opens the pipe.
        writeStdin("{\"cmd\":\"cancel\"}");
        logLine("[bmoe] cancel 已发送");
    }

    /** 退出：关 stdin → destroy → 1.5s 后仍存活则 destroyForcibly。 */
    synchronized void stop() {
        stopping.set(true);
        // Closing stdin gives the child EOF before the signal. Any later writeStdin then fails on
        // the closed writer and returns false.
        try { if (stdin != null) stdin.close(); } catch (IOException ignored) {}
        if (proc != null) {
            if (proc.isAlive()) proc.destroy();
            // 给一点时间正常退出
            long death = System.currentTimeMillis() + 1500;
            // Polls every 100 ms for up to 1.5 s while holding the lock, so generate() and
            // writeStdin() wait until stop() returns.
            while (proc != null && proc.isAlive() && System.currentTimeMillis() < death) {
                try { Thread.sleep(100); } catch (InterruptedException ignored) { break; }
            }
            if (proc != null && proc.isAlive()) proc.destroyForcibly();
        }
    }

    // ===== 事件解析（纯函数） =====

    /**
     * 解析一行 bmoe stdout：{@code BMOE_<EVENT> <json>} → {"event":"<EVENT>","data":JSONObject}。
     * 解析不出（非事件行 / 坏 JSON）返回 null。
     */
    static JSONObject parseLine(String line) {
        // Example: "BMOE_LOAD {\"mb\":12}" becomes event "LOAD" with data {"mb":12}.
        if (line == null) return null;
        line = line.trim();
        if (!line.startsWith("BMOE_")) return null;
        int sp = line.indexOf(' ');
        // Rejects a line with no space (sp is -1) or a space right after the prefix, since either
        // leaves an empty event name.
        if (sp <= "BMOE_".length()) return null;
        String evt = line.substring("BMOE_".length(), sp).trim();
        int bi = line.indexOf('{', sp);
        // An event line with no JSON body, such as a bare "BMOE_READY", returns null and is logged
        // as plain output.
        if (bi < 0) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("event", evt);
            o.put("data", new JSONObject(line.substring(bi)));
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /** 从 progress data 取一个可选的字符串字段（缺或非字符串则 ""）。 */
    static String progressDelta(JSONObject data, String field) {
        // Guards against null data and non-string values, so callers can test length() without
        // null checks.
        if (data == null) return "";
        Object v = data.opt(field);
        return (v instanceof String) ? (String) v : "";
    }

    // ===== 内部：泵 / waiter / 看门狗 / handleLine =====

    private void handleLine(String line) {
        // parseLine always puts a JSONObject under "data", so d below is non-null for every
        // recognized event.
        JSONObject ev = parseLine(line);
        if (ev == null) {
            logLine("[bmoe:out] " + line);   // 非事件行 → 日志
            return;
        }
        String evt = ev.optString("event");
        JSONObject d = ev.optJSONObject("data");
        Callbacks c = cb;
        switch (evt) {
            case "READY":
                readySeen = true;
                loadS = d.optDouble("load_s", -1);
                lastArch = d.optString("arch", "");
                logLine("[bmoe] READY arch=" + lastArch + " load_s=" + loadS + " n_ctx=" + d.optInt("n_ctx", -1)
                        + " think_ctl=" + d.optString("think_ctl", "?"));
                if (c != null) c.onEngineState(2, "");
                break;
            case "BEGIN":
                logLine("[bmoe] BEGIN id=" + d.optInt("id", -1));
                break;
            case "LOAD":
                logLine("[bmoe] LOAD " + d.optDouble("mb", 0) + "MB in " + d.optDouble("ms", 0) + "ms");
                break;
            case "PROGRESS": {
                // Only the first PROGRESS of a request sets this, giving the wall-clock time to
                // the first token.
                if (firstTokMs < 0) {
                    firstTokMs = System.currentTimeMillis() - genStartMs;   // 首 token 墙钟
                }
                genTokens = Math.max(genTokens, d.optInt("step", 0));
                double ioMs = d.optDouble("io_ms", 0);
                double wallMs = d.optDouble("wall_ms", 0);
                // Example: step 120 with wall_ms 4000 gives 120 / 4.0 = 30 tok/s. When wall_ms is
                // 0 or missing, the previous rate is kept.
                if (wallMs > 0) lastTokS = genTokens / (wallMs / 1000.0);
                lastCacheHitPct = d.optDouble("cache_hit_pct", -1);
                String deltaText = progressDelta(d, "delta_text");
                String deltaReasoning = progressDelta(d, "delta_reasoning");
                if (c != null) {
                    // Reasoning is delivered before visible text when one event carries both.
                    if (deltaReasoning.length() > 0) c.onReasoning(deltaReasoning);
                    if (deltaText.length() > 0) c.onChunk(deltaText);
                }
                // Logs only when step lands exactly on a multiple of 64, so if steps skip over 64
                // or 128 that mark is not logged.
                if (ioMs > 0 && (genTokens % 64 == 0)) logLine("[bmoe] tok " + genTokens + " hit=" + lastCacheHitPct + "%");
                break;
            }
            case "DONE": {
                // Cleared first, so a callback that calls generate() from inside onGenDone is
                // accepted.
                generating = false;
                // Falls back to the local step count when the engine omits tokens.
                int toks = d.optInt("tokens", genTokens);
                double tps = d.optDouble("tok_s", -1);
                double pref = d.optDouble("prefill_s", -1);
                lastTokS = tps;
                lastCacheHitPct = d.optDouble("cache_hit_pct", lastCacheHitPct);
                // Measured from the local genStartMs, so it includes the pipe round trip, not only
                // engine time.
                long totalMs = System.currentTimeMillis() - genStartMs;
                logLine("[bmoe] DONE tok=" + toks + " tok_s=" + tps + " prefill_s=" + pref
                        + " hit=" + lastCacheHitPct + "% n_prompt=" + d.optInt("n_prompt", -1)
                        + " cancelled=" + d.optBoolean("cancelled", false));
                // 汇总统计 JSON，随 onGenDone 交给调用方
                String statsJson = "{"
                        + "\"completion_tokens\":" + toks + ","
                        + "\"total_ms\":" + totalMs + ","
                        + "\"first_token_ms\":" + Math.max(0, firstTokMs) + ","
                        + "\"tok_s\":" + (tps >= 0 ? tps : 0) + ","
                        + "\"cache_hit_pct\":" + (lastCacheHitPct >= 0 ? lastCacheHitPct : 0) + ","
                        + "\"load_s\":" + loadS + ","
                        + "\"prefill_s\":" + (pref >= 0 ? pref : 0)
                        + (d.optBoolean("cancelled", false) ? ",\"aborted\":true" : "")
                        + "}";
                // Negative sentinels are reported as 0, except load_s, which is passed through as
                // is and is -1 if READY lacked it. "200" is the success status.
                if (c != null) c.onGenDone("200", statsJson);
                break;
            }
            case "ERROR": {
                boolean fat = d.optBoolean("fatal", false);
                String msg = d.optString("msg", "unknown");
                logLine("[bmoe] ERROR fatal=" + fat + " msg=" + msg);
                // A non-fatal ERROR outside a generation is only logged. During a generation it
                // ends the request with status "ERR".
                if (generating) {
                    generating = false;
                    if (c != null) c.onGenDone("ERR", "{\"error\":\"" + jsonEscapeLite(msg) + "\"}");
                }
                // A fatal error is reported as engine state 3 even if the process keeps running.
                if (fat && c != null) c.onEngineState(3, msg);
                break;
            }
            default:
                logLine("[bmoe:" + evt + "] " + d);
                break;
        }
    }

    /** 转义外发 JSON 的 msg 字段（只处理 " / \ / 换行）。 */
    static String jsonEscapeLite(String s) {
        if (s == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled
        // again. Example: a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }

    private void startPump(final InputStream src, final boolean isErr) {
        Thread t = new Thread(() -> {
            // readLine returns null at EOF when the child closes the stream, which ends the loop
            // and the thread.
            BufferedReader r = new BufferedReader(new InputStreamReader(src, StandardCharsets.UTF_8), 16 * 1024);
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    if (isErr) logLine("[bmoe:err] " + line);
                    else handleLine(line);
                }
            } catch (IOException ignored) {
                // 流关闭/进程退出 → 结束
            } finally {
                try { r.close(); } catch (IOException ignored) {}
            }
        }, isErr ? "bmoe-err-pump" : "bmoe-out-pump");
        // Daemon threads do not keep the JVM alive if a pump is still blocked in readLine.
        t.setDaemon(true);
        t.start();
    }

    private void startWaiter(final Process p) {
        Thread t = new Thread(() -> {
            int code;
            // -999 marks an interrupted wait, since no real exit code was read.
            try { code = p.waitFor(); } catch (InterruptedException e) { code = -999; }
            // A deliberate stop() sets stopping first, so the caller is not told the engine died
            // when it asked for the exit.
            if (stopping.get()) return;
            logLine("[bmoe] 进程退出 exitCode=" + code);
            readySeen = false;
            Callbacks c = cb;
            if (c != null) c.onEngineDied(code);
        }, "bmoe-waiter");
        t.setDaemon(true);
        t.start();
    }

    private void startReadyWatchdog() {
        Thread t = new Thread(() -> {
            // Checks once a second and ends quietly if stop() runs, READY arrives or the process
            // exits, leaving that last case to the waiter.
            long deadline = System.currentTimeMillis() + READY_TIMEOUT_MS;
            while (System.currentTimeMillis() < deadline) {
                if (stopping.get()) return;
                if (readySeen) return;
                Process p = proc;
                if (p == null || !p.isAlive()) return;   // 进程已退出，由 waiter 处理
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
            if (!stopping.get() && !readySeen) {
                logLine("[bmoe] 300s 未就绪（冷加载可慢属正常，超时放弃）");
                Callbacks c = cb;
                if (c != null) c.onEngineState(3, "bmoe 加载超时（300s）");
                // stop() sets stopping, so the waiter that sees this exit does not also fire
                // onEngineDied.
                stop();
            }
        }, "bmoe-ready-watchdog");
        t.setDaemon(true);
        t.start();
    }

    /** 写一行到 stdin（末尾补换行），失败返回 false。 */
    private boolean writeStdin(String json) {
        // Locking here also serializes cancel(), which is not synchronized, against generate() and
        // stop().
        synchronized (this) {
            if (proc == null) return false;
            try {
                if (stdin == null) {
                    // Created lazily, so the first write after launch() wraps the new process's
                    // stdin.
                    stdin = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8), 16 * 1024);
                }
                stdin.write(json);
                stdin.write("\n");
                // Flushed after every line; the engine reads line by line and would not see a
                // request left in the buffer.
                stdin.flush();
                return true;
            } catch (IOException e) {
                logLine("[bmoe stdin] " + e.getClass().getSimpleName());
                return false;
            }
        }
    }

    private void logLine(String s) {
        // Appends the message plus one newline as a char array, with the length passed explicitly.
        if (log != null) log.append((s + "\n").toCharArray(), s.length() + 1);
    }

    /* ===== 小工具 ===== */

    /**
     * 把透传字符串拼成完整 argv：可执行路径, ...透传参, {@code {MODEL}}→modelPath；
     * threads&gt;0 时改写/补上 {@code --threads N}，threads&lt;=0 时去掉透传的 {@code --threads} 及其值。
     *
     * <p>透传参分词用 {@link LlamaServerManager#splitArgs}。</p>
     */
    static String[] buildCommand(String execPath, String extraArgs, String modelPath, int threads) {
        // {MODEL} is replaced only when it is a whole token after splitting, not when it is part
        // of a longer one.
        String[] extra = LlamaServerManager.splitArgs(extraArgs);
        List<String> argv = new ArrayList<>(extra.length + 4);
        argv.add(execPath);
        boolean sawThreads = false;
        for (int i = 0; i < extra.length; i++) {
            String t = extra[i];
            if ("{MODEL}".equals(t)) { argv.add(modelPath); continue; }
            // Example: "-m {MODEL} --threads 2" with threads 4 gives exec -m <modelPath> --threads
            // 4. With threads 0 it gives exec -m <modelPath>.
            if ("--threads".equals(t) && threads > 0) {
                sawThreads = true;
                argv.add(t);
                if (i + 1 < extra.length) {
                    i++;
                    argv.add(String.valueOf(threads));
                }
                continue;
            }
            // The skip drops the flag and also the next token, which is taken to be its value.
            if ("--threads".equals(t) && threads <= 0) { i++; continue; }
            argv.add(t);
        }
        // threads>0 且透传未含 --threads → 补上
        if (threads > 0 && !sawThreads) {
            argv.add("--threads");
            argv.add(String.valueOf(threads));
        }
        return argv.toArray(new String[0]);
    }

    /* ===== bmoe 闭包 .so 链接目录（cache/bmoe-libs/）=====
     * 把 nativeLibDir 下的 lbm* / libbmoecli* 以及几个可读的 DSP 相关库符号链接到 cache/bmoe-libs/，
     * 返回该目录供 LD_LIBRARY_PATH 使用。
     *
     * <p>返回 null = 没有建立任何链接、nativeLibDir 无法列出或出错 → 调用方退回 nativeLibDir。 */
    static String linkClosureDir(File cacheDir, String nativeLibDir) {
        // Any exception, including a symlink that cannot be created in the first loop, returns
        // null so launch() falls back to nativeLibDir.
        try {
            // 先确保闭包库齐全（nativeLibDir 缺库时从 APK 提取到 cache/bmoe-libs/）
            ensureBmoeClosureLibs(new File(nativeLibDir), cacheDir);

            Path dir = new File(cacheDir, "bmoe-libs").toPath();
            Files.createDirectories(dir);
            File nativeDir = new File(nativeLibDir);

            boolean linked = false;   // 建立/确认过至少一个链接才返回目录
            String[] names = nativeDir.list();
            if (names == null) return null;
            for (String n : names) {
                if (n.startsWith("lbm") || n.startsWith("libbmoecli")) {
                    Path link = dir.resolve(n);
                    Path target = new File(nativeDir, n).toPath();
                    boolean ok = false;
                    try {
                        // An existing link is kept only if it already points at this exact target;
                        // otherwise it is deleted and recreated.
                        ok = Files.isSymbolicLink(link) && target.equals(Files.readSymbolicLink(link));
                    } catch (IOException ignored) {}
                    if (!ok) {
                        try { Files.deleteIfExists(link); } catch (IOException ignored) {}
                        Files.createSymbolicLink(link, target);
                    }
                    linked = true;
                }
            }

            // DSP 相关库：nativeLibDir 下可读才链接，链接失败忽略
            String[] liblinks = {"libcdsprpc.so", "vendor.qti.hardware.dsp-V1-ndk.so", "libdmabufheap.so", "libvmmem.so", "libhardware.so"};
            for (String libName : liblinks) {
                File realLib = new File(nativeDir, libName);
                // Files that cannot be read are skipped; extracted copies of them, if any, remain
                // in the directory.
                if (!realLib.canRead()) continue;
                Path link = dir.resolve(libName);
                Path target = realLib.toPath();
                boolean ok = false;
                try {
                    ok = Files.isSymbolicLink(link) && target.equals(Files.readSymbolicLink(link));
                } catch (IOException ignored) {}
                if (!ok) {
                    try { Files.deleteIfExists(link); } catch (IOException ignored) {}
                    try { Files.createSymbolicLink(link, target); } catch (IOException ignored) {}
                    // linked is set only when the link was recreated. An existing correct link
                    // here does not make the directory count as used on its own.
                    linked = true;
                }
            }

            return linked ? dir.toString() : null;
        } catch (Throwable t) {
            return null;   // 建链失败 → 退回 nativeLibDir
        }
    }

    // ===== bmoe 闭包自提取 =====
    // nativeLibDir 下缺任一闭包库时，从 APK 的 lib/arm64-v8a/ 提取缺失的库到 cache/bmoe-libs/。
    // 先写 .tmp 再 rename 到最终名；全部成功才写 .stamp 戳记（戳记值由 APK mtime、uid、versionCode 组合），
    // 戳记与当前值相同时跳过。失败只打印，不抛出。
    private static void ensureBmoeClosureLibs(File libDir, File cacheDir) {
        final String tag = "[bmoe-extract] ";
        String[] libs = {"lbmggml.so", "lbmggml-base.so", "lbmggml-cpu.so", "lbmllama.so", "lbmllama-common.so",
            "libcdsprpc.so", "vendor.qti.hardware.dsp-V1-ndk.so",
            "libdmabufheap.so", "libvmmem.so",
            "libhardware.so"};
        try {
            boolean ok = true;
            // Extraction is needed only if some library is unreadable in nativeLibDir; when all
            // are present, the stamp is never checked.
            for (String s : libs) if (!new File(libDir, s).canRead()) { ok = false; break; }
            if (ok) return;   // nativeLibDir 已齐全，无需提取
            File outDir = new File(cacheDir, "bmoe-libs");
            long apkMtime = new File(AppCtx.get().getApplicationInfo().sourceDir).lastModified();
            // The stamp value is stored as the mtime of the .stamp file, not as file content.
            long stampV = apkMtime ^ ((long) android.os.Process.myUid() << 24) ^ getAppVersionCode();
            File stamp = new File(outDir, ".stamp");
            // Skips extraction when the stamp exists and its mtime equals the current value.
            if (stamp.canRead() && stamp.lastModified() == stampV) return;

            // Opens the installed APK as a zip and reads entries under lib/arm64-v8a/.
            ZipFile zip = new ZipFile(new File(AppCtx.get().getApplicationInfo().sourceDir));
            int missing = 0;
            try {
                outDir.mkdirs();
                for (int i = 0; i < libs.length; i++) {
                    String name = libs[i];
                    File final_ = new File(outDir, name);
                    if (new File(libDir, name).canRead()) continue;   // nativeLibDir 已有该库
                    ZipEntry ze = zip.getEntry("lib/arm64-v8a/" + name);
                    // Libraries absent from the APK count as failures, which blocks the stamp so
                    // the next launch tries again.
                    if (ze == null) { missing++; continue; }
                    File tmp = new File(outDir, name + ".tmp");
                    try (InputStream is = zip.getInputStream(ze); FileOutputStream fos = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[65536]; int n;
                        while ((n = is.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                    // Each file is copied to .tmp first and only then renamed over the old copy,
                    // so an interrupted copy does not leave a half-written file under the final
                    // name.
                    final_.delete();
                    boolean rn = tmp.renameTo(final_);
                    if (rn) final_.setLastModified(stampV);
                    if (!rn) { tmp.delete(); missing++; }   // rename 失败丢 tmp，算缺失
                }
            } finally {
                zip.close();
            }
            // The stamp is written only when every missing library was extracted; otherwise it
            // stays absent and extraction reruns next time.
            if (missing == 0) {
                stamp.delete();
                if (!stamp.createNewFile()) throw new IOException("stamp create failed");
                stamp.setLastModified(stampV);                // 全部成功 → 写戳记（下次跳过）
            } else {
                System.out.println(tag + "closure self-extract incomplete: " + missing + " failed");
            }
        } catch (Throwable t) {
            System.out.println(tag + "closure self-extract failed: " + t);
        }
    }

    /** 取应用 versionCode（失败返回 0），参与戳记计算。 */
    private static long getAppVersionCode() {
        try {
            // Uses the int versionCode field; any failure gives 0, which still yields a stamp
            // value.
            return AppCtx.get().getPackageManager().getPackageInfo(AppCtx.get().getPackageName(), 0).versionCode;
        } catch (Throwable t) { return 0; }
    }
}
