/*
 * Answers weather questions by taking a city name from the user's text, geocoding it with the
 * Open-Meteo geocoding service, fetching current and daily temperatures for those coordinates, and
 * rendering one short line. lookup runs the steps in a fixed order: intent check, extractCity, a
 * geocoding GET handed to parseGeo, then a forecast GET handed to parseWeather. The parse and
 * render methods are static and make no network calls, so they can be fed fixed JSON. Each failure
 * along the path becomes null rather than an exception or a made-up value.
 */
package com.selrorio.npullm.search;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Open-Meteo 免注册免 key 城市天气源：与 {@link QuoteProvider} 同样走
 * "意图识别→轻量 HTTP→解析→短结构化行"链路。
 *
 * <p>城市提取失败/超时/解析失败一律返回 null，不返回假值。</p>
 */
public class OpenMeteoProvider {

    /** 单次 HTTP 的连接与读取超时。 */
    static final int HTTP_TIMEOUT_MS = 5000;

    /** 渲染行总长上限：超限整行截断。 */
    static final int MAX_LINE_CHARS = 200;

    /**
     * Each value holds the string form of a parsed number, for example "21.5" for a temperature.
     * The constructor stores its arguments without checking them.
     */
    public static class Weather {
        public final String city;
        public final String temp;   // ℃
        public final String code;   // 原始 WMO 码，由 weatherPhrase 短语化
        public final String max;    // 今日最高 ℃
        public final String min;    // 今日最低 ℃
        public Weather(String city, String temp, String code, String max, String min) {
            this.city = city;
            this.temp = temp;
            this.code = code;
            this.max = max;
            this.min = min;
        }
    }

    /** 天气意图识别：包含 {@code 天气|气温|降雨} 之一即识别。 */
    public static boolean isWeatherIntent(String u) {
        if (u == null) return false;
        // Plain substring match: any text containing one of the three words counts, whatever else
        // it says.
        return u.contains("天气") || u.contains("气温") || u.contains("降雨");
    }

    /**
     * 从用户话抽城市：去掉 {@code 今天|明天|现在|目前|最新|多少|呢|吗|的|天气|
     * 气温|降雨|怎么样|怎样|如何|查} 后 trim，剩余非空且长度 ≤{@code 12} 即为城市。
     */
    public static String extractCity(String text) {
        if (text == null) return null;
        String q = text;
        String[] sw = {"今天", "明天", "现在", "目前", "最新", "多少", "呢", "吗", "的",
                "天气", "气温", "降雨", "怎么样", "怎样", "如何", "查"};
        // Each word is removed everywhere it occurs, even inside a city name. Example: "北京今天天气怎么样"
        // loses 今天, 天气 and 怎么样, leaving 北京.
        for (String s : sw) q = q.replace(s, "");
        q = q.trim();
        // The 12-character cap turns away leftovers that still hold extra words, so they are not
        // sent to the geocoder.
        if (q.length() == 0 || q.length() > 12) return null;
        return q;
    }

    /** 天气码短语化：只认 {@code ≤3/45-48/51-67/71-77/80-82/95-99}，其余一律 {@code -}。 */
    public static String weatherPhrase(String code) {
        if (code == null) return "-";
        final int c;
        try {
            // Parsing as a double and then casting accepts forms such as "3.0". The cast truncates
            // toward zero, so "2.9" becomes 2.
            c = (int) Double.parseDouble(code.trim());
        } catch (Throwable t) {
            return "-";
        }
        if (c == 0) return "晴";
        // With 0 handled above, this branch takes the remaining codes up to 3.
        if (c <= 3) return "多云";
        if (c >= 45 && c <= 48) return "雾";
        if (c >= 51 && c <= 67) return "雨";
        if (c >= 71 && c <= 77) return "雪";
        if (c >= 80 && c <= 82) return "阵雨";
        if (c >= 95 && c <= 99) return "雷雨";
        // Gaps such as 4 to 44 or 68 to 70 fall through to -.
        return "-";
    }

    /**
     * 解析 Geocoding 端点返回 JSON：取 {@code results[0]} 的 {@code [latitude, longitude, name]}。
     * 解析失败或没有 {@code results} 数组 ⇒ null。
     */
    public static String[] parseGeo(String json) {
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            JSONArray r = o.optJSONArray("results");
            // An empty results array is treated the same as a missing one: both give null.
            if (r == null || r.length() == 0) return null;
            JSONObject first = r.optJSONObject(0);
            if (first == null) return null;
            // Both coordinates must be present. The name is optional and becomes an empty string
            // when absent.
            if (!first.has("latitude") || !first.has("longitude")) return null;
            // Coordinates become Double text, for example 39.9 becomes "39.9", and lookup puts
            // them straight into the forecast URL.
            return new String[]{
                    String.valueOf(first.getDouble("latitude")),
                    String.valueOf(first.getDouble("longitude")),
                    first.optString("name", "")};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 解析 Forecast 端点返回 JSON：取 {@code current.temperature_2m/current.weather_code/
     * daily.temperature_2m_max[0]/daily.temperature_2m_min[0]}。缺任一字段或城市为空 ⇒ null。
     */
    public static Weather parseWeather(String city, String json) {
        if (json == null || city == null || city.length() == 0) return null;
        try {
            JSONObject o = new JSONObject(json);
            JSONObject current = o.optJSONObject("current");
            JSONObject daily = o.optJSONObject("daily");
            if (current == null || daily == null) return null;
            if (!current.has("temperature_2m") || !current.has("weather_code")) return null;
            JSONArray tmax = daily.optJSONArray("temperature_2m_max");
            JSONArray tmin = daily.optJSONArray("temperature_2m_min");
            if (tmax == null || tmin == null) return null;
            // Only index 0 of each daily array is read, so at least one day must be present.
            if (tmax.length() == 0 || tmin.length() == 0) return null;
            return new Weather(city,
                    String.valueOf(current.getDouble("temperature_2m")),
                    String.valueOf(current.getLong("weather_code")),
                    String.valueOf(tmax.getDouble(0)),
                    String.valueOf(tmin.getDouble(0)));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 渲染天气快照为短结构化行：{@code 〔天气〕<city> 现在 <temp>°C <短语> 今天 <min>~<max>°C}。
     * null ⇒ null。总长 > {@link #MAX_LINE_CHARS} ⇒ 截断至该限。
     */
    public static String render(Weather w) {
        if (w == null) return null;
        String line = "〔天气〕" + w.city
                + " 现在 " + w.temp + "°C " + weatherPhrase(w.code)
                + " 今天 " + w.min + "~" + w.max + "°C";
        // Truncation is a plain substring cut at 200 characters, with no marker added.
        if (line.length() > MAX_LINE_CHARS) line = line.substring(0, MAX_LINE_CHARS);
        return line;
    }

    /**
     * 轻量 HTTP GET，按 UTF-8 解码。超时、异常或非 200 ⇒ null。
     */
    static String httpGetJson(String url) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(HTTP_TIMEOUT_MS);
            c.setReadTimeout(HTTP_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36");
            // Any status other than 200 returns null before the body is read, and the finally
            // block still disconnects.
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bao.write(buf, 0, n);
            in.close();
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(bao.toByteArray(), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * GET {@code …/v1/search?name=<city>&count=1&language=zh} 取 {@code [lat,lon,name]}，
     * 再 GET {@code …/v1/forecast?latitude=<lat>&longitude=<lon>&current=temperature_2m,weather_code
     * &daily=temperature_2m_max,temperature_2m_min&timezone=auto&forecast_days=2} 取 {@link Weather}。
     * 任一环节失败 ⇒ null。
     */
    public Weather lookup(String userText) {
        if (!isWeatherIntent(userText)) return null;
        String city = extractCity(userText);
        if (city == null) return null;
        try {
            // The city is URL-encoded. count=1 asks for a single match, which is the only one
            // parseGeo reads.
            String g = httpGetJson("https://geocoding-api.open-meteo.com/v1/search?name="
                    + URLEncoder.encode(city, "UTF-8") + "&count=1&language=zh");
            String[] geo = parseGeo(g);
            if (geo == null) return null;
            String fc = httpGetJson("https://api.open-meteo.com/v1/forecast?latitude=" + geo[0]
                    + "&longitude=" + geo[1]
                    + "&current=temperature_2m,weather_code"
                    + "&daily=temperature_2m_max,temperature_2m_min"
                    + "&timezone=auto&forecast_days=2");
            // The geocoder's own name is shown when it is non-empty, otherwise the stripped user
            // text. If the forecast GET failed, fc is null and parseWeather returns null.
            return parseWeather(geo[2].length() > 0 ? geo[2] : city, fc);
        } catch (Throwable t) {
            return null;
        }
    }
}
