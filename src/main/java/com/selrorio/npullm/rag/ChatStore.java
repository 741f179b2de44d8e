/*
 * Stores chat turns as rows of a single SQLite table keyed by conversation id, and returns them as
 * MemoryWindows.Turn lists or as a JSON history. One process-wide instance comes from get, and
 * every public method is synchronized on it, so writes and reads are serialized. append fills in a
 * missing cid or role and rejects blank text and exact repeats. recent returns the newest turns of
 * one conversation, and historyJson serializes them. all returns every row in insertion order.
 */
package com.selrorio.npullm.rag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatStore extends SQLiteOpenHelper {
  private static final String DB = "chat.db";
  private static final int VERSION = 1;
  private static volatile ChatStore instance = null;
  public static final String MAIN_CID = "main";

  public static synchronized ChatStore get(Context c) {
    // Holding the application context keeps the singleton from pinning whichever component first
    // called get.
    if (instance == null) instance = new ChatStore(c.getApplicationContext());
    return instance;
  }

  private ChatStore(Context c) { super(c, DB, null, VERSION); }

  @Override public void onCreate(SQLiteDatabase d) {
    d.execSQL("CREATE TABLE msg(id INTEGER PRIMARY KEY AUTOINCREMENT,cid TEXT NOT NULL,role TEXT NOT NULL,content TEXT NOT NULL,ts INTEGER NOT NULL)");
    // The (cid,id) index serves recent's filter by conversation plus ordering by id.
    d.execSQL("CREATE INDEX idx_msg_cid ON msg(cid,id)");
    d.execSQL("CREATE INDEX idx_msg_ts ON msg(ts)");
  }

  /**
   * Any version change discards every stored message, because the table is dropped rather than
   * migrated.
   */
  @Override public void onUpgrade(SQLiteDatabase d, int o, int n) {
    // no migration: drop and recreate
    d.execSQL("DROP TABLE IF EXISTS msg");
    onCreate(d);
  }

  /** Append one turn. Returns row id, -1 when blank or exact duplicate. */
  public synchronized long append(String cid, String role, String content, long ts) {
    // Whitespace-only text is rejected before the database is opened.
    if (content == null || content.trim().length() == 0) return -1;
    if (cid == null || cid.length() == 0) cid = MAIN_CID;
    if (role == null) role = "user";
    SQLiteDatabase d = getWritableDatabase();
    // All four columns must match for a duplicate, so the same text resent with a different ts is
    // stored again, while a replay with the identical ts returns -1.
    Cursor dup = d.rawQuery(
        "SELECT id FROM msg WHERE cid=? AND role=? AND content=? AND ts=? LIMIT 1",
        new String[]{cid, role, content, String.valueOf(ts)});
    try { if (dup.moveToFirst()) return -1; } finally { dup.close(); }
    ContentValues v = new ContentValues();
    v.put("cid", cid); v.put("role", role); v.put("content", content); v.put("ts", ts);
    // SQLiteDatabase.insert also returns -1 when the insert fails, the same value used for a
    // skipped row.
    return d.insert("msg", null, v);
  }

  public synchronized List<MemoryWindows.Turn> all() {
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT id,cid,role,content,ts FROM msg ORDER BY id", null);
    List<MemoryWindows.Turn> out = new ArrayList<>();
    try { while (c.moveToNext())
      out.add(new MemoryWindows.Turn(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
    } finally { c.close(); }
    return out;
  }

  /** The most recent <=limit turns of one conversation, oldest first. */
  public synchronized List<MemoryWindows.Turn> recent(String cid, int limit) {
    // Out-of-range limits fall back to 200 instead of being clamped: 0, -5 and 1000 all become
    // 200, while 500 stays 500.
    if (limit <= 0 || limit > 500) limit = 200;
    if (cid == null || cid.length() == 0) cid = MAIN_CID;
    // The inner query takes the newest limit rows by descending id, and the outer query re-sorts
    // them ascending, so the result is oldest first.
    Cursor c = getReadableDatabase().rawQuery(
        "SELECT id,cid,role,content,ts FROM (SELECT id,cid,role,content,ts FROM msg WHERE cid=? ORDER BY id DESC LIMIT ?) ORDER BY id",
        new String[]{cid, String.valueOf(limit)});
    List<MemoryWindows.Turn> out = new ArrayList<>();
    try { while (c.moveToNext())
      out.add(new MemoryWindows.Turn(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4)));
    } finally { c.close(); }
    return out;
  }

  /**
   * Each turn becomes an object with role, content and ts; a turn that throws while being
   * serialized is left out without notice.
   */
  public synchronized String historyJson(String cid, int limit) {
    JSONArray arr = new JSONArray();
    List<MemoryWindows.Turn> tt = recent(cid, limit);
    for (int i = 0; i < tt.size(); i++) {
      try {
        JSONObject o = new JSONObject();
        o.put("role", tt.get(i).role);
        o.put("content", tt.get(i).content);
        o.put("ts", tt.get(i).ts);
        arr.put(o);
      } catch (Throwable ignored) {}
    }
    return arr.toString();
  }

  public synchronized long count() {
    Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM msg", null);
    try { return c.moveToFirst() ? c.getLong(0) : 0; } finally { c.close(); }
  }

  public synchronized int clearAll() {
    SQLiteDatabase d = getWritableDatabase();
    // Rows are counted before the delete, so the return value is how many rows existed. count
    // re-enters the same monitor, which Java locks allow.
    int n = (int) count();
    d.delete("msg", null, null);
    return n;
  }
}
