/*
 * Stores and reads the search server's settings in one private SharedPreferences file: upstream
 * base URL, access key, listen port, per-engine on/off flags and a per-day request counter, plus a
 * helper that reads bundled assets. init must run before anything else, because every accessor
 * reaches storage only through the cached application context. Until then, getters return their
 * defaults ("", 8081, 0 or the clamped or supplied default) and setters do nothing. The port
 * getter and validatePortRange share one rule, so a stored value the rule rejects reads back as
 * 8081.
 */
package com.selrorio.npullm.search;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** SharedPreferences store shared by the embedded search server. */
public final class SearchConfig {

    private static final String PREFS = "npullm_search";

    /**
     * Holds the application context rather than the caller's, so the service or activity passed to
     * init is not kept alive here.
     */
    private static Context app;

    private SearchConfig() {}

    /** Cache the application context; later calls are ignored. */
    public static void init(Context ctx) {
        // The first non-null context wins, so later init calls from other components cannot swap
        // the store.
        if (app == null && ctx != null) {
            app = ctx.getApplicationContext();
        }
    }

    private static SharedPreferences prefs() {
        Context c = app;
        // A null result means init has not run yet; each caller checks for this and falls back
        // instead of failing.
        return c == null ? null
                : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Upstream SearXNG base URL. */
    public static String baseUrl() {
        SharedPreferences p = prefs();
        String v = p == null ? null
                : p.getString("search_base_url", "");
        return v == null ? "" : v;
    }

    public static void setBaseUrl(String url) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // The URL goes through SearchService.normalizeBaseUrl before storage, so baseUrl returns
        // the normalized form; null is stored as the normalized empty string.
        p.edit().putString("search_base_url",
                SearchService.normalizeBaseUrl(url == null ? "" : url))
                .apply();
    }

    /** Optional access key gate; blank leaves the endpoint open. */
    public static String gateKey() {
        SharedPreferences p = prefs();
        String v = p == null ? null
                : p.getString("search_gate_key", "");
        return v == null ? "" : v;
    }

    public static void setGateKey(String key) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // The key is trimmed before storage, so a key of only spaces is stored as "" and leaves
        // the endpoint open.
        p.edit().putString("search_gate_key",
                key == null ? "" : key.trim()).apply();
    }

    /** Listen port; accepts [1024..65535] except 8080. Default 8081. */
    public static int searchPort() {
        SharedPreferences p = prefs();
        // A missing key yields -1, which fails validatePortRange and falls back to 8081. A stored
        // 8080 or 80 also reads back as 8081.
        int v = p == null ? -1
                : p.getInt("search_port", -1);
        return validatePortRange(v) ? v : 8081;
    }

    public static void setSearchPort(int port) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // The port is stored as given; only the getter filters it, so callers that check
        // validatePortRange first get their value back.
        p.edit().putInt("search_port", port).apply();
    }

    /** Stored default result count, passed through SearchService.clampCount. */
    public static int defaultCount() {
        SharedPreferences p = prefs();
        // A missing count is passed to clampCount as -1, so the default count comes entirely from
        // that method.
        int v = p == null ? -1
                : p.getInt("search_count", -1);
        return SearchService.clampCount(v);
    }

    /** Generic enabled read: stored value, else {@code defVal}. */
    public static boolean enabledFlag(String key, boolean defVal) {
        SharedPreferences p = prefs();
        // Flags are stored as strings; a missing key passes null to readEnabled along with defVal.
        String v = p == null ? null : p.getString(key, null);
        return EngineRegistry.readEnabled(v, defVal);
    }

    public static boolean engineEnabled(String engineId, boolean defaultOn) {
        return enabledFlag(EngineRegistry.enabledKey(engineId), defaultOn);
    }

    public static void setEngineEnabled(String engineId, boolean enabled) {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        // Writes "1" or "0" under the same enabledKey that engineEnabled reads.
        p.edit().putString(EngineRegistry.enabledKey(engineId),
                enabled ? "1" : "0").apply();
    }

    /**
     * Read a bundled asset as a UTF-8 string; "" on failure. Used to load
     * {@code engines.json}.
     */
    public static String assetText(String name) {
        Context c = app;
        if (c == null || name == null || name.length() == 0) {
            return "";
        }
        InputStream in = null;
        try {
            in = c.getAssets().open(name);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at end of stream, which ends the loop. The bytes are decoded only
            // after the whole asset is collected, so a multi-byte UTF-8 character split across
            // buffers still decodes correctly.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /** Per-day request-count preference key (yyyyMMdd). */
    public static String dailyKey() {
        return "requests_"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /** Requests served today. */
    public static int requestsToday() {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getInt(dailyKey(), 0);
    }

    /** Increment today's request counter. Best-effort. */
    public static void bumpDailyCount() {
        SharedPreferences p = prefs();
        if (p == null) {
            return;
        }
        String key = dailyKey();
        // Reads and writes the same key captured once, so a call that spans midnight still adds to
        // a single day's count.
        p.edit().putInt(key, p.getInt(key, 0) + 1).apply();
    }

    /** Whether {@code port} is an acceptable listen port. */
    public static boolean validatePortRange(int port) {
        // Accepts the range ends 1024 and 65535; 1023 and 8080 are rejected.
        return port >= 1024 && port <= 65535 && port != 8080;
    }
}
