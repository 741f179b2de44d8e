/*
 * Splits a document's text into retrieval chunks, choosing a strategy from the file extension.
 * Markdown-like files split at headings, with the heading path as the title. Code splits at
 * top-level declarations, with the file's first declaration line as the title. Everything else
 * uses fixed windows that overlap by 70 chars. Any piece that grows past 700 chars is cut at the
 * last break character found. Every piece passes through emit, which trims it, drops it if it has
 * fewer than 24 chars, and numbers the kept chunks from 0.
 */
package com.selrorio.npullm.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RagChunker {
  private RagChunker() {}

  public static final class Chunk {
    public final int seq; public final String title; public final String text;
    Chunk(int seq, String title, String text) { this.seq = seq; this.title = title == null ? "" : title; this.text = text == null ? "" : text; }
  }

  public static final int CHUNK_CHARS = 700;
  public static final int OVERLAP_CHARS = 70;
  public static final int MIN_CHUNK_CHARS = 24;

  public static List<Chunk> chunk(String fileName, String content) {
    List<Chunk> out = new ArrayList<>();
    if (content == null || content.length() == 0) return out;
    if (isBinary(content)) return out; // binary-skip rule
    // Extensions are compared in lower case, so README.MD takes the markdown path; .json, .yaml
    // and .xml go through chunkCode.
    String n = fileName == null ? "" : fileName.toLowerCase(Locale.US);
    if (n.endsWith(".md") || n.endsWith(".markdown") || n.endsWith(".mdx")
        || n.endsWith(".rst") || n.endsWith(".adoc")) return chunkMarkdown(content);
    if (isCode(n)) return chunkCode(content);
    return chunkPlain(content);
  }

  public static boolean isBinary(String s) {
    if (s == null) return true;
    // Only the first 4096 chars are scanned, so a NUL after that point does not mark the text as
    // binary.
    int check = Math.min(s.length(), 4096); // a NUL char in the first 4096 chars => binary
    for (int i = 0; i < check; i++) if (s.charAt(i) == 0) return true;
    return false;
  }

  static boolean isCode(String n) {
    String[] ext = {".java", ".kt", ".py", ".js", ".ts", ".tsx", ".jsx", ".c", ".h", ".cpp", ".cc",
        ".hpp", ".rs", ".go", ".sh", ".bash", ".sql", ".gradle", ".toml", ".yaml", ".yml",
        ".json", ".xml", ".css", ".scss"};
    for (int i = 0; i < ext.length; i++) if (n.endsWith(ext[i])) return true;
    return false;
  }

  static List<Chunk> chunkMarkdown(String content) {
    List<Chunk> out = new ArrayList<>();
    // The -1 limit keeps trailing empty strings, so blank lines at the end stay in the text.
    String[] lines = content.split("\n", -1);
    // path holds the current heading text per level 1–6. After "# A", "### C" and then "## B", the
    // title is "# A > ## B", because a new heading clears every deeper level.
    String[] path = new String[6];
    StringBuilder sec = new StringBuilder();
    int seq = 0;
    for (int i = 0; i < lines.length; i++) {
      String ln = lines[i];
      int lvl = headingLevel(ln);
      if (lvl > 0) {
        // The section is flushed before the heading line is appended, so each heading starts a new
        // chunk.
        seq = flushMarkdown(out, sec, path, seq);
        sec.setLength(0);
        path[lvl - 1] = ln.trim();
        for (int k = lvl; k < 6; k++) path[k] = null;
      }
      sec.append(ln).append('\n');
      while (sec.length() > CHUNK_CHARS) {
        // lastBreak finds only a newline or a CJK full stop, exclamation or question mark past
        // index 40; without one, the cut falls hard at 700.
        int cut = lastBreak(sec, CHUNK_CHARS); if (cut <= 0) cut = CHUNK_CHARS;
        String head = sec.substring(0, cut);
        seq = emit(out, seq, pathOf(path), head);
        sec.delete(0, cut); // markdown: no overlap; headings carry context
      }
    }
    flushMarkdown(out, sec, path, seq);
    return out;
  }

  static int flushMarkdown(List<Chunk> out, StringBuilder sec, String[] path, int seq) {
    if (sec.length() == 0) return seq;
    String t = sec.toString(); sec.setLength(0);
    return emit(out, seq, pathOf(path), t);
  }

  static String pathOf(String[] path) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < path.length; i++) if (path[i] != null && path[i].length() > 0) {
      if (sb.length() > 0) sb.append(" > ");
      sb.append(path[i]);
    }
    return sb.toString();
  }

  static int headingLevel(String ln) {
    // A level counts only for 1–6 '#' characters followed by a space, so "#tag" and "####### x"
    // are not headings.
    if (ln == null || ln.length() < 2 || ln.charAt(0) != '#') return 0;
    int l = 0;
    while (l < ln.length() && ln.charAt(l) == '#') l++;
    if (l > 6) return 0;
    return (l < ln.length() && ln.charAt(l) == ' ') ? l : 0;
  }

  static List<Chunk> chunkCode(String content) {
    List<Chunk> out = new ArrayList<>();
    String[] lines = content.split("\n", -1);
    StringBuilder sec = new StringBuilder();
    String title = "";
    int seq = 0;
    for (int i = 0; i < lines.length; i++) {
      String ln = lines[i];
      // A declaration starts a new chunk only once the buffer exceeds 24 chars, so a tiny leading
      // fragment stays attached to the next declaration.
      if (isTopLevelDecl(ln) && sec.length() > MIN_CHUNK_CHARS) {
        seq = emit(out, seq, title, sec.toString());
        sec.setLength(0);
      }
      // title is set once from the first declaration and never reset, so every later chunk of the
      // file shares it.
      if (title.length() == 0 && isTopLevelDecl(ln)) title = ln.trim();
      sec.append(ln).append('\n');
      while (sec.length() > CHUNK_CHARS) {
        int cut = lastBreak(sec, CHUNK_CHARS); if (cut <= 0) cut = CHUNK_CHARS;
        String head = sec.substring(0, cut);
        seq = emit(out, seq, title, head);
        sec.delete(0, cut);
      }
    }
    if (sec.length() > 0) emit(out, seq, title, sec.toString());
    return out;
  }

  static boolean isTopLevelDecl(String ln) {
    if (ln == null) return false;
    // Only spaces count as indentation; a tab-indented line fails every keyword test because its
    // text starts with the tab.
    int i = 0; while (i < ln.length() && ln.charAt(i) == ' ') i++;
    if (i > 2) return false; // nested/indented members stay in body
    String t = ln.substring(i);
    String[] kw = {"public ", "private ", "protected ", "static ", "final ", "class ", "interface ",
        "enum ", "struct ", "impl ", "function ", "def ", "fn ", "func ", "export ", "async ",
        "const ", "let ", "var ", "package ", "import ", "using ", "module ", "namespace ", "template",
        "@", "#include", "#define", "---"};
    for (int k = 0; k < kw.length; k++) if (t.startsWith(kw[k])) return true;
    return false;
  }

  static List<Chunk> chunkPlain(String content) {
    List<Chunk> out = new ArrayList<>();
    int len = content.length(), pos = 0, seq = 0;
    while (pos < len) {
      int end = Math.min(len, pos + CHUNK_CHARS);
      // A break is used only if it lies more than 24 chars past pos. lastBreakFrom also accepts
      // '.' and ';'. For example, with a '.' at 650 the first chunk is 0..651 and the next starts
      // at 581.
      if (end < len) { int cut = lastBreakFrom(content, pos, end); if (cut > pos + MIN_CHUNK_CHARS) end = cut; }
      String head = content.substring(pos, end);
      seq = emit(out, seq, "", head);
      if (end >= len) break;
      int next = end - OVERLAP_CHARS;
      // When end is no more than 70 past pos, stepping back would not advance, so the next window
      // starts at end with no overlap.
      pos = next > pos ? next : end; // overlap only when it still moves forward
    }
    return out;
  }

  static int lastBreakFrom(String s, int from, int end) {
    // The scan stops above from+40, so a break in the first 41 chars of the window is ignored and
    // the full end is kept.
    for (int i = end - 1; i > from + 40; i--) {
      char c = s.charAt(i);
      if (c == '\n' || c == '\u3002' || c == '\uff01' || c == '\uff1f' || c == '.' || c == ';') return i + 1;
    }
    return end;
  }

  static int lastBreak(CharSequence s, int end) {
    int n = Math.min(end, s.length());
    // Indices count from the buffer start, because callers always pass a buffer whose front has
    // already been consumed.
    for (int i = n - 1; i > 40; i--) {
      char c = s.charAt(i);
      if (c == '\n' || c == '\u3002' || c == '\uff01' || c == '\uff1f') return i + 1;
    }
    return n;
  }

  static int emit(List<Chunk> out, int seq, String title, String text) {
    if (text == null) return seq;
    String s = text.trim();
    // Pieces shorter than 24 chars after trimming are dropped without using a sequence number, so
    // kept chunks stay numbered without gaps.
    if (s.length() < MIN_CHUNK_CHARS) return seq;
    out.add(new Chunk(seq, title, s));
    return seq + 1;
  }
}
