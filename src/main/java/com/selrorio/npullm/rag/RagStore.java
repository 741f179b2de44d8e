/*
 * Stores a RAG knowledge base in its own SQLite file. Each lib row is keyed by a directory uri,
 * its doc rows are keyed by relpath, and chunk rows hold text plus a float-vector blob encoded by
 * RagVectors. Indexing gets an id from ensureLib and compares docState with the source file to
 * decide on putDoc. It uses docPaths to find entries for deleteDoc and ends with touchLib.
 * Retrieval calls rows to get every vector of one lib. The single cache field holds one lib's
 * loaded rows; touchLib, putDoc, deleteDoc and dropLib null it so the next rows call reloads from
 * disk.
 */
package com.selrorio.npullm.rag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * RAG 知识库的独立 SQLite 仓库，独占 {@code rag.db}。
 * <p> 三表：{@code lib}（知识库，绑定一个目录 uri）-&gt; {@code doc}（文档）-&gt; {@code chunk}
 *（文本切片 + 向量 BLOB）。chunk 冗余 {@code lib_id} 便于「整库扫描算余弦」不必 join。
 * <p> 检索时全量载入某知识库全部 chunk 的向量到内存做余弦（见 {@link #rows(long)}，带按库缓存避免每轮重载）。
 * <p> 读写方法均持对象锁，写入（索引）与读取（问答检索）互斥，避免缓存与数据不一致。
 */
final class RagStore extends SQLiteOpenHelper {
    private static final String DB = "rag.db";
    private static final int VERSION = 1;

    /** 按库缓存的向量行；{@link #touchLib}/{@link #putDoc}/{@link #deleteDoc}/{@link #dropLib} 后清空，换 libId 即失效。 */
    private volatile Cache cache;

    /**
     * The application context is passed to the helper so a long-lived store does not keep a
     * shorter-lived context reachable.
     */
    RagStore(Context c) { super(c.getApplicationContext(), DB, null, VERSION); }

    @Override public void onCreate(SQLiteDatabase db) {
        // dir_uri is UNIQUE, which allows at most one library per directory; ensureLib relies on
        // this when it looks up by uri before inserting.
        db.execSQL("CREATE TABLE lib(id INTEGER PRIMARY KEY AUTOINCREMENT,dir_uri TEXT UNIQUE NOT NULL,"
                + "name TEXT NOT NULL DEFAULT '',files INTEGER NOT NULL DEFAULT 0,chunks INTEGER NOT NULL DEFAULT 0,"
                + "indexed_at INTEGER NOT NULL DEFAULT 0)");
        // UNIQUE(lib_id, relpath) matches the single-row lookups in docState, putDoc and
        // deleteDoc.
        db.execSQL("CREATE TABLE doc(id INTEGER PRIMARY KEY AUTOINCREMENT,lib_id INTEGER NOT NULL,"
                + "relpath TEXT NOT NULL,mtime INTEGER NOT NULL DEFAULT 0,size INTEGER NOT NULL DEFAULT 0,"
                + "hash TEXT NOT NULL DEFAULT '',chunks INTEGER NOT NULL DEFAULT 0,UNIQUE(lib_id, relpath))");
        // lib_id is repeated on chunk so rows and dropLib can filter by library directly; dim is
        // the vector length, 0 when the chunk was stored without a vector.
        db.execSQL("CREATE TABLE chunk(id INTEGER PRIMARY KEY AUTOINCREMENT,lib_id INTEGER NOT NULL,"
                + "doc_id INTEGER NOT NULL,seq INTEGER NOT NULL DEFAULT 0,title TEXT NOT NULL DEFAULT '',"
                + "body TEXT NOT NULL DEFAULT '',vec BLOB,dim INTEGER NOT NULL DEFAULT 0)");
        // These indexes serve the lib_id filters in docPaths, dropLib and rows.
        db.execSQL("CREATE INDEX idx_doc_lib ON doc(lib_id)");
        db.execSQL("CREATE INDEX idx_chunk_lib ON chunk(lib_id)");
    }

    /**
     * Any version change drops all three tables and recreates them, discarding every indexed
     * library instead of migrating.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) {
        // Child tables are dropped before lib.
        db.execSQL("DROP TABLE IF EXISTS chunk");
        db.execSQL("DROP TABLE IF EXISTS doc");
        db.execSQL("DROP TABLE IF EXISTS lib");
        onCreate(db);
    }

    // ---------------- lib ----------------

    /** 取（无则建）某目录 uri 对应的知识库 id；已存在不覆盖其 name/统计（统计由 {@link #touchLib} 收尾回写）。 */
    synchronized long ensureLib(String dirUri, String name) {
        SQLiteDatabase db = getWritableDatabase();
        long id = -1;
        try (Cursor c = db.rawQuery("SELECT id FROM lib WHERE dir_uri=?", new String[]{dirUri})) {
            if (c.moveToFirst()) id = c.getLong(0);
        }
        // AUTOINCREMENT ids start at 1, so id > 0 means the lookup matched. On a miss the insert's
        // result is returned, which is -1 if SQLite rejects the row.
        if (id > 0) return id;
        ContentValues v = new ContentValues();
        v.put("dir_uri", dirUri);
        // The name column is NOT NULL, so a null name is stored as an empty string.
        v.put("name", name == null ? "" : name);
        return db.insert("lib", null, v);
    }

    /** 索引收尾回写某库的文档数/切片数/完成时间，并失效向量缓存。 */
    synchronized void touchLib(long libId, int files, int chunks) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("files", files);
        v.put("chunks", chunks);
        v.put("indexed_at", System.currentTimeMillis());
        db.update("lib", v, "id=?", new String[]{String.valueOf(libId)});
        // The stats update marks indexing complete, so cached rows from before it must not be
        // reused.
        cache = null;
    }

    /** 库列表的 JSON 数组。无依赖手拼（值域可控）。 */
    synchronized String libsJson() {
        SQLiteDatabase db = getReadableDatabase();
        StringBuilder sb = new StringBuilder("[");
        try (Cursor c = db.rawQuery("SELECT id,name,dir_uri,files,chunks,indexed_at FROM lib ORDER BY id", null)) {
            // The flag prevents a leading comma; with no libraries the result is "[]".
            boolean first = true;
            while (c.moveToNext()) {
                if (!first) sb.append(',');
                first = false;
                sb.append("{\"id\":").append(c.getLong(0))
                        .append(",\"name\":\"").append(esc(c.getString(1))).append('"')
                        .append(",\"dir\":\"").append(esc(c.getString(2))).append('"')
                        .append(",\"files\":").append(c.getInt(3))
                        .append(",\"chunks\":").append(c.getInt(4))
                        .append(",\"indexed_at\":").append(c.getLong(5)).append('}');
            }
        }
        return sb.append(']').toString();
    }

    /** 全局统计（知识库数/文档数/切片数）。 */
    synchronized int[] totals() {
        SQLiteDatabase db = getReadableDatabase();
        // Order is t[0] libraries, t[1] documents, t[2] chunks; each stays 0 if its table is
        // empty.
        int[] t = new int[3];
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM lib", null)) {
            if (c.moveToFirst()) t[0] = c.getInt(0);
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM doc", null)) {
            if (c.moveToFirst()) t[1] = c.getInt(0);
        }
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM chunk", null)) {
            if (c.moveToFirst()) t[2] = c.getInt(0);
        }
        return t;
    }

    /** 库是否存在。 */
    synchronized boolean libExists(long libId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM lib WHERE id=? LIMIT 1", new String[]{String.valueOf(libId)})) {
            return c.moveToFirst();
        }
    }

    /** 删库 = 级联删其 chunk/doc/lib，并失效向量缓存。 */
    synchronized void dropLib(long libId) {
        SQLiteDatabase db = getWritableDatabase();
        // The schema declares no foreign keys, so chunks and docs are deleted explicitly before
        // the lib row.
        db.delete("chunk", "lib_id=?", new String[]{String.valueOf(libId)});
        db.delete("doc", "lib_id=?", new String[]{String.valueOf(libId)});
        db.delete("lib", "id=?", new String[]{String.valueOf(libId)});
        cache = null;
    }

    // ---------------- doc ----------------

    /**
     * 取某文档的增量判据 {@code {mtime,size,hash,chunks}}，无则 null。
     */
    String[] docState(long libId, String relpath) {
        // Only the query runs under the lock. The four values come back as strings in the order
        // mtime, size, hash (null becomes ""), chunk count, and null means the document was never
        // stored.
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT mtime,size,hash,chunks FROM doc WHERE lib_id=? AND relpath=?",
                    new String[]{String.valueOf(libId), relpath})) {
                if (c.moveToFirst())
                    return new String[]{String.valueOf(c.getLong(0)), String.valueOf(c.getLong(1)), c.getString(2) == null ? "" : c.getString(2), String.valueOf(c.getInt(3))};
            }
        }
        return null;
    }

    /** 写入/更新一篇文档及其全部 chunk（先删旧 chunk 再批量插新）。{@code vecs[i]} 对应 {@code chunks[i]} 的向量。 */
    synchronized long putDoc(long libId, String relpath, long mtime, long size, String hash,
                             List<RagChunker.Chunk> chunks, List<float[]> vecs) {
        SQLiteDatabase db = getWritableDatabase();
        long docId = -1;
        try (Cursor c = db.rawQuery("SELECT id FROM doc WHERE lib_id=? AND relpath=?", new String[]{String.valueOf(libId), relpath})) {
            if (c.moveToFirst()) docId = c.getLong(0);
        }
        ContentValues d = new ContentValues();
        d.put("lib_id", libId);
        d.put("relpath", relpath);
        d.put("mtime", mtime);
        d.put("size", size);
        d.put("hash", hash == null ? "" : hash);
        d.put("chunks", chunks == null ? 0 : chunks.size());
        // Re-indexing an existing path keeps its doc id, rewrites its stats and deletes its old
        // chunks first, so new chunks replace rather than append to the previous set.
        if (docId > 0) {
            db.update("doc", d, "id=?", new String[]{String.valueOf(docId)});
            db.delete("chunk", "doc_id=?", new String[]{String.valueOf(docId)});
        } else docId = db.insert("doc", null, d);

        if (chunks != null) {
            for (int i = 0; i < chunks.size(); i++) {
                RagChunker.Chunk ck = chunks.get(i);
                // A chunk without a matching vector gets an empty blob and dim 0. For example, 3
                // chunks with 2 vectors stores the third chunk vectorless, and rows later skips
                // it.
                float[] v = (vecs != null && i < vecs.size()) ? vecs.get(i) : null;
                byte[] blob = v == null ? new byte[0] : RagVectors.toBlob(v);
                ContentValues cv = new ContentValues();
                cv.put("lib_id", libId);
                cv.put("doc_id", docId);
                cv.put("seq", ck.seq);
                cv.put("title", ck.title);
                cv.put("body", ck.text);
                cv.put("vec", blob);
                cv.put("dim", v == null ? 0 : v.length);
                db.insert("chunk", null, cv);
            }
        }
        cache = null;
        return docId;
    }

    /** 删除一篇文档及其 chunk（源文件已删时反向同步用）。 */
    synchronized void deleteDoc(long libId, String relpath) {
        SQLiteDatabase db = getWritableDatabase();
        long docId = -1;
        try (Cursor c = db.rawQuery("SELECT id FROM doc WHERE lib_id=? AND relpath=?", new String[]{String.valueOf(libId), relpath})) {
            if (c.moveToFirst()) docId = c.getLong(0);
        }
        // An unknown relpath is a no-op and leaves the cache intact.
        if (docId <= 0) return;
        db.delete("chunk", "doc_id=?", new String[]{String.valueOf(docId)});
        db.delete("doc", "id=?", new String[]{String.valueOf(docId)});
        cache = null;
    }

    /** 某库下全部已收录 relpath（增量扫描时发现「源文件已删」的文档 = 本集合 - 现有文件集合）。 */
    synchronized List<String> docPaths(long libId) {
        List<String> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT relpath FROM doc WHERE lib_id=?", new String[]{String.valueOf(libId)})) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    // ---------------- chunk load ----------------

    /** 一条向量行：切片 id、所属文档路径、标题、正文与向量。 */
    static final class Row {
        final long chunkId;
        final String relpath, title, text;
        final float[] vec;
        final long ts;          // 所属文档的 mtime（5 参构造时为 0）
        Row(long id, String rp, String t, String b, float[] v) { this(id, rp, t, b, v, 0L); }
        Row(long id, String rp, String t, String b, float[] v, long ts) { chunkId = id; relpath = rp; title = t; text = b; vec = v; this.ts = ts; }
    }

    /**
     * 载入某知识库全部带向量的 chunk 行（关联所属文档拿 relpath/mtime）。带按库缓存：同库连续查询复用，避免每轮全量 SQL 反序列化。
     */
    synchronized List<Row> rows(long libId) {
        Cache cs = cache;
        // A hit requires the same libId. Alternating queries between two libraries therefore
        // reload from SQL each time. A hit returns the same list instance that was cached.
        if (cs != null && cs.libId == libId) return cs.rows;
        SQLiteDatabase db = getReadableDatabase();
        List<Row> out = new ArrayList<>();
        // The inner JOIN drops chunks whose doc row no longer exists. ORDER BY c.id returns chunks
        // in insertion order.
        try (Cursor c = db.rawQuery(
                "SELECT c.id,d.relpath,c.title,c.body,c.vec,d.mtime FROM chunk c JOIN doc d ON d.id=c.doc_id WHERE c.lib_id=? ORDER BY c.id",
                new String[]{String.valueOf(libId)})) {
            while (c.moveToNext()) {
                float[] v = RagVectors.fromBlob(c.getBlob(4));
                // Empty or malformed blobs decode to a zero-length array and are left out, so
                // vectorless chunks never reach scoring.
                if (v.length == 0) continue;
                out.add(new Row(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), v, c.getLong(5)));
            }
        }
        // The new cache replaces any previous library's entry; an empty result is cached too.
        cache = new Cache(libId, out);
        return out;
    }

    /** 简易 JSON 字符串转义（值域可控：路径/标题/名/dir uri）；其余控制字符替换为空格。 */
    static String esc(String s) {
        // Example: the input a"b followed by a newline becomes a\"b\n. Null becomes an empty
        // string.
        if (s == null) return "";
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                // Any other character below 0x20 becomes a space. Characters at or above 0x20,
                // including non-ASCII, are copied unchanged.
                default: if (ch < 0x20) b.append(' '); else b.append(ch);
            }
        }
        return b.toString();
    }

    private static final class Cache {
        final long libId;
        final List<Row> rows;
        Cache(long l, List<Row> r) { libId = l; rows = r; }
    }
}
