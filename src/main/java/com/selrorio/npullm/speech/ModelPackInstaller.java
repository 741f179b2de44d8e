/*
 * Imports a speech model pack, either an archive chosen through the Storage Access Framework or a
 * whole document tree, and installs it as the active model for a kind. Each start method resets
 * the shared static progress fields, then hands the work to a daemon worker. PackWorker copies the
 * archive to a temp file, checks its first two bytes and runs the zip or tar.gz unpacker;
 * DirWorker copies the tree recursively. Both workers end in commit, which finds the model root,
 * validates it, moves it under the kind directory and marks it active. Progress, error text and
 * the installed name live only in static volatile fields that status reads, so every import shares
 * them. A Context must reach init, directly or through a start method, before status or commit can
 * use one.
 */
package com.selrorio.npullm.speech;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模型包（zip / tar.gz，或一个目录）→ 解包 → 校验 → 安装到 SpeechConfig.kindDir(kind)/<name>/，
 * 并把它设为当前启动用的模型。
 *
 * 全部在后台线程做，进度放在静态 volatile 字段里，UI 轮询 {@link #status(String)}。
 *
 * <p><b>快失败</b>：magic 不对直接抛 Exception；校验不齐直接抛 Exception 并删临时目录。</p>
 *
 * <p><b>安全（解包期）</b>：每个 zip / tar 条目都过 {@link #safeChild}（拒绝 ".." 穿越）；
 * tar 只还原普通文件 + 目录，其他类型的条目（包括链接）一律跳过。</p>
 *
 * <p><b>长文件名</b>：tar 的 pax 扩展头 / GNU LongLink 头先读出真正的路径，再用到紧随其后的那条条目上，
 * 这样超过 100 字节或带 UTF-8 字符的路径也能正确落盘。</p>
 */
public final class ModelPackInstaller {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private ModelPackInstaller() {}

    /**
     * Values written to phase: a pack import goes import, then extract, then done or error; a
     * directory import skips extract. status returns the string unchanged.
     */
    public static final String PHASE_IDLE = "idle";
    public static final String PHASE_IMPORT = "import";   // 从 SAF 流式拷到临时文件
    public static final String PHASE_EXTRACT = "extract";  // 解包到临时目录
    public static final String PHASE_DONE = "done";
    public static final String PHASE_ERROR = "error";

    /** 当前阶段（volatile）：UI 轮询驱动进度条。 */
    public static volatile String phase = PHASE_IDLE;
    /**
     * PackWorker resets this to 0 once the copy finishes, so during extract it counts uncompressed
     * bytes written, which can exceed total.
     */
    public static volatile long bytes = 0;      // 当前阶段已处理的字节数
    /**
     * Only PackWorker sets this, to the copied archive's length; during the import phase and for
     * directory imports it stays 0.
     */
    public static volatile long total = 0;      // 压缩包总字节数
    /**
     * Holds msg(t) of the last failure; cleared by reset and by a successful commit.
     */
    public static volatile String error = "";
    /**
     * Set only by a successful commit; reset clears it at the start of every import.
     */
    public static volatile String lastName = "";   // 最近导入成功的模型名

    /**
     * Stored as the application context so the static field does not keep an Activity alive;
     * status and commit read it.
     */
    private static Context app;

    /** 记下 Context。幂等。 */
    public static void init(Context context) {
        // A null context leaves the stored value untouched, and repeated calls just overwrite it.
        if (context != null) app = context.getApplicationContext();
    }

    /**
     * 启动"导入模型包"：后台把 uri（SAF 文件选择器给的 content://）流式拷到临时文件 → 解包 → 校验 →
     * 安装 → 设为当前模型。立即返回，UI 轮询 {@link #status(String)} 驱动进度条。
     *
     * @param uri  SAF content:// —— 模型包文件（.zip / .tar.gz / .tgz）
     * @param kind "stt" / "tts"
     * @return null = 已启动；非 null = 未选择文件时的提示
     */
    public static String startPackImport(Context context, Uri uri, String kind) {
        // init runs before the null check; with a null context it does nothing.
        init(context);
        if (context == null || uri == null) return "未选择文件";
        final String k = SpeechConfig.kindOf(kind);
        // The reset happens before the thread starts, so a poll made right after this returns
        // already sees the import phase with error and lastName cleared.
        reset(PHASE_IMPORT);
        // Passing the application context keeps the worker from holding the caller's Activity; as
        // a daemon thread it does not hold the VM open.
        Thread t = new Thread(new PackWorker(context.getApplicationContext(), uri, k), "speech-pack-import");
        t.setDaemon(true);
        t.start();
        return null;
    }

    /**
     * 启动"从目录导入"：后台递归拷贝 treeUri（SAF 目录树的 content://）到临时目录 → 校验 → 安装 → 设为当前模型。
     * 立即返回，UI 轮询 {@link #status(String)} 驱动进度条。
     */
    public static String startDirImport(Context context, Uri treeUri, String kind) {
        init(context);
        if (context == null || treeUri == null) return "未选择目录";
        final String k = SpeechConfig.kindOf(kind);
        reset(PHASE_IMPORT);
        // Same flow as startPackImport, but there is no extract phase: phase stays import until
        // commit sets done or the worker sets error.
        Thread t = new Thread(new DirWorker(context.getApplicationContext(), treeUri, k), "speech-dir-import");
        t.setDaemon(true);
        t.start();
        return null;
    }

    /**
     * Each field is a separate volatile write, so a poller can briefly see a mix of old and new
     * values.
     */
    static void reset(String p) {
        phase = p; bytes = 0; total = 0; error = ""; lastName = "";
    }

    /**
     * 当前模型包 + 所有已导入模型。kind = "stt" / "tts"。
     *
     * <p>返回 JSON：
     * <pre>{"phase":"idle","name":"...","family":"vits","family_label":"...",
     *       "ready":true,"speakers":174,"dir":"...","files":[{"label":"model*.onnx","ok":true},...],
     *       "models":[{"name":"...","family":"vits","ready":false,"active":true,"size_mb":120},...],
     *       "bytes":0,"total":0,"error":""}</pre>
     *
     * <p>{@code ready} 表示当前模型是否就绪；{@code files} 列出必要文件各自是否齐全；
     * {@code models} 列所有已导入模型。
     *
     * <p>还没有 Context 时只给 {@code phase/bytes/total/error} 加 {@code ready=false/files=[]/models=[]}。
     */
    public static synchronized String status(String kind) {
        // Reads app once so that the null check and every later use see the same Context.
        final Context c = app;
        final String k = SpeechConfig.kindOf(kind);
        JSONObject o = new JSONObject();
        try {
            o.put("phase", phase);
            o.put("bytes", bytes);
            o.put("total", total);
            o.put("error", error);
            // Without a Context, only the progress fields and empty lists are reported, because no
            // directories can be resolved.
            if (c == null) {
                o.put("ready", false);
                o.put("models", new JSONArray());
                o.put("files", new JSONArray());
                return o.toString();
            }
            final File dir = SpeechConfig.activeDir(c, k);
            final String name = SpeechConfig.activeName(c, k);
            final ModelManifest mf = ModelManifest.load(dir);
            // The manifest's family wins when it is non-empty; otherwise the family is detected
            // from the files. commit and listModels apply the same rule.
            final String fam = (mf != null && mf.family.length() > 0) ? mf.family : ModelManifest.detectFamily(dir, k);
            o.put("name", name);
            o.put("family", fam);
            o.put("family_label", ModelManifest.familyLabel(fam));
            o.put("ready", dir != null && ModelManifest.ready(dir, k));
            o.put("speakers", mf != null ? mf.speakers : 0);
            o.put("dir", dir == null ? "" : dir.getAbsolutePath());
            // 必要文件清单 + 各自就绪状态
            JSONArray files = new JSONArray();
            if (dir != null) {
                // Each row's ok flag is an exact string match against the entries of missing, so a
                // row is ok unless missing holds that same label.
                final String[] missing = ModelManifest.missing(dir, fam, mf);
                // 固定要看的必要文件（model*.onnx + tokens；VITS 另加 lexicon + dict/）
                final List<String> checks = new ArrayList<String>();
                checks.add("model*.onnx");
                checks.add("tokens.txt");
                // For example, family "vits" yields four rows (model*.onnx, tokens.txt,
                // lexicon.txt, dict/); any other family yields only the first two.
                if (ModelManifest.FAMILY_VITS.equals(fam)) {
                    checks.add("lexicon.txt");
                    checks.add("dict/");
                }
                for (int i = 0; i < checks.size(); i++) {
                    final JSONObject f = new JSONObject();
                    final String label = checks.get(i);
                    f.put("label", label);
                    f.put("ok", !contains(missing, label));
                    files.put(f);
                }
            }
            o.put("files", files);
            o.put("models", listModels(c, k));
        } catch (Throwable t) {
            // Any failure drops the partial object and returns hand-built JSON with phase "error",
            // which is why the message goes through esc. This can report error even while an
            // import is still running.
            return "{\"phase\":\"error\",\"error\":\"" + esc(String.valueOf(t)) + "\"}";
        }
        return o.toString();
    }

    /**
     * Linear scan with exact equals; an empty array returns false.
     */
    static boolean contains(String[] arr, String v) {
        for (final String s : arr) if (s.equals(v)) return true;
        return false;
    }

    /** 列出 kindDir 下所有已导入模型目录（跳过普通文件和以 "_" 开头的目录）。 */
    static JSONArray listModels(Context c, String kind) {
        final JSONArray arr = new JSONArray();
        final File root = SpeechConfig.kindDir(c, kind);
        // listFiles returns null when the kind directory is missing or unreadable, which gives an
        // empty list.
        final File[] kids = root.listFiles();
        if (kids == null) return arr;
        final String activeName = SpeechConfig.activeName(c, kind);
        for (final File d : kids) {
            if (!d.isDirectory()) continue;
            if (d.getName().startsWith("_")) continue;  // 跳过 _tmp 等
            // A failure while describing one directory drops only that entry; the other models are
            // still listed.
            try {
                final ModelManifest mf = ModelManifest.load(d);
                final String fam = (mf != null && mf.family.length() > 0) ? mf.family : ModelManifest.detectFamily(d, kind);
                final JSONObject item = new JSONObject();
                item.put("name", d.getName());
                item.put("family", fam);
                item.put("family_label", ModelManifest.familyLabel(fam));
                item.put("speakers", mf != null ? mf.speakers : 0);
                item.put("lang", mf != null ? mf.lang : "");
                item.put("ready", ModelManifest.ready(d, kind));
                // A model is active only when its directory name exactly equals the stored active
                // name.
                item.put("active", d.getName().equals(activeName));
                item.put("size_mb", dirSizeMb(d));
                arr.put(item);
            } catch (Throwable ignored) {}
        }
        return arr;
    }

    /**
     * Subdirectory sizes come back already rounded down to whole megabytes and are scaled back to
     * bytes before being added. For example, a subdirectory holding 1.5 MB contributes 1 MB.
     */
    static long dirSizeMb(File dir) {
        long bytes = 0;
        final File[] kids = dir.listFiles();
        if (kids == null) return 0;
        for (final File k : kids) bytes += k.isDirectory() ? dirSizeMb(k) * 1024L * 1024L : k.length();
        return bytes / (1024 * 1024);
    }

    /** 任意异常 → 人看的一句消息（优先 getMessage；空则用异常类名，绝不留空字符串）。 */
    static String msg(Throwable t) {
        // Used by both workers to fill error, so a failure never leaves error empty.
        final String m = t.getMessage();
        return (m == null || m.length() == 0) ? t.getClass().getSimpleName() : m;
    }

    /**
     * 临时目录树完整就绪后，安装 + 设为当前 + 清状态（"commit"步骤），落盘优先用 rename()，
     * rename() 失败时退化成流式拷贝。失败抛 Exception，成功把终态写 volatile 字段等 UI 轮询。
     */
    static void commit(File extractDir, String kind, String wantName) throws Exception {
        // The model root may sit below extractDir, for example when the archive wraps everything
        // in one top-level folder.
        final File root = scanModelRoot(extractDir);
        if (root == null) throw new Exception("包内找不到 model*.onnx，不是模型包");
        final ModelManifest mf = ModelManifest.load(root);
        final String fam = (mf != null && mf.family.length() > 0) ? mf.family : ModelManifest.detectFamily(root, kind);
        // The checks run in this order: model root, family, TTS family restriction, missing files.
        // The first failure aborts before anything under the kind directory is touched.
        if (fam.length() == 0) throw new Exception("无法识别模型族（本版只支持 VITS / SenseVoice，请确认是 VITS 系或 SenseVoice 系模型）");
        if ("tts".equals(kind) && !ModelManifest.FAMILY_VITS.equals(fam)) {
            throw new Exception("本版 TTS 只支持 VITS 系模型（识别为 "+fam+"）");
        }
        final String[] miss = ModelManifest.missing(root, fam, mf);
        if (miss.length > 0) throw new Exception("模型文件不齐，缺："+join(miss));

        // The name is chosen in this order: manifest name, then wantName (from nameFrom), then a
        // timestamp name; the result is always passed through sanitize.
        String name = (mf != null && mf.name.length() > 0) ? mf.name : wantName;
        if (name == null || name.trim().length() == 0) name = "model-" + System.currentTimeMillis();
        name = sanitize(name);

        final Context c = app;
        final File kdir = SpeechConfig.kindDir(c, kind);
        if (!kdir.isDirectory() && !kdir.mkdirs()) throw new Exception("无法创建模型目录");
        final File finalDir = new File(kdir, name);
        // An existing directory with the same name is deleted first. deleteTree can fall back to
        // deleteOnExit, so the exists check catches a directory that could not be removed now.
        if (finalDir.exists()) {              // 清掉同名旧目录（重导入覆盖）
            deleteTree(finalDir);
            if (finalDir.exists()) throw new Exception("同名模型目录无法替换："+name);
        }
        // renameTo moves the root out of the temp tree; when it fails, the copy-then-delete path
        // gives the same end state. Either way, the worker's final deleteTree only removes what is
        // left in the temp tree.
        if (!root.renameTo(finalDir)) {       // rename 失败（如跨文件系统）→ 退化成 copy
            copyTreeFiles(root, finalDir);
            if (!finalDir.isDirectory()) throw new Exception("模型落盘失败："+name);
            deleteTree(root);
        }
        // The model is marked active only after its files are in place. lastName is written before
        // phase, so a poller that sees done also sees the new name.
        SpeechConfig.setActiveName(c, kind, name);
        lastName = name; total = 0; bytes = 0; phase = PHASE_DONE; error = "";
        // 旧模型目录保留，不删除
    }

    /**
     * Joins with " / "; an empty array gives "".
     */
    static String join(String[] a) {
        final StringBuilder sb = new StringBuilder();
        for (int i=0;i<a.length;i++){ if(i>0)sb.append(" / "); sb.append(a[i]); }
        return sb.toString();
    }

    static String sanitize(String s) {
        // 模型名作为目录名：去掉 / .. 等穿越字符
        String n = s.replace('/', '_').replace('\\', '_').replace("..", "_").trim();
        // Only one leading dot is removed, so ".voice" becomes "voice".
        if (n.startsWith(".")) n = n.substring(1);
        return n.length() == 0 ? "model" : n;
    }

    /** 从 SAF Uri 推导模型名：最后一段去掉最后一个扩展名（"xxx.zip" → "xxx"，"xxx.tar.gz" → "xxx.tar"），
     *  没信息时若包内只有一个目录 → 用那个目录名，再否则 "model-<时间>"。 */
    static String nameFrom(Uri uri, File extracted) {
        String seg = (uri == null) ? "" : String.valueOf(uri.getLastPathSegment()); // SAF: "primary:Download/xxx.zip"
        // Keeps only the text after the last slash; for example, "primary:Download/voice.tar.gz"
        // becomes "voice.tar.gz".
        final int slash = seg.lastIndexOf('/');
        if (slash >= 0) seg = seg.substring(slash + 1);
        // 只去最后一个扩展名
        final int dot = seg.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot whole; "voice.tar.gz" becomes "voice.tar".
        String base = (dot > 0) ? seg.substring(0, dot) : seg;
        base = sanitize(base);
        // An empty result, "pkg" or "primary" carries no usable name, so the extracted tree is
        // consulted instead.
        if (base.length() == 0 || "pkg".equals(base) || "primary".equals(base)) {
            // seg 没信息 → 试包内只有一个目录
            final File[] kids = extracted.listFiles();
            // This directory name is not sanitized here; commit sanitizes whatever name it finally
            // uses.
            if (kids != null && kids.length == 1 && kids[0].isDirectory()) return kids[0].getName();
            base = "model-" + System.currentTimeMillis();
        }
        return base;
    }

    /**
     * 从解包根目录往下找含 model*.onnx 的目录（有的包外面多包一层目录）。返回那个含 onnx 的目录，
     * 多个时取绝对路径最短的；深度 > 6 不再深入（防异常深链）。
     */
    public static File scanModelRoot(File extractDir) {
        // Depth starts at 0 at extractDir, so directories up to six levels below it are examined.
        return scanDepth(extractDir, 0);
    }
    private static File scanDepth(File dir, int depth) {
        if (dir == null || depth > 6) return null;
        final File[] kids = dir.listFiles();
        if (kids == null) return null;
        // 这层有 model*.onnx → 就是它
        for (final File k : kids) {
            // Any file named model…onnx, such as "model.int8.onnx", qualifies. Once a level
            // matches, its subdirectories are not searched.
            if (k.isFile() && k.getName().startsWith("model") && k.getName().endsWith(".onnx")) return dir;
        }
        // 只递归子目录，结果取绝对路径最短的
        final List<File> subs = new ArrayList<File>();
        for (final File k : kids) if (k.isDirectory()) subs.add(k);
        File best = null;
        for (final File s : subs) {
            final File r = scanDepth(s, depth + 1);
            // The shortest absolute path wins, so the candidate nearest the top is kept; ties keep
            // the first found, in the order listFiles returns.
            if (r != null && (best == null || r.getAbsolutePath().length() < best.getAbsolutePath().length())) best = r;
        }
        return best;
    }

    // ──────────────────────────────────────────────────────────────
    //  解包器
    // ──────────────────────────────────────────────────────────────

    /** 流式 unzip → dest。返回解出的文件数。 */
    static int unpackZip(File zip, File dest) throws Exception {
        final ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zip), 64 * 1024));
        int count = 0;
        final byte[] buf = new byte[64 * 1024];
        try {
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                // Every entry name goes through safeChild. One rejected name aborts the whole
                // unpack; the directory copy in copyDoc skips such names instead.
                final File out = safeChild(dest, e.getName());
                if (out == null) throw new Exception("包内路径非法："+e.getName()); // 拦穿越
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    final File par = out.getParentFile();
                    if (par != null && !par.isDirectory()) par.mkdirs();
                    final OutputStream os = new FileOutputStream(out);
                    try {
                        int n;
                        // bytes grows by uncompressed bytes written, not by compressed bytes read.
                        while ((n = zin.read(buf)) > 0) { os.write(buf, 0, n); bytes += n; }
                        os.flush();
                    } finally { os.close(); }
                    // Only file entries are counted, so an archive holding only directories
                    // returns 0 and PackWorker rejects it.
                    count++;
                }
                zin.closeEntry();
            }
        } finally { zin.close(); }
        return count;
    }

    /** 流式 untar：gunzip + tar → dest。支持 ustar（prefix + name）/ GNU LongLink / pax 扩展头里的 "path"。
     *  扩展头给出的名字用于紧随其后的那条条目。只还原普通文件 + 目录，其他类型（链接、设备等）跳过；
     *  每个目标路径都过 {@link #safeChild}。返回写出的普通文件数。 */
    static int unpackTarGz(File tgz, File dest) throws Exception {
        // The gzip stream's 64 KiB argument is its internal buffer size; tar blocks are read from
        // the decompressed stream.
        final InputStream in = new GZIPInputStream(new FileInputStream(tgz), 64 * 1024);
        int count = 0;
        // longName and paxPath carry a name from an extension header to the next ordinary header.
        String longName = null;   // GNU LongLink：下一个普通头的真名
        String paxPath = null;    // PAX "path"：下一个普通头的真名
        final byte[] hdr = new byte[512], buf = new byte[64 * 1024];
        try {
            // A clean end of stream also ends the loop, not only a zero block.
            while (readFully(in, hdr, 512)) {
                if (isZeroBlock(hdr)) break;             // 全 0 块 = 结束
                if (!checkSum(hdr)) throw new Exception("tar 头校验失败（压缩包损坏）");
                // The size field is 12 octal bytes at offset 124; the type flag is the single byte
                // at 156.
                final long size = octal(hdr, 124, 12);
                final int type = hdr[156] & 0xff;
                // Types x, X and g are all handled the same way. At most 1 MiB of payload is kept;
                // the rest and the padding are skipped so the stream stays on a 512-byte boundary.
                // A header without "path" sets paxPath back to null.
                if (type == 'x' || type == 'X' || type == 'g') { // pax 扩展头
                    final int n = (int) Math.min(size, 1024 * 1024);
                    final byte[] pb = new byte[n];
                    readFully(in, pb, n); skipFully(in, size - n); skipFully(in, pad512(size));
                    paxPath = parsePaxPath(new String(pb, "UTF-8")); continue;
                }
                if (type == 'L') {                        // GNU LongLink
                    final int n = (int) Math.min(size, 64 * 1024);
                    final byte[] nb = new byte[n];
                    readFully(in, nb, n); skipFully(in, size - n); skipFully(in, pad512(size));
                    // trim also strips the trailing NUL that terminates the stored name.
                    longName = new String(nb, "UTF-8").trim(); continue;
                }
                // The pax path takes precedence over a LongLink name, which takes precedence over
                // the header's own name. paxPath is cleared after every ordinary header; longName
                // is cleared only when it is used.
                String base;
                if (paxPath != null) base = paxPath;
                else if (longName != null) { base = longName; longName = null; }
                else base = tarName(hdr);
                paxPath = null;
                final File out = safeChild(dest, base);
                if (out == null) throw new Exception("包内路径非法："+base);
                if (type == '5') {                        // 目录
                    out.mkdirs();
                    skipFully(in, size + pad512(size));
                } else if (type == '0' || type == 0 || type == '7' /*连续文件当普通文件*/) {
                    final File par = out.getParentFile();
                    if (par != null && !par.isDirectory()) par.mkdirs();
                    final OutputStream os = new FileOutputStream(out);
                    try {
                        long left = size;
                        while (left > 0) {
                            final int chunk = (int) Math.min(buf.length, left);
                            // Reads may return fewer bytes than asked, so the loop keeps going
                            // until the declared size is consumed. An early end of stream aborts
                            // the unpack.
                            final int n = in.read(buf, 0, chunk);
                            if (n <= 0) throw new Exception("tar 数据截断："+base);
                            os.write(buf, 0, n); left -= n; bytes += n;
                        }
                        os.flush();
                    } finally { os.close(); }
                    skipFully(in, pad512(size));          // 跳到下一个 512 边界
                    count++;
                } else {
                    // Links, devices and other entries are skipped along with their payload and
                    // padding, so nothing is created for them.
                    skipFully(in, size + pad512(size));   // 链接 / 设备 / fifo 等 → 跳过
                }
            }
        } finally { SpeechConfig.closeQuietly(in); }
        return count;
    }

    /**
     * A single zero block ends the archive; a second trailing zero block is never read.
     */
    static boolean isZeroBlock(byte[] b) { for (int i=0;i<512;i++) if (b[i]!=0) return false; return true; }

    /** tar 头校验和（8 字节 octal）：512 字节求和，但其中校验位那 8 字节（148..155）按空格算。 */
    static boolean checkSum(byte[] hdr) {
        final long want = octal(hdr, 148, 8);
        // Bytes are summed as unsigned values, with the eight checksum bytes counted as spaces
        // (32). want > 0 rejects headers whose checksum field is empty or zero.
        long sum = 0; for (int i=0;i<512;i++) sum += (i >= 148 && i < 156) ? 32 : (hdr[i] & 0xff);
        return want > 0 && sum == want;
    }

    /** 一段 ASCII 数字域 → long（跳前导空白 / NUL）。tar 数字域 12 字节 octal，0-pad。 */
    static long octal(byte[] b, int off, int len) {
        int i = off, end = off + len;
        while (i < end && (b[i] == ' ' || b[i] == 0)) i++;
        // Parsing stops at the first NUL, space or non-octal character. For example, "00000001750"
        // followed by NUL gives 1*512 + 7*64 + 5*8 = 1000.
        long v = 0; while (i < end) { final int c = b[i] & 0xff; if (c == 0 || c == ' ' || c < '0' || c > '7') break; v = v * 8 + (c - '0'); i++; }
        return v;
    }

    /** ustar name + prefix → 完整路径（穿越段由 safeChild 兜底）。 */
    static String tarName(byte[] hdr) {
        final String name = cstr(hdr, 0, 100), prefix = cstr(hdr, 345, 155);
        // Example: prefix "a/b" and name "model.onnx" give "a/b/model.onnx"; an empty prefix gives
        // just the name.
        return (prefix.length() > 0) ? prefix + "/" + name : name;
    }

    /** NUL 结尾的 C 字符串 → String（UTF-8，截到第一个 NUL）。 */
    static String cstr(byte[] b, int off, int fieldLen) {
        // A field with no NUL is decoded over its full width.
        int end = off; while (end < off + fieldLen && b[end] != 0) end++;
        try { return new String(b, off, end - off, "UTF-8"); } catch (Throwable t) { return ""; }
    }

    /** 从 PAX 扩展头 payload（"<len> key=value\n" 行）取 "path=" 的值（无则 null）。 */
    static String parsePaxPath(String payload) {
        String path = null; int i = 0;
        while (i < payload.length()) {            // 每条格式 "<十进制长度> key=value\n"
            final int sp = payload.indexOf(' ', i); if (sp < 0) break;
            // A record's length counts the whole record, including the digits, the space and the
            // newline. For example, "21 path=voice/a.onnx\n" is 21 characters long and yields
            // "voice/a.onnx".
            int reclen; try { reclen = Integer.parseInt(payload.substring(i, sp).trim()); } catch (Throwable t) { break; }
            // Malformed input stops the parse, and any path already found is still returned; when
            // "path" repeats, the last one wins.
            if (reclen <= 0 || i + reclen > payload.length()) break;
            final String kv = payload.substring(sp + 1, i + reclen); // "key=value\n"
            final int eq = kv.indexOf('='); if (eq > 0) { final String k = kv.substring(0, eq).trim(), v = kv.substring(eq+1).trim(); if ("path".equals(k)) path = v; }
            i += reclen;
        }
        return path;
    }

    /**
     * Example: size 1000 leaves 1000 % 512 = 488, so 24 padding bytes follow; multiples of 512
     * need none.
     */
    static int pad512(long size) { final long r = size % 512; return (int) (r == 0 ? 0 : 512 - r); }

    /** 精确读满 len 字节；EOF（干净）→ false；半截 → 抛异常。 */
    static boolean readFully(InputStream in, byte[] buf, int len) throws Exception {
        // Keeps reading across short reads. Zero bytes means a clean end of stream (false); a
        // partial block throws.
        int got = 0; while (got < len) { final int n = in.read(buf, got, len - got); if (n <= 0) break; got += n; }
        if (got == 0) return false; if (got < len) throw new Exception("tar 头截断"); return true;
    }

    /** 跳过 n 字节（提前 EOF 就停）。 */
    static void skipFully(InputStream in, long n) throws Exception {
        final byte[] scratch = new byte[8192]; long left = n;
        // Reads into a scratch buffer and discards the data, and stops without an error if the
        // stream ends early.
        while (left > 0) { final int got = in.read(scratch, 0, (int) Math.min(scratch.length, left)); if (got <= 0) return; left -= got; }
    }

    /** 读文件头 2 字节 → hex（如 "504b" = zip，"1f8b" = gzip，"425a" = bzip2）。 */
    static String head2(File f) {
        InputStream in = null;
        try { in = new FileInputStream(f);
            final int a = in.read(), b = in.read();
            // Gives lowercase hex, or "" when the file is unreadable or shorter than two bytes;
            // PackWorker puts that text into its error message.
            return (a >= 0 && b >= 0) ? String.format("%02x%02x", a, b) : "";
        } catch (Throwable t) { return ""; } finally { SpeechConfig.closeQuietly(in); }
    }

    /**
     * 把 entryName 拼到 dest 下（zip-slip 防护）：去掉开头的 "/" 和 "./"，丢掉空段和 "."，含 ".." 段则拒绝。
     * 防恶意包用 "../../etc/passwd" 钻出模型根目录。非法 → null。
     */
    static File safeChild(File dest, String entryName) {
        if (entryName == null) return null;
        // Backslashes count as separators, so Windows-style entry names are split the same way.
        String n = entryName.replace('\\', '/');
        while (n.startsWith("/")) n = n.substring(1);
        while (n.startsWith("./")) n = n.substring(2);
        if (n.length() == 0) return dest;   // "./" 本身 = 解包根目录
        // 拆段：去掉空段和 "."，遇到 ".." 拒绝
        final String[] parts = n.split("/");
        final List<String> clean = new ArrayList<String>();
        for (final String p : parts) {
            if (p.length() == 0 || ".".equals(p)) continue;
            // Examples: "./a//b/./c" maps to dest/a/b/c and "/abs/x" maps to dest/abs/x, while
            // "a/../b" is rejected. A name of just "." maps to dest itself.
            if ("..".equals(p)) return null;
            clean.add(p);
        }
        File cur = dest;
        for (final String p : clean) cur = new File(cur, p);
        return cur;
    }

    // ──────────────────────────────────────────────────────────────
    //  后台工人
    // ──────────────────────────────────────────────────────────────

    /** 后台：SAF → 临时 pkg.bin 文件 → 解包到临时目录 → commit 到 kindDir/<name>/ → 设为当前。 */
    private static final class PackWorker implements Runnable {
        private final Context ctx; private final Uri uri; private final String kind;
        PackWorker(Context c, Uri u, String k) { this.ctx = c; this.uri = u; this.kind = k; }

        @Override public void run() {
            File tmp = null;        // 解包用的临时目录
            try {
                final File tmpDir = SpeechConfig.tmpDir(ctx, kind);
                // Removes everything under the kind's temp root, including leftovers from earlier
                // runs, before a fresh timestamped folder is made.
                cleanTmp(tmpDir);
                tmp = new File(tmpDir, "pkg-" + System.currentTimeMillis());
                if (!tmp.mkdirs()) throw new Exception("无法创建临时目录");
                // pkg.bin sits beside tmp rather than inside it, so the finally block does not
                // remove it; the next cleanTmp does.
                final File pkg = new File(tmpDir, "pkg.bin");
                // 1) SAF → 临时文件；total 设为压缩包字节数
                copyUri(ctx, uri, pkg);
                // bytes restarts at 0 so the extract phase reports its own count.
                total = pkg.length(); bytes = 0;
                // 2) probe magic：zip(50 4b) 或 tar.gz(1f 8b)
                phase = PHASE_EXTRACT;
                final String m = head2(pkg);
                int files;
                if ("504b".equals(m)) files = unpackZip(pkg, tmp);
                else if ("1f8b".equals(m)) files = unpackTarGz(pkg, tmp);
                else if ("425a".equals(m)) throw new Exception("不支持 tar.bz2，请先转成 zip 或 tar.gz");
                else throw new Exception("不是 zip / tar.gz 压缩包（魔数 "+m+"）");
                if (files <= 0) throw new Exception("压缩包内没有文件");
                // 3) commit 流程：查 model*.onnx → 校验 → rename 落盘 → 设为当前；失败抛 Exception，成功 phase=done
                commit(tmp, kind, nameFrom(uri, tmp));
            } catch (Throwable t) {
                // Catching Throwable means any failure, including an Error, ends in the error
                // phase with a readable message.
                phase = PHASE_ERROR; error = msg(t);
            } finally {
                // 清掉临时解包目录的残留（deleteTree 对 null 安全）
                deleteTree(tmp);
            }
        }
    }

    /** 后台：SAF tree（content://…/tree/…）→ 递归拷到临时目录 → commit 到 kindDir/<name>/ → 设为当前。 */
    private static final class DirWorker implements Runnable {
        private final Context ctx; private final Uri tree; private final String kind;
        DirWorker(Context c, Uri u, String k) { this.ctx = c; this.tree = u; this.kind = k; }

        @Override public void run() {
            File tmp = null;
            try {
                final File tmpDir = SpeechConfig.tmpDir(ctx, kind);
                cleanTmp(tmpDir);
                tmp = new File(tmpDir, "dir-" + System.currentTimeMillis());
                if (!tmp.mkdirs()) throw new Exception("无法创建临时目录");
                // 递归 SAF tree → 临时目录下；进度累加到 bytes
                copyTree(ctx, tree, tmp);
                commit(tmp, kind, nameFrom(tree, tmp));
            } catch (Throwable t) {
                phase = PHASE_ERROR; error = msg(t);
            } finally {
                deleteTree(tmp);
            }
        }
    }

    /** 把 SAF 单文件 Uri 流式拷到目标临时文件（会 close in/out；后台线程用）。约每 1MB 更新一次 bytes。 */
    static void copyUri(Context c, Uri uri, File target) throws Exception {
        InputStream in = null; OutputStream out = null;
        try {
            in = c.getContentResolver().openInputStream(uri);
            if (in == null) throw new Exception("无法读取所选文件");
            out = new FileOutputStream(target);
            final byte[] b = new byte[64 * 1024];
            long n = 0; int r;
            // With full 64 KiB reads, n % 1 MiB falls below 64 KiB about once per MiB. For
            // example, after 16 reads n is exactly 1 MiB and bytes is updated.
            while ((r = in.read(b)) > 0) { out.write(b, 0, r); n += r; if (n % (1024*1024) < 64*1024) bytes = n; }
            out.flush();
        } finally { SpeechConfig.closeQuietly(in); SpeechConfig.closeQuietly(out); }
    }

    /** 把 SAF 目录树 Uri（ACTION_OPEN_DOCUMENT_TREE 给的 content://…/tree/…）递归拷到目标目录。bytes 实时累加。 */
    static void copyTree(Context c, Uri treeUri, File targetRoot) throws Exception {
        final ContentResolver cr = c.getContentResolver();
        // The tree URI alone names no document, so the root document's URI is built from the
        // tree's own document id.
        final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        copyDoc(cr, treeUri, docUri, targetRoot, 0);
    }

    /** 递归：把 docUri（文件或目录）的内容拷到 dest 目录下；目录则子条目递归。深度 > 8 不再深入。 */
    private static void copyDoc(ContentResolver cr, Uri treeUri, Uri docUri, File dest, int depth) throws Exception {
        // Anything more than eight levels below the tree root is dropped silently.
        if (depth > 8) return;
        String name = "", mime = "";
        Cursor col = null;
        try {
            col = cr.query(docUri, new String[]{ DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE }, null, null, null);
            // If no row comes back, name and mime stay "". The document is then treated as a file
            // whose empty name safeChild rejects, so it is skipped.
            if (col != null && col.moveToFirst()) { name = col.getString(0); mime = col.getString(1); }
        } finally { if (col != null) col.close(); }
        if (name == null) name = "";
        // dest is always the parent directory: a directory creates dest and copies its children
        // into dest/name, so each level adds one path segment.
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
            if (!dest.isDirectory() && !dest.mkdirs()) throw new Exception("无法创建目录 " + name);
            // 枚举子条目（document_id）再递归
            final String docId = DocumentsContract.getDocumentId(docUri);
            final Uri kidsUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId);
            // Child ids are collected and the cursor is closed before recursing, so no cursors are
            // left open across the recursion.
            final List<String> kidDocIds = new ArrayList<String>();
            Cursor kidCol = null;
            try {
                kidCol = cr.query(kidsUri, new String[]{ DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
                while (kidCol != null && kidCol.moveToNext()) kidDocIds.add(kidCol.getString(0));
            } finally { if (kidCol != null) kidCol.close(); }
            for (final String kid : kidDocIds) {
                copyDoc(cr, treeUri, DocumentsContract.buildDocumentUriUsingTree(treeUri, kid), new File(dest, name), depth + 1);
            }
            return;
        }
        // 普通文件：写到 dest/<name>（dest 是父目录，name 来自 cursor）
        final File out = safeChild(dest, name);
        if (out == null) return;   // 非法名跳过
        final File par = out.getParentFile(); if (par != null && !par.isDirectory()) par.mkdirs();
        InputStream in = null; OutputStream os = null;
        try {
            in = cr.openInputStream(docUri);
            if (in == null) throw new Exception("无法读取 " + name);
            os = new FileOutputStream(out);
            final byte[] b = new byte[64 * 1024];
            int r;
            // Only bytes grows here; total stays 0 for directory imports.
            while ((r = in.read(b)) > 0) { os.write(b, 0, r); bytes += r; }
            os.flush();
        } finally { SpeechConfig.closeQuietly(in); SpeechConfig.closeQuietly(os); }
    }

    /** 递归拷贝文件 / 目录 src → dst（rename 失败时的退路）。 */
    static void copyTreeFiles(File src, File dst) throws Exception {
        // The fallback for a failed rename. A directory that cannot be listed is skipped without
        // an error; read or write failures propagate to commit.
        if (src.isDirectory()) {
            if (!dst.isDirectory() && !dst.mkdirs()) throw new Exception("mkdirs " + dst.getName());
            final File[] kids = src.listFiles(); if (kids == null) return;
            for (final File k : kids) copyTreeFiles(k, new File(dst, k.getName()));
        } else {
            final InputStream in = new FileInputStream(src);
            try {
                final OutputStream out = new FileOutputStream(dst);
                try {
                    final byte[] b = new byte[64 * 1024]; int r;
                    while ((r = in.read(b)) > 0) out.write(b, 0, r); out.flush();
                } finally { out.close(); }
            } finally { in.close(); }
        }
    }

    /** 清掉 tmp 根下的全部残留。 */
    static void cleanTmp(File tmpRoot) {
        // listFiles returns null when the temp root does not exist, and then there is nothing to
        // clean.
        final File[] kids = tmpRoot.listFiles(); if (kids == null) return;
        for (final File k : kids) deleteTree(k);
    }

    /** 递归删目录 / 文件。安静（找不到不抛，删不掉就 deleteOnExit）。 */
    public static void deleteTree(File f) {
        if (f == null || !f.exists()) return;
        // Children are deleted first, because deleting a non-empty directory fails.
        if (f.isDirectory()) { final File[] kids = f.listFiles(); if (kids != null) for (final File k : kids) deleteTree(k); }
        if (!f.delete()) f.deleteOnExit();
    }

    /** JSON 字符串转义（error 消息里可能有引号 / 反斜杠 / 换行）。 */
    static String esc(String s) {
        if (s == null) return "";
        // Backslashes are escaped first, so the backslashes added for quotes are not doubled. Line
        // breaks become spaces instead of escapes.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }
}
