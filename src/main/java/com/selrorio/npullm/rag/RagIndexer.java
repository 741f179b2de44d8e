/*
 * Builds and refreshes a RagStore library from a folder, given as a local path or a SAF tree URI,
 * or from chat memory windows. index first walks the folder into a list of sources, then for each
 * one compares size and mtime with the stored document state, reads and hashes only when that
 * check cannot rule out a change, and re-chunks and re-embeds only when the full state differs.
 * finish deletes stored documents whose paths were not seen in this run and writes the library
 * counts. The static volatile progress fields are updated throughout so status reads from other
 * threads can follow a run.
 */
package com.selrorio.npullm.rag;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 目录 / 聊天记忆入库：遍历文件（本地路径或 SAF content:// 目录树）→ 切片 → 嵌入 → RagStore。
 * 增量：docState + RagFingerprint 判变，rebuild 时全量；源文件已删的文档同步移除。
 */
final class RagIndexer {

    /** 进度（status 读取）。 */
    static volatile String phase = "idle";
    /**
     * done counts every processed entry, skipped ones included, so done reaches total when the
     * loop completes.
     */
    static volatile int done = 0;
    static volatile int total = 0;
    static volatile String currentFile = "";

    private final Context ctx;
    private final RagStore store;
    private final RagEmbedClient embed;

    RagIndexer(Context ctx, RagStore store, RagEmbedClient embed) {
        this.ctx = ctx;
        this.store = store;
        this.embed = embed;
    }

    /** 一次索引的结果。 */
    static final class Result {
        /**
         * Only finish sets ok, so a run that throws returns ok false with error filled in.
         */
        boolean ok;
        long libId = -1;
        /**
         * files counts every source seen; indexed counts documents stored with at least one chunk;
         * skipped counts unchanged or chunkless ones; removed counts deletions in finish.
         */
        int files, indexed, skipped, removed, chunks;
        String error = "";

        /**
         * Hand-built JSON; the error key appears only when error is non-empty, and its text goes
         * through RagStore.esc.
         */
        String toJson() {
            return "{\"ok\":" + ok + ",\"library_id\":" + libId + ",\"files\":" + files
                    + ",\"indexed\":" + indexed + ",\"skipped\":" + skipped + ",\"removed\":" + removed
                    + ",\"chunks\":" + chunks
                    + (error.length() > 0 ? ",\"error\":\"" + RagStore.esc(error) + "\"" : "") + "}";
        }
    }

    /** 一个待索引文件：本地 File 或 SAF 文档 Uri。 */
    private static final class Src {
        /**
         * Exactly one of file and uri is set: walkDir fills file, walkTree fills uri, and read
         * picks the stream by checking file.
         */
        final String rel; final long mtime, size; final File file; final Uri uri;
        Src(String rel, long mtime, long size, File file, Uri uri) {
            this.rel = rel; this.mtime = mtime; this.size = size; this.file = file; this.uri = uri;
        }
    }

    synchronized Result index(String dir, boolean rebuild) {
        Result r = new Result();
        try {
            // Progress is reset before the walk so status never shows the previous run's numbers.
            phase = "scan"; done = 0; total = 0; currentFile = "";
            List<Src> files = new ArrayList<>();
            String name;
            if (dir.startsWith("content://")) {
                Uri tree = Uri.parse(dir);
                String rootId = DocumentsContract.getTreeDocumentId(tree);
                // The library name is the part of the root document id after its last '/'; with no
                // '/' the whole id is used, since lastIndexOf gives -1.
                name = rootId.substring(rootId.lastIndexOf('/') + 1);
                walkTree(ctx.getContentResolver(), tree, rootId, "", files, 0);
            } else {
                File root = new File(dir);
                // A local path that is not a directory ends the run with an error before any
                // library is created.
                if (!root.isDirectory()) throw new Exception("目录不存在: " + dir);
                name = root.getName();
                walkDir(root, "", files, 0);
            }
            // The library is keyed by the dir string as given and is created only after the walk
            // succeeds.
            r.libId = store.ensureLib(dir, name);
            // Ids of zero or less are treated as failure.
            if (r.libId <= 0) throw new Exception("知识库创建失败");
            phase = "index"; total = files.size();
            Set<String> present = new HashSet<>();
            for (Src f : files) {
                currentFile = f.rel;
                present.add(f.rel);
                r.files++;
                // With rebuild the stored state is ignored, so every file is read, hashed and
                // embedded again because unchanged returns false for null.
                String[] st = rebuild ? null : store.docState(r.libId, f.rel);
                // docState holds mtime at index 0 and size at index 1; when needsHash says no hash
                // is needed, the file is skipped without being read.
                if (st != null && !RagFingerprint.needsHash(f.size, f.mtime, Long.parseLong(st[1]), Long.parseLong(st[0]))) {
                    r.skipped++; done++; continue;
                }
                // The whole file is read into memory before hashing and chunking.
                byte[] data = read(f);
                String fp = RagFingerprint.sha256Hex(data);
                // Size or mtime moved but the content hash and state still match, so the costly
                // chunk and embed step is skipped.
                if (unchanged(st, f.size, f.mtime, fp)) {
                    r.skipped++; done++; continue;
                }
                // Bytes are decoded as UTF-8 whatever the file type, and chunks are labelled with
                // the relative path.
                List<RagChunker.Chunk> chunks = RagChunker.chunk(f.rel, new String(data, StandardCharsets.UTF_8));
                // The document is stored even with no chunks so its state is recorded; such a file
                // still counts as skipped.
                store.putDoc(r.libId, f.rel, f.mtime, f.size, fp, chunks, embedAll(chunks));
                if (chunks.isEmpty()) r.skipped++; else r.indexed++;
                r.chunks += chunks.size();
                done++;
            }
            finish(r, present);
        } catch (Throwable t) {
            r.error = t.getMessage() != null ? t.getMessage() : String.valueOf(t);
            phase = "error";
        }
        // Cleared on both success and failure so status does not show a stale file.
        currentFile = "";
        return r;
    }

    /** 聊天记忆：每个窗口一篇文档（relpath=rel，mtime=ts），未变的跳过（force 时全量）。 */
    synchronized Result indexChat(List<MemoryWindows.Win> wins, boolean force) {
        Result r = new Result();
        try {
            // Chat indexing has no scan phase; the windows are already in memory.
            phase = "index"; done = 0; total = wins.size();
            r.libId = store.ensureLib(RagConfig.CHAT_LIB_URI, RagConfig.CHAT_LIB_NAME);
            if (r.libId <= 0) throw new Exception("知识库创建失败");
            Set<String> present = new HashSet<>();
            for (MemoryWindows.Win w : wins) {
                currentFile = w.rel;
                present.add(w.rel);
                r.files++;
                // There is no cheap size/mtime pre-check here, so every window is hashed; its size
                // is the UTF-8 byte length and its timestamp serves as mtime.
                byte[] data = w.text.getBytes(StandardCharsets.UTF_8);
                String fp = RagFingerprint.sha256Hex(data);
                String[] st = force ? null : store.docState(r.libId, w.rel);
                if (unchanged(st, data.length, w.ts, fp)) {
                    r.skipped++; done++; continue;
                }
                List<RagChunker.Chunk> chunks = new ArrayList<>();
                // Each window becomes one chunk at index 0 with trimmed text, while the hash
                // covers the untrimmed text.
                chunks.add(new RagChunker.Chunk(0, RagConfig.CHAT_LIB_NAME, w.text.trim()));
                store.putDoc(r.libId, w.rel, w.ts, data.length, fp, chunks, embedAll(chunks));
                r.indexed++; r.chunks++; done++;
            }
            finish(r, present);
        } catch (Throwable t) {
            r.error = t.getMessage() != null ? t.getMessage() : String.valueOf(t);
            phase = "error";
        }
        currentFile = "";
        return r;
    }

    /** 与库里的记录（docState：mtime, size, hash；null=无记录）相比未变。 */
    private static boolean unchanged(String[] st, long size, long mtime, String fp) {
        // Stored mtime is st[0] and size st[1]; a value that does not parse throws, which the
        // callers turn into an error result.
        return st != null && RagFingerprint.state(size, mtime, fp,
                Long.parseLong(st[1]), Long.parseLong(st[0]), st[2]) == RagFingerprint.SAME;
    }

    /** 收尾：移除源已不在的文档，回写库统计。 */
    private void finish(Result r, Set<String> present) {
        // Any stored path not seen in this run is deleted; for chat, a window no longer passed in
        // is removed.
        for (String p : store.docPaths(r.libId)) {
            if (!present.contains(p)) { store.deleteDoc(r.libId, p); r.removed++; }
        }
        // The library gets the number of documents seen and the row count read after the
        // deletions.
        store.touchLib(r.libId, present.size(), store.rows(r.libId).size());
        r.ok = true;
        phase = "done";
    }

    /** 逐块嵌入（文档侧不加查询前缀）；任一块失败即整体失败。 */
    private List<float[]> embedAll(List<RagChunker.Chunk> chunks) throws Exception {
        List<float[]> vecs = new ArrayList<>();
        for (RagChunker.Chunk c : chunks) {
            // Chunks are embedded one at a time; because putDoc runs only after embedAll returns,
            // a document whose embedding fails is not written.
            float[] v = embed.embed(c.text);
            if (v == null) throw new Exception("嵌入模型不可用（检查模型文件/内存）");
            vecs.add(v);
        }
        return vecs;
    }

    private static void walkDir(File dir, String prefix, List<Src> out, int depth) {
        File[] kids = dir.listFiles();
        // The root is depth 0, so folders nested deeper than eight levels are silently left out; a
        // folder that cannot be listed is skipped.
        if (kids == null || depth > 8) return;
        for (File f : kids) {
            String rel = prefix + f.getName();
            // Entries that are neither a folder nor a regular file are skipped.
            if (f.isDirectory()) walkDir(f, rel + "/", out, depth + 1);
            else if (f.isFile()) out.add(new Src(rel, f.lastModified(), f.length(), f, null));
        }
    }

    private static void walkTree(ContentResolver cr, Uri tree, String docId, String prefix,
                                 List<Src> out, int depth) {
        // Same nesting limit as walkDir.
        if (depth > 8) return;
        Uri kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        try (Cursor c = cr.query(kids, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_SIZE}, null, null, null)) {
            // A null cursor is treated as an empty folder.
            while (c != null && c.moveToNext()) {
                // The relative path is built from display names, not document ids, so it matches
                // the form walkDir produces.
                String id = c.getString(0), rel = prefix + c.getString(1);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    walkTree(cr, tree, id, rel + "/", out, depth + 1);
                } else {
                    out.add(new Src(rel, c.getLong(3), c.getLong(4), null,
                            DocumentsContract.buildDocumentUriUsingTree(tree, id)));
                }
            }
        }
    }

    private byte[] read(Src f) throws Exception {
        try (InputStream in = f.file != null ? new FileInputStream(f.file)
                : ctx.getContentResolver().openInputStream(f.uri)) {
            // openInputStream can return null, which is reported as an unreadable file.
            if (in == null) throw new Exception("无法读取 " + f.rel);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        }
    }
}
