/*
 * Turns a JSON engine table into typed entries and then into search channels. Preference reading
 * is passed in through the BoolLookup interface, so no platform code is needed. parse keeps only
 * entries whose type is in the known list, and effectiveEnabled reads each entry's switch under
 * the key from enabledKey. channelsFor walks the entries beside that parallel Boolean list, drops
 * the switched-off ones and gives builtin entries the normalized base URL supplied by the caller.
 * structureFingerprint separately reduces a JSON object to its keys and value kinds, so two
 * documents can be compared by shape while their values are ignored.
 */
package com.selrorio.npullm.search;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索引擎注册表：用声明式 engines.json 表达搜索通道。
 *
 * <p>通道由这张表生成（{@link #channelsFor}）。纯逻辑、零 Android 依赖
 * （偏好读取经 {@link BoolLookup} 注入），可单测。</p>
 *
 * <p>{@link #readEnabled} 是开关有效态的统一读取点，{@link #enabledKey} 生成对应偏好键。</p>
 */
public final class EngineRegistry {

    /**
     * Private constructor: the class has only static members and is not meant to be instantiated.
     */
    private EngineRegistry() {}

    // ---------- 已知引擎类型 ----------

    /** 已知 engine.type 白名单——未知 type 在 parse 时丢弃。 */
    public static final String[] KNOWN_TYPES = {"searxng", "bing", "ddg", "wikipedia", "sogou", "baidu", "github"};

    /** 判定 type 是否在已知白名单 {@link #KNOWN_TYPES} 中。 */
    public static boolean isKnownType(String type) {
        // equals is called on the constant, so a null type matches nothing and returns false
        // instead of throwing.
        for (int i = 0; i < KNOWN_TYPES.length; i++) {
            if (KNOWN_TYPES[i].equals(type)) return true;
        }
        return false;
    }

    /**
     * 工厂函数：构造一条 {@link EngineSpec} 注册条目，label 与 id 相同。
     */
    public static EngineSpec makeSpec(String id, String type, String url, String items,
                                      String title, String link, String snippet,
                                      boolean defaultOn, boolean builtin) {
        // The id is passed twice, once as id and once as label, so entries built here always have
        // label equal to id.
        return new EngineSpec(id, id, type, url, items, title, link, snippet, defaultOn, builtin);
    }

    // ---------- EngineSpec ----------

    public static class EngineSpec {
        public final String id;
        public final String label;
        public final String type;      // 见 KNOWN_TYPES
        public final String url;
        public final String items;
        public final String title;
        public final String link;
        public final String snippet;
        public final boolean defaultOn;
        public final boolean builtin;  // true=内置通道（base 取调用方传入的地址）

        // null 字段一律归一为空串
        EngineSpec(String id, String label, String type, String url, String items,
                   String title, String link, String snippet, boolean defaultOn, boolean builtin) {
            this.id = id == null ? "" : id;
            this.label = label == null ? "" : label;
            this.type = type == null ? "" : type;
            this.url = url == null ? "" : url;
            this.items = items == null ? "" : items;
            this.title = title == null ? "" : title;
            this.link = link == null ? "" : link;
            this.snippet = snippet == null ? "" : snippet;
            this.defaultOn = defaultOn;
            this.builtin = builtin;
        }
    }

    // ---------- 解析 ----------

    /**
     * 解析 engines.json 文本 → 条目列表。null/空串/无 engines 数组 → 空表；解析异常 → 空表。
     * 缺 type / 未知 type 的条目整条丢弃（单条坏条目不影响其他）；非字符串字段容错为空串，
     * default_on/builtin 缺省 false。
     */
    public static List<EngineSpec> parse(String json) {
        final List<EngineSpec> out = new ArrayList<EngineSpec>();
        // Null or blank input returns the empty list without any JSON parsing.
        if (json == null || json.trim().length() == 0) return out;
        try {
            final JSONObject root = new JSONObject(json);
            // optJSONArray gives null when the key is absent or is not an array, and that ends
            // parsing with an empty result.
            final JSONArray engines = root.optJSONArray("engines");
            if (engines == null) return out;
            for (int i = 0; i < engines.length(); i++) {
                // Array members that are not objects come back null from optJSONObject and are
                // skipped one by one.
                final JSONObject e = engines.optJSONObject(i);
                if (e == null) continue;
                final String type = str(e, "type");
                if (!isKnownType(type)) continue; // 未知/缺失 type → 丢弃
                // Unlike makeSpec, label is read from its own key here, and a missing label
                // becomes an empty string through str.
                out.add(new EngineSpec(
                        str(e, "id"), str(e, "label"), type,
                        str(e, "url"), str(e, "items"), str(e, "title"),
                        str(e, "link"), str(e, "snippet"),
                        e.optBoolean("default_on", false),
                        e.optBoolean("builtin", false)));
            }
            return out;
        } catch (Throwable t) {
            // Any exception, such as malformed JSON, returns a fresh empty list, so entries added
            // before the failure are dropped rather than returned in part.
            return new ArrayList<EngineSpec>();
        }
    }

    private static String str(JSONObject o, String k) {
        final Object v = o.opt(k);
        // Only real JSON strings pass: a number such as 5 or a boolean under the key gives an
        // empty string, not its text form.
        return v instanceof String ? (String) v : "";
    }

    // ---------- enabled 偏好语义 ----------

    /**
     * 用户开关有效态：给定偏好原值 {@code raw} 与 {@code defaultOn}，
     * {@code "1"→true}, {@code "0"→false}, 其它（含 null/未知值）→ {@code defaultOn}。
     */
    public static boolean readEnabled(String raw, boolean defaultOn) {
        if (raw == null) return defaultOn;
        if ("1".equals(raw)) return true;
        if ("0".equals(raw)) return false;
        // For example, raw "true" or "yes" is neither "1" nor "0", so the result is defaultOn.
        return defaultOn;
    }

    /**
     * 引擎开关的偏好键：{@code engine_enabled_} + id（trim、小写、去掉空格与制表符）。
     */
    public static String enabledKey(String engineId) {
        final String norm = engineId == null ? "" : engineId.trim().toLowerCase();
        final StringBuilder sb = new StringBuilder("engine_enabled_");
        // Only spaces and tabs are removed, and other whitespace inside the id is kept. Example: "
        // Web Search " trims and lower-cases to "web search" and yields
        // "engine_enabled_websearch".
        for (int i = 0; i < norm.length(); i++) {
            final char ch = norm.charAt(i);
            if (ch != ' ' && ch != '\t') sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * 逐条求注册表条目对应的用户开关有效态（key=enabledKey(id)、fallback=defaultOn）。
     * lookup 为 null 时取 defaultOn；entries 为 null 时返回空表。
     */
    public static List<Boolean> effectiveEnabled(List<EngineSpec> entries, BoolLookup lookup) {
        final List<Boolean> out = new ArrayList<Boolean>();
        if (entries == null) return out;
        for (int i = 0; i < entries.size(); i++) {
            final EngineSpec spec = entries.get(i);
            // Without a lookup every entry reports its defaultOn; with one, the lookup decides and
            // defaultOn is only its fallback.
            final boolean on = lookup == null
                    ? spec.defaultOn
                    : lookup.get(enabledKey(spec.id), spec.defaultOn);
            // Encoding on as "1" or "0" and passing it to readEnabled returns on unchanged. The
            // output has one element per entry, in the same order, which channelsFor relies on.
            out.add(readEnabled(on ? "1" : "0", spec.defaultOn));
        }
        return out;
    }

    /**
     * 偏好读取注入点（单测可注入假实现）。
     * 注册表本身不依赖 Android / SharedPreferences。
     */
    public interface BoolLookup {
        /** 返回 key 的已开启态（true=开启）；缺省取 fallback。 */
        boolean get(String key, boolean fallback);
    }

    // ---------- 通道生成 ----------

    /**
     * 由注册表生成 {@link SearchService.ChannelSpec} 列表（纯逻辑，可单测）。
     * 跳过未开启或 type 未知的条目；开关态缺失时取 defaultOn。
     * <ul>
     *   <li>{@code builtin=true} → base=规范化后的 builtinBaseUrl；为空则跳过</li>
     *   <li>{@code builtin=false} → base 为空串；spec 随通道一起传递</li>
     * </ul>
     *
     * @param builtinBaseUrl 内置通道的 base（由调用方从设置读好）
     * @param entries 注册表条目
     * @param effectiveEnabled 与 entries 平行的用户有效开关态（{@link #effectiveEnabled} 的输出）
     */
    public static List<SearchService.ChannelSpec> channelsFor(String builtinBaseUrl,
                                                              List<EngineSpec> entries,
                                                              List<Boolean> effectiveEnabled) {
        final List<SearchService.ChannelSpec> out = new ArrayList<SearchService.ChannelSpec>();
        if (entries == null) return out;
        final int size = entries.size();
        for (int i = 0; i < size; i++) {
            final EngineSpec spec = entries.get(i);
            // A missing or short effectiveEnabled list falls back per index to defaultOn. For
            // example, with three entries and a two-element list, the third entry uses its
            // defaultOn.
            final boolean on = effectiveEnabled != null && i < effectiveEnabled.size()
                    ? effectiveEnabled.get(i)
                    : spec.defaultOn;
            // The type is checked again because entries can also come from makeSpec, which does
            // not filter types.
            if (!on || !isKnownType(spec.type)) continue;
            if (spec.builtin) {
                // The caller's base URL is normalized for each builtin entry. An empty normalized
                // result drops that channel instead of adding one without a base.
                final String base = SearchService.normalizeBaseUrl(builtinBaseUrl == null ? "" : builtinBaseUrl);
                if (base.length() > 0) out.add(new SearchService.ChannelSpec(spec.id, spec.type, base, spec));
            } else {
                // Non-builtin channels get an empty base and carry the spec itself, so their URL
                // and field settings travel with the spec.
                out.add(new SearchService.ChannelSpec(spec.id, spec.type, "", spec));
            }
        }
        return out;
    }

    // ---------- 结构指纹 ----------

    /**
     * 结构指纹：递归展开 JSON，只记值的类型与对象键名，忽略标量的具体值。
     * 对象记作 {@code {键:值;...}}，数组记作 {@code [值,...]}；布尔 B、整数 N、浮点 F、其它标量 S、null ~。
     *
     * <p>输入为 null 返回空串；解析失败（含非对象顶层）返回 "ERR"。</p>
     */
    public static String structureFingerprint(String json) {
        // Null input returns an empty string, which is distinct from the "ERR" returned when
        // parsing fails.
        if (json == null) return "";
        final StringBuilder sb = new StringBuilder();
        try {
            // Parsing as a JSONObject means a top-level array or scalar throws and ends in "ERR".
            fpObject(new JSONObject(json), sb);
        } catch (Throwable t) {
            return "ERR";
        }
        return sb.toString();
    }

    private static void fpObject(JSONObject o, StringBuilder sb) {
        // Keys are emitted in the order names() returns them, not sorted. An empty object gives
        // null here and prints as {}.
        final JSONArray names = o.names();
        sb.append('{');
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                final String key = names.optString(i);
                final Object v = o.opt(key);
                // Example: an object with a:1 and b:[true,null] prints as {a:N;b:[B,~,];} when
                // names() lists a before b.
                sb.append(key);
                sb.append(':');
                fpValue(v, sb);
                sb.append(';');
            }
        }
        sb.append('}');
    }

    private static void fpArray(JSONArray a, StringBuilder sb) {
        sb.append('[');
        for (int i = 0; i < a.length(); i++) {
            fpValue(a.opt(i), sb);
            // A comma follows every element, including the last, so [1,2] gives [N,N,] and an
            // empty array gives [].
            sb.append(',');
        }
        sb.append(']');
    }

    private static void fpValue(Object v, StringBuilder sb) {
        // Both Java null and the JSON null sentinel map to ~.
        if (v == null || v == JSONObject.NULL) {
            sb.append('~');
            return;
        }
        if (v instanceof JSONObject) {
            fpObject((JSONObject) v, sb);
            return;
        }
        if (v instanceof JSONArray) {
            fpArray((JSONArray) v, sb);
            return;
        }
        if (v instanceof Boolean) {
            sb.append('B');
            return;
        }
        // N versus F depends on which boxed Java type the parser produced, not on the literal text
        // alone.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            sb.append('N');
            return;
        }
        if (v instanceof Double || v instanceof Float) {
            sb.append('F');
            return;
        }
        // Anything else, including strings and big number types such as BigDecimal or BigInteger,
        // becomes S.
        sb.append('S');
    }
}
