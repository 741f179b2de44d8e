/*
 * Manages GGUF model files in the app's files/models directory: listing, deleting, downloading
 * from a URL and importing from a local path. Downloads and imports run on a daemon thread. Each
 * start method checks and sets the busy flag before it spawns the thread, and the worker clears
 * the flag in finally. Workers write progress into volatile fields that statusJson serializes.
 * They push that JSON to the Notifier at most about every 600 ms, once per finished shard, and on
 * done or error. A download fetches each shard named by the -NNNNN-of-NNNNN pattern, retrying and
 * resuming through a .part file before renaming it.
 */
package com.selrorio.npullm;

import android.content.Context;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 设备端 bmoe 模型管理（下载 / 导入 / 状态 / 删除）。
 * 下载支持 .part 断点续传、多分片逐片下载与首片 GGUF 魔数校验；
 * 进度经 Notifier 以 JSON 回调。
 */
final class BmoeModelManager {

    /**
     * get creates it once from the application context, so passing an Activity context does not
     * keep that Activity referenced.
     */
    private static volatile BmoeModelManager sInstance;

    static synchronized BmoeModelManager get(Context ctx) {
        if (sInstance == null) {
            sInstance = new BmoeModelManager(ctx.getApplicationContext());
        }
        return sInstance;
    }

    /** 进度状态回调。 */
    interface Notifier {
        /** statusJson 为下载中间态（busy/phase/idx/count/name/bytes/total[/error]）。 */
        void onDlStatus(String statusJson);
    }

    /**
     * Copied into a local in notifyStatus; when null, progress can only be read by calling
     * statusJson.
     */
    private volatile Notifier notifier;

    void setNotifier(Notifier n) {
        notifier = n;
    }

    // ---- 状态（单线程写、多线程读 volatile）----
    private volatile boolean busy = false;
    private volatile String phase = "idle"; // idle / download / import / done / error
    /**
     * idx is the one-based shard in progress and count the total shard count; an import sets both
     * to 1.
     */
    private volatile int idx = 0;
    private volatile int count = 0;
    private volatile String name = "";
    private volatile long bytes = 0L;
    private volatile long total = 0L;
    private volatile String error = "";

    private final Context ctx;

    private BmoeModelManager(Context ctx) {
        this.ctx = ctx;
    }

    // ============================================================
    // 静态工具
    // ============================================================

    /** 模型目录（/files/models），不存在自动建。 */
    static File modelsDir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "models");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * 模型路径解析：去掉 "__bmoe__" 前缀；绝对路径原样用；
     * 相对的 .gguf 文件名拼 modelsDir。返回可读路径，非法/缺失 → null。
     */
    static String resolveModelPath(File modelsDir, String path) {
        if (path == null) return null;
        // Strips the 8-character prefix. Relative names must end in .gguf and are looked up in
        // modelsDir, while absolute paths skip the extension check; e.g. "__bmoe__m.gguf" resolves
        // to modelsDir/m.gguf if that file is readable.
        if (path.startsWith("__bmoe__")) path = path.substring(8);
        File f = new File(path);
        if (!f.isAbsolute()) {
            if (!GGUF.matcher(path).find()) return null;
            f = new File(modelsDir, path);
        }
        return f.canRead() ? f.getPath() : null;
    }

    static String resolveModelPath(Context ctx, String path) {
        return resolveModelPath(modelsDir(ctx), path);
    }

    /** URL 末段文件名（去 query、去目录；兼容反斜杠）。 */
    static String urlFileName(String url) {
        String u = url != null ? url : "";
        int q = u.indexOf('?');
        if (q >= 0) u = u.substring(0, q);
        // Takes the later of the two separators; without any separator the whole string is the
        // name, e.g. "a/b/m.gguf?x=1" gives "m.gguf".
        int s = Math.max(u.lastIndexOf('/'), u.lastIndexOf('\\'));
        return s >= 0 ? u.substring(s + 1) : u;
    }

    private static final Pattern SHARD =
            Pattern.compile("-(\\d{5})-of-(\\d{5})\\.gguf$", Pattern.CASE_INSENSITIVE);

    /** 从文件名读总分片数（"-00001-of-00003.gguf" → 3），非分片文件返回 1。 */
    static int totalShards(String filename) {
        Matcher m = SHARD.matcher(filename != null ? filename : "");
        if (m.find()) return Integer.parseInt(m.group(2));
        return 1;
    }

    /** 用第 shard 片替换文件名里的分片序号（"-00002-of-00002.gguf" 形态）。 */
    static String shardUrl(String url, int shard) {
        String fname = urlFileName(url);
        Matcher m = SHARD.matcher(fname);
        if (!m.find()) return url;
        String repl = "-" + String.format(Locale.US, "%05d", shard) + "-of-" + m.group(2) + ".gguf";
        String shardFile = fname.substring(0, m.start()) + repl;
        // Keeps everything before the file name by cutting fname's length off the end of url.
        return url.substring(0, url.length() - fname.length()) + shardFile;
    }

    private static final Pattern GGUF = Pattern.compile("\\.gguf$", Pattern.CASE_INSENSITIVE);

    /** 下载地址校验：http 开头 + 文件名 .gguf 结尾。 */
    static boolean validModelUrl(String url) {
        // Only the prefix "http" is checked, which also admits https; the .gguf test runs on the
        // file name with its query removed.
        return url != null && url.startsWith("http") && GGUF.matcher(urlFileName(url)).find();
    }

    /** 字节人类可读（KB/MB/GB）。 */
    static String humanBytes(long n) {
        // The thresholds are powers of two: 1572864 bytes prints "1.5 MB", and anything under 1
        // MiB is shown in whole KB, e.g. 1536 prints "2 KB".
        if (n >= (1L << 30)) return String.format(Locale.US, "%.2f GB", n / 1073741824.0);
        if (n >= (1L << 20)) return String.format(Locale.US, "%.1f MB", n / 1048576.0);
        return String.format(Locale.US, "%.0f KB", n / 1024.0);
    }

    /**
     * 模型列表 JSON：
     * {"models":[{name,sizeBytes,path}], "freeBytes":N}。
     */
    static String listJson(Context ctx) {
        File dir = modelsDir(ctx);
        StringBuilder sb = new StringBuilder("{\"models\":[");
        boolean first = true;
        File[] files = dir.listFiles();
        // freeBytes is the space available on the filesystem holding the models directory, even
        // when no model is listed.
        long freeBytes = new StatFs(dir.getPath()).getAvailableBytes();
        if (files != null) {
            for (File f : files) {
                // Skips directories and non-.gguf entries, such as leftover ".gguf.part" files.
                if (!GGUF.matcher(f.getName()).find() || !f.isFile()) continue;
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"name\":\"").append(jsonEsc(f.getName())).append("\",")
                        .append("\"sizeBytes\":").append(f.length()).append(',')
                        .append("\"path\":\"").append(jsonEsc(f.getPath())).append("\"}");
            }
        }
        sb.append("],\"freeBytes\":").append(freeBytes).append('}');
        return sb.toString();
    }

    /** 删除模型目录下的指定文件。 */
    static String delete(Context ctx, String name) {
        File f = new File(modelsDir(ctx), name);
        // Refuses names containing a slash or equal to "..", so only a direct child of the models
        // directory is deleted; the answer is a JSON object with ok true or false.
        if (!f.getPath().startsWith(modelsDir(ctx).getPath()) || name.contains("/") || name.equals("..")) {
            return "{\"ok\":false,\"error\":\"bad name\"}";
        }
        boolean ok = f.delete();
        return "{\"ok\":" + ok + "}";
    }

    // ============================================================
    // 下载 / 导入（异步；同一时间只允许一个任务）
    // ============================================================

    /** 起守护下载线程。 @return 错误串(null=已受理)。 */
    String startDownload(String url) {
        // Returns a message on rejection. On acceptance it resets the progress fields before the
        // thread starts, so the first status already reads phase download.
        if (busy) return "已有任务进行中";
        if (!validModelUrl(url)) return "URL 必须以 .gguf 结尾";
        busy = true;
        phase = "download";
        error = "";
        bytes = 0;
        total = 0;
        String firstName = urlFileName(url);
        name = firstName;
        // The shard count comes from the URL's own file name; a plain .gguf name gives 1.
        count = totalShards(firstName);
        Thread t = new Thread(() -> runDownload(url), "bmoe-dl");
        t.setDaemon(true);
        t.start();
        return null;
    }

    private void runDownload(String url) {
        try {
            File dir = modelsDir(ctx);
            // Shards are fetched in order 1..count; any exception stops the remaining shards and
            // is reported as phase error, using the message or else the exception class name.
            for (int i = 1; i <= count; i++) {
                idx = i;
                String shardUrl = shardUrl(url, i);
                String shardName = urlFileName(shardUrl);
                name = shardName;
                File target = new File(dir, shardName);
                File part = new File(dir, shardName + ".part");
                bytes = downloadOne(shardUrl, target, part, i == 1);   // 与 total 一样按本片计
                notifyStatus();
            }
            phase = "done";
            notifyStatus();
        } catch (Throwable ex) {
            phase = "error";
            error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            notifyStatus();
        } finally {
            // Cleared in finally so that a failed run still lets the next start call proceed.
            busy = false;
        }
    }

    /** 单个分片下载，最多尝试 4 次：每次按 .part 长度 Range 续传。返回本片累计字节数。 */
    private long downloadOne(String url, File target, File part, boolean front) throws IOException {
        IOException last = null;
        long n;
        // A failed attempt keeps its .part so the next one resumes. The wait is 1500 ms × attempt,
        // i.e. 1.5, 3, 4.5 and 6 s, including after the last failure.
        for (int attempt = 1; attempt <= 4; attempt++) {
            // 首片每次从文件开头下载时都校验 GGUF 魔数（续传时开头已校验过）。
            try {
                n = downloadAttempt(url, part, front);
                // An existing file with the final name is removed so the rename can take its
                // place; a failed rename is thrown as an IOException and retried like a network
                // error.
                if (target.exists()) target.delete();
                if (!part.renameTo(target)) throw new IOException("rename .part 失败");
                return n;
            } catch (IOException ex) {
                last = ex;
                long keep = part.exists() ? part.length() : 0L;
                if (keep > 0) {
                    log("[bmoe-dl] 分片重试 " + attempt + " 断点=" + humanBytes(keep) + " err=" + last);
                }
                try {
                    Thread.sleep(1500L * attempt);
                } catch (InterruptedException ignored) {
                    // An interrupt stops further attempts, and the last error is rethrown.
                    break;
                }
            }
        }
        throw (last != null ? last : new IOException("下载失败"));
    }

    /** 单次下载尝试（可续传）：.part 存在则发 Range 续传。返回累计字节数（含已有）。 */
    private long downloadAttempt(String url, File part, boolean verifyMagic) throws IOException {
        // resume is the current .part length; when it is zero no Range header is sent.
        long resume = part.exists() ? part.length() : 0L;
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            if (resume > 0) conn.setRequestProperty("Range", "bytes=" + resume + "-");
            int code = conn.getResponseCode();
            // 206=Range 续传成功；200=服务器忽略 Range 整包重下；其余错误。
            if (code == 206) {
                in = conn.getInputStream();
            } else if (code == 200) {
                in = conn.getInputStream();
                // The server sent the whole file, so resume resets to 0 and the .part is reopened
                // without append, overwriting the old bytes.
                resume = 0;
            } else if (code == 416 && resume > 0) {
                return resume;   // .part 已是整片（下完未及改名）
            } else if (code == 416) {
                throw new IOException("HTTP 416（分片已完整或区间错）");
            } else {
                throw new IOException("HTTP " + code);
            }
            long contentLen = conn.getContentLength();
            // total becomes the full shard size, e.g. 300 MB held plus 700 MB Content-Length gives
            // 1000 MB; an unknown length (-1) leaves total unchanged.
            if (contentLen > 0) total = contentLen + resume;
            out = new FileOutputStream(part, resume > 0);
            byte[] buf = new byte[262144];
            int n;
            long outN = resume;
            // 只有从文件开头下载时才能校验魔数
            boolean magicChecked = !(verifyMagic && resume <= 0);
            long lastNotify = 0L;
            while ((n = in.read(buf)) > 0) {
                if (!magicChecked) {
                    // Compares only the first chunk's first four bytes as ASCII; a mismatch throws
                    // an IOException, which downloadOne treats as a failed attempt.
                    String head = new String(buf, 0, Math.min(4, n), StandardCharsets.US_ASCII);
                    if (!"GGUF".equals(head)) throw new IOException("不是 GGUF 文件（魔数不符）");
                    magicChecked = true;
                }
                out.write(buf, 0, n);
                outN += n;
                bytes = outN;
                long now = System.currentTimeMillis();
                // bytes is updated every chunk, but Notifier callbacks are limited to one per 600
                // ms.
                if (now - lastNotify > 600) {
                    notifyStatus();
                    lastNotify = now;
                }
            }
            // Includes the resumed prefix, so the result equals the full .part length.
            return outN;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    /** 本机 .gguf 导入（先尝试 rename，失败则复制）。 @return 错误串(null=已受理)。 */
    String startImport(String path) {
        if (busy) return "已有任务进行中";
        File f = new File(path);
        if (!f.isFile() || !GGUF.matcher(f.getName()).find()) return "请选择 .gguf 文件";
        File dir = modelsDir(ctx);
        long availableBytes = new StatFs(dir.getPath()).getAvailableBytes();
        // Requires the file size plus a 64 MiB margin, e.g. a 4 GiB model needs 4 GiB + 64 MiB
        // free; otherwise it returns a message with both sizes and starts nothing.
        if (availableBytes < f.length() + (64L << 20)) {
            return "空间不足：需 " + humanBytes(f.length()) + "，可用 "
                    + humanBytes(availableBytes) + "（导入完成后请删除原文件释放空间）";
        }
        busy = true;
        phase = "import";
        error = "";
        name = f.getName();
        count = 1;
        idx = 1;
        Thread t = new Thread(() -> runImport(f), "bmoe-import");
        t.setDaemon(true);
        t.start();
        return null;
    }

    private void runImport(File src) {
        try {
            File dest = new File(modelsDir(ctx), src.getName());
            // A destination with the same name and equal length is taken as already imported and
            // reported done without copying.
            if (dest.exists() && dest.length() == src.length()) {
                phase = "done";
                name = dest.getName();
                total = dest.length();
                bytes = total;
                notifyStatus();
                return;
            }
            boolean ok = false;
            try {
                // Rename moves the file when source and destination share a filesystem; a false
                // result or an exception falls back to copying, which leaves the source in place.
                ok = src.renameTo(dest);
            } catch (Throwable ignored) {
            }
            if (!ok) {
                total = src.length();
                bytes = 0;
                InputStream in = new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest);
                boolean copied = false;
                try {
                    byte[] buf = new byte[524288];
                    int n;
                    long outN = 0;
                    long lastNotify = 0L;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        outN += n;
                        bytes = outN;
                        long now = System.currentTimeMillis();
                        if (now - lastNotify > 600) {
                            notifyStatus();
                            lastNotify = now;
                        }
                    }
                    copied = true;
                } finally {
                    try { in.close(); } catch (IOException ignored) {}
                    try { out.close(); } catch (IOException ignored) {}
                    if (!copied) dest.delete();   // 复制中断：不留半截模型
                }
            }
            // bytes and total are both set to the final file size, so progress reads as complete.
            phase = "done";
            total = dest.length();
            bytes = total;
            name = dest.getName();
            notifyStatus();
            log("[bmoe-import] 完成 " + name + (ok ? "（rename）" : "（复制完成；原文件未删除，可手动清理）"));
        } catch (Throwable ex) {
            phase = "error";
            error = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
            notifyStatus();
        } finally {
            busy = false;
        }
    }

    // ---- 进度序列化 ----

    /** 进度 JSON（含 busy/phase/idx/count/name/bytes/total[/error]）。 */
    String statusJson() {
        StringBuilder sb = new StringBuilder("{\"busy\":").append(busy)
                .append(",\"phase\":\"").append(phase).append('"')
                .append(",\"idx\":").append(idx)
                .append(",\"count\":").append(count)
                .append(",\"name\":\"").append(jsonEsc(name)).append('"')
                .append(",\"bytes\":").append(bytes)
                .append(",\"total\":").append(total);
        // Starts reset error to empty, so an earlier failure does not appear in a new task's
        // status.
        if (error != null && !error.isEmpty()) {
            sb.append(",\"error\":\"").append(jsonEsc(error)).append('"');
        }
        sb.append('}');
        return sb.toString();
    }

    // ---- 小工具 ----

    private void notifyStatus() {
        Notifier n = notifier;
        if (n != null) n.onDlStatus(statusJson());
    }

    private void log(String msg) {
        Log.i("npullm", msg);
    }

    /** JSON 字符串最小转义（\\ " \n \r）。 */
    static String jsonEsc(String s) {
        // null becomes an empty string, so callers can append the result directly inside quotes.
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
