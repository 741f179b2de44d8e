/*
 * Turns text for retrieval: each turn becomes one line with a "[yyyy-MM-dd HH:mm role] " header,
 * and consecutive lines of the same conversation are packed into windows of up to maxChars. Turn
 * applies the same null defaults as ChatStore.append. Each Win carries a reference "chat/<cid>#<id
 * of its first turn>", its text, and the ts of its last turn.
 */
package com.selrorio.npullm.rag;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MemoryWindows {
  private MemoryWindows() {}

  public static final class Turn {
    public final long id, ts;
    public final String cid, role, content;
    public Turn(long id, String cid, String role, String content, long ts) {
      this.id = id;
      this.cid = cid == null || cid.length() == 0 ? ChatStore.MAIN_CID : cid;
      this.role = role == null ? "user" : role;
      this.content = content == null ? "" : content;
      this.ts = ts;
    }
  }

  public static final class Win {
    public final String rel, text;
    public final long ts;
    public Win(String rel, String text, long ts) { this.rel = rel; this.text = text; this.ts = ts; }
  }

  public static final int MAX_CHARS = 700;

  public static String header(long ts, String role) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    // A ts of zero or less is stamped with the current time. The format uses the default time
    // zone, and Locale.US keeps the digits ASCII.
    return "[" + f.format(new Date(ts > 0 ? ts : System.currentTimeMillis())) + " " + role + "] ";
  }

  /** Pack turns into windows per conversation: in input order, no overlap, header at each turn. */
  public static List<Win> build(List<Turn> turns, int maxChars) {
    List<Win> out = new ArrayList<>();
    if (turns == null || turns.isEmpty()) return out;
    // Limits below 200 are replaced, not raised: a maxChars of 100 becomes 700.
    if (maxChars < 200) maxChars = MAX_CHARS;
    // LinkedHashMap keeps conversations in the order their first turn appears, so output windows
    // follow that order.
    Map<String, List<Turn>> groups = new LinkedHashMap<>();
    for (int i = 0; i < turns.size(); i++) {
      Turn t = turns.get(i);
      if (t.content.trim().length() == 0) continue;
      List<Turn> g = groups.get(t.cid);
      if (g == null) { g = new ArrayList<>(); groups.put(t.cid, g); }
      g.add(t);
    }
    for (Map.Entry<String, List<Turn>> e : groups.entrySet()) {
      String cid = e.getKey();
      List<Turn> g = e.getValue();
      StringBuilder cur = new StringBuilder();
      long firstId = 0, lastTs = 0;
      for (int i = 0; i < g.size(); i++) {
        Turn t = g.get(i);
        String line = header(t.ts, t.role) + t.content.trim() + "\n";
        // A flush happens only when the buffer already holds text, so a single line longer than
        // maxChars becomes its own oversize window and is never split.
        if (cur.length() > 0 && cur.length() + line.length() > maxChars) {
          out.add(new Win("chat/" + cid + "#" + firstId, cur.toString(), lastTs));
          cur.setLength(0);
        }
        // firstId is taken from the first turn placed in an empty buffer, which gives each
        // window's rel its starting turn.
        if (cur.length() == 0) firstId = t.id;
        cur.append(line);
        lastTs = t.ts;
      }
      if (cur.length() > 0) out.add(new Win("chat/" + cid + "#" + firstId, cur.toString(), lastTs));
    }
    return out;
  }
}
