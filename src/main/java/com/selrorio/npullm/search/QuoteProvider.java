/*
 * Answers stock and index questions with a one-line quote. lookup checks for one of the quote
 * words, then tries to read a market-prefixed code straight from the text. Failing that, it strips
 * the intent words and asks a name-suggest endpoint for a code. It then fetches the GBK quote text
 * for that code and parses its tilde-separated fields by fixed index. The static parse and render
 * methods make no network calls, and every failing step yields null instead of an exception or a
 * guessed value.
 */
package com.selrorio.npullm.search;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 实时行情源：识别行情意图（股价 / 行情 / 大盘 / 指数），走腾讯行情
 * （{@code qt.gtimg.cn}，GBK 编码、~ 分隔），返回简洁结构化行。
 *
 * <p>与 {@link OpenMeteoProvider} 同样走"意图识别 → 轻量 HTTP → 解析 → 短结构化行"链路。</p>
 *
 * <p>行情源失败返回 null，不返回假值。</p>
 */
public class QuoteProvider {

    /** 腾讯行情 ~ 分隔字段下标。 */
    static final int F_NAME = 1;
    static final int F_CODE = 2;
    static final int F_PRICE = 3;
    static final int F_PREV = 4;
    /**
     * Positions are zero-based indexes into the split array. parse requires more than 33 fields,
     * so every index here is in range.
     */
    static final int F_TIME = 30;
    static final int F_PCT = 32;

    /** 单次 HTTP 的连接与读取超时。 */
    static final int HTTP_TIMEOUT_MS = 5000;

    /** 渲染行总长上限：超限截断。 */
    static final int MAX_LINE_CHARS = 200;

    /**
     * Fields stay as the text that passed parse's checks, so price is a string such as "12.34",
     * not a number.
     */
    public static class Quote {
        public final String name;
        public final String code;
        public final String price;
        public final String prevClose;
        public final String changePct;
        public final String time;
        public Quote(String name, String code, String price, String prevClose, String changePct, String time) {
            this.name = name;
            this.code = code;
            this.price = price;
            this.prevClose = prevClose;
            this.changePct = changePct;
            this.time = time;
        }
    }

    /** 行情意图识别：包含 {@code 股价|行情|大盘|指数} 之一即识别。 */
    public static boolean isQuoteIntent(String u) {
        if (u == null) return false;
        // An occurrence of any of the four words counts, wherever it appears in the text.
        return u.contains("股价") || u.contains("行情") || u.contains("大盘") || u.contains("指数");
    }

    /**
     * 从用户话抽可直查代码，失败返回 null（让上层按名称反查）。
     * 显式前缀 {@code sz|sh|hk|us} + 4~6 位数字或 1~6 位字母/点 优先；
     * 否则取独立的 6 位数字，首位 6 → sh，其余 → sz。
     * 只抽取，不验证代码是否存在。
     */
    public static String extractCode(String text) {
        if (text == null) return null;
        // 显式市场前缀优先
        Matcher mEx = Pattern.compile("(?i)(^|[^a-z0-9])(sz|sh|hk|us)\\s*([0-9]{4,6}|[a-z.]{1,6})").matcher(text);
        if (mEx.find()) {
            String mkt = mEx.group(2).toLowerCase();
            String digit = mEx.group(3);
            if (digit.matches("[0-9]+") && digit.length() < 4) return null;
            // Only the market is lower-cased, and letter codes keep their case: "US aapl" gives
            // "usaapl", while "usAAPL" gives "usAAPL"; "hk00700" stays "hk00700".
            return mkt + digit;
        }
        // 裸 6 位数字按 A 股首位推断市场
        Matcher m6 = Pattern.compile("(?<![0-9])([0-9]{6})(?![0-9])").matcher(text);
        if (m6.find()) {
            String d = m6.group(1);
            // Any first digit other than 6 maps to sz, including 0 and 3.
            return (d.charAt(0) == '6' ? "sh" : "sz") + d;
        }
        return null;
    }

    /**
     * 从用户话抽候选名：去掉 {@code 今天|明天|目前|现在|最新|多少|股价|行情|大盘|指数|怎么样|怎样|如何}
     * 后 trim，剩余非空且长度 ≤{@code 12} 即作查询关键词。
     */
    public static String stripIntentWords(String text) {
        if (text == null) return null;
        String q = text;
        String[] sw = {"今天", "明天", "目前", "现在", "最新", "多少", "股价", "行情", "大盘", "指数",
                "怎么样","怎样","如何"};
        // Words are removed everywhere they occur, so "贵州茅台股价多少" loses 股价 and 多少 and leaves 贵州茅台.
        for (String s : sw) q = q.replace(s, "");
        q = q.trim();
        // A null here makes resolveByName return null without making a request.
        if (q.length() == 0 || q.length() > 12) return null;
        return q;
    }

    /**
     * 解析 suggest 端点返回 JSON：依次取 {@code QuoteID}（{@code "市场.代码"} 形态）
     * {@code → 前缀+代码}（{@code 0→sz, 1→sh, 116→hk, 105→us}），返回第一条市场已知且代码长度 1~6 的；
     * 都不符合或解析失败 ⇒ null。
     */
    public static String parseSuggest(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            JSONObject q = o.optJSONObject("QuotationCodeTable");
            if (q == null) return null;
            JSONArray arr = q.optJSONArray("Data");
            if (arr == null) return null;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String quoteID = item.optString("QuoteID", "");
                // dotPos <= 0 skips IDs that have no dot or an empty market part.
                int dotPos = quoteID.indexOf('.');
                if (dotPos <= 0) continue;
                String market = quoteID.substring(0, dotPos);
                String code = quoteID.substring(dotPos + 1);
                String prefix;
                // Only the four listed market values are mapped; any other value skips the item,
                // and the loop tries the next one.
                if ("0".equals(market)) prefix = "sz";
                else if ("1".equals(market)) prefix = "sh";
                else if ("116".equals(market)) prefix = "hk";
                else if ("105".equals(market)) prefix = "us";
                else continue;
                if (code.length() == 0 || code.length() > 6) continue;
                // The first acceptable item in response order wins. For example, QuoteID
                // "1.600519" gives "sh600519".
                return prefix + code;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 解析腾讯行情响应：取首尾引号之间的内容按 ~ 切分，要求字段数 {@code > 33}。
     * 名称/代码为空、价格与昨收不是非负数、涨跌幅不是数 ⇒ null。
     * 14 位时间戳格式化为 {@code MM-dd HH:mm}，否则原样保留。
     */
    public static Quote parse(String gbk) {
        if (gbk == null) return null;
        // The payload is taken between the first and the last double quote, so any quotes inside
        // it stay in the text.
        int q1 = gbk.indexOf('"');
        int q2 = gbk.lastIndexOf('"');
        if (q1 < 0 || q2 <= q1) return null;
        String inner = gbk.substring(q1 + 1, q2);
        // split drops trailing empty strings, so trailing empty fields do not count toward the
        // 33-field minimum.
        String[] parts = inner.split("~");
        if (parts.length <= 33) return null;
        String name = parts[F_NAME].trim();
        String code = parts[F_CODE].trim();
        String price = parts[F_PRICE].trim();
        String prevClose = parts[F_PREV].trim();
        String changePct = parts[F_PCT].trim();
        String ts = parts[F_TIME].trim();
        if (name.length() == 0 || code.length() == 0) return null;
        // Price and previous close must be unsigned decimals such as 12 or 12.34; the change
        // percent may also carry a leading minus, as in -1.25.
        if (!price.matches("[0-9]+(\\.[0-9]+)?")) return null;
        if (!prevClose.matches("[0-9]+(\\.[0-9]+)?")) return null;
        if (!changePct.matches("-?[0-9]+(\\.[0-9]+)?")) return null;
        // Characters 5–8 become the month-day part and 9–12 the hour:minute part, while the first
        // four and the last two are dropped. For example, 12345678901234 renders as 56-78 90:12.
        String time = ts.matches("[0-9]{14}")
                ? ts.substring(4, 6) + "-" + ts.substring(6, 8) + " "
                  + ts.substring(8, 10) + ":" + ts.substring(10, 12)
                : ts;
        return new Quote(name, code, price, prevClose, changePct, time);
    }

    /**
     * 渲染为短结构化行：
     * {@code 〔行情〕<name> <code> 现价 <price> 昨收 <prevClose> <changePct>%（腾讯行情 <time>）}。
     * null ⇒ null。总长 > {@link #MAX_LINE_CHARS} ⇒ 截断至该限。
     */
    public static String render(Quote q) {
        if (q == null) return null;
        String line = new StringBuilder("〔行情〕").append(q.name)
                .append(" ").append(q.code)
                .append(" 现价 ").append(q.price)
                .append(" 昨收 ").append(q.prevClose)
                .append(" ").append(q.changePct).append("%")
                .append("（腾讯行情 ").append(q.time == null ? "" : q.time).append("）").toString();
        // The cut at 200 characters can remove the closing bracket.
        if (line.length() > MAX_LINE_CHARS) line = line.substring(0, MAX_LINE_CHARS);
        return line;
    }

    /**
     * 轻量文本 HTTP GET，按给定 charset 解码（GBK 端点传 GBK，UTF-8 端点传 UTF-8）。
     * 超时、异常或非 200 ⇒ null。
     */
    static String httpGet(String url, String charset) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(HTTP_TIMEOUT_MS);
            c.setReadTimeout(HTTP_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bao.write(buf, 0, n);
            in.close();
            // The charset name comes from the caller; an unknown name throws, lands in the catch
            // and returns null.
            return new String(bao.toByteArray(), charset);
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * 按名称反查代码：GET suggest 端点（{@code type=14&count=5}），交给 {@link #parseSuggest}；
     * 失败 ⇒ null。
     */
    public String resolveByName(String name) {
        if (name == null) return null;
        try {
            String url = "https://searchapi.eastmoney.com/api/suggest/get?input="
                    + URLEncoder.encode(name, "UTF-8") + "&type=14&count=5";
            // A failed GET passes null to parseSuggest, which returns null. Otherwise it picks the
            // first usable entry of the list that comes back.
            return parseSuggest(httpGet(url, "UTF-8"));
        } catch (Throwable t) {
            return null;
        }
    }

    /** GET {@code qt.gtimg.cn/q=<code>}（GBK 编码），交给 {@link #parse} 解析。 */
    public Quote fetch(String code) {
        if (code == null || code.length() == 0) return null;
        // A failed GET gives null, and parse returns null for it.
        return parse(httpGet("https://qt.gtimg.cn/q=" + code, "GBK"));
    }

    /**
     * An explicit code in the text is used as is, and only when none is found does the name search
     * run. A null from either path ends with fetch returning null without a request.
     */
    public Quote lookup(String userText) {
        if (!isQuoteIntent(userText)) return null;
        String code = extractCode(userText);
        if (code == null) code = resolveByName(stripIntentWords(userText));
        return fetch(code);
    }
}
