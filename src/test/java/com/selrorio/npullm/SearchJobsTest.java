/*
 * Runs the app's search server against the Python script at stubs/searxng/searxng.py as its
 * upstream, started for each test on a free port. setUp waits until the script answers, then
 * points the app at it through searchSet, and tearDown stops both. The tests cover the HTTP API
 * and its errors, a busy port, engine switches kept in preferences, and the text block webSearch
 * builds for the chat.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrorio.npullm.search.SearchServer;
import com.selrorio.npullm.search.SearchService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class SearchJobsTest {
    private AppDriver d;
    private Process upstream;
    private String upstreamUrl;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        int port = Http.freePort();
        upstream = new ProcessBuilder("python3", new File("stubs/searxng/searxng.py").getAbsolutePath(),
                String.valueOf(port)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        upstreamUrl = "127.0.0.1:" + port;
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms until the script accepts a connection, rethrowing the
        // ConnectException after 10 seconds.
        while (true) {
            try {
                Http.get("http://" + upstreamUrl + "/search?q=tea&format=json", null);
                break;
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(100);
            }
        }
        // baseUrl is given as host:port without a scheme, and searchSet signals acceptance with
        // null.
        assertNull(d.bridge.searchSet("baseUrl", upstreamUrl));
    }

    @After
    public void tearDown() {
        d.bridge.searchStop();
        d.pump();
        upstream.destroy();
    }

    private JSONObject search(String base, String query) throws Exception {
        String r = Http.get(base + query, null);
        assertTrue(r, r.startsWith("200 "));
        return new JSONObject(r.substring(4));
    }

    @Test
    public void servesSearchOverTheUpstreamBehindItsKey() throws Exception {
        int port = Http.freePort();
        // 8080 is refused with a port message; the free port and key k1 are accepted.
        assertTrue(d.bridge.searchSet("port", "8080").startsWith("端口"));
        assertNull(d.bridge.searchSet("port", String.valueOf(port)));
        assertNull(d.bridge.searchSet("key", "k1"));
        d.bridge.searchStart();
        assertTrue(d.waitFor(() -> d.bridge.searchStatus().contains("\"state\":\"on\""), 10000));
        String base = "http://127.0.0.1:" + port;

        JSONObject r = search(base, "/search?q=green+tea&format=json&key=k1");
        JSONArray res = r.getJSONArray("results");
        assertEquals("https://example.org/tea/green", res.getJSONObject(0).getString("url"));
        assertTrue(res.getJSONObject(0).getString("content").contains("bitter"));
        // The first result is the green tea page, and no later result repeats it.
        for (int i = 1; i < res.length(); i++) assertFalse(res.getJSONObject(i).getString("url").endsWith("/green"));
        assertEquals(1, search(base, "/search?q=tea&format=json&count=1&key=k1").getJSONArray("results").length());

        // Wrong format gives 406, a missing q 400 and a wrong key 403; the health, root and speed
        // pages are fetched with no key.
        assertTrue(Http.get(base + "/search?q=tea&format=html&key=k1", null).startsWith("406 "));
        assertTrue(Http.get(base + "/search?format=json&key=k1", null).startsWith("400 "));
        assertTrue(Http.get(base + "/search?q=tea&format=json&key=bad", null).startsWith("403 "));
        assertEquals("ok", search(base, "/health").getString("status"));
        assertTrue(Http.get(base + "/", null).contains("/search?q="));
        assertEquals("searxng", search(base, "/speed").getJSONArray("speed_results").getJSONObject(0).getString("engineId"));
        // today is 2 at this point, matching the two keyed JSON searches that succeeded.
        assertEquals(2, new JSONObject(d.bridge.searchStatus()).getInt("today"));

        // With the upstream gone the search still answers 200 and lists searxng among the
        // unresponsive engines.
        upstream.destroy();
        upstream.waitFor();
        JSONArray unres = search(base, "/search?q=tea&format=json&key=k1").getJSONArray("unresponsive_engines");
        assertEquals("searxng", unres.getJSONArray(0).getString(0));
    }

    @Test
    public void aBusyPortIsAnError() throws Exception {
        try (java.net.ServerSocket busy = new java.net.ServerSocket(0)) {
            d.bridge.searchSet("port", String.valueOf(busy.getLocalPort()));
            d.bridge.searchStart();
            // The status is read right after searchStart with no wait, so a taken port must show
            // as error at once.
            assertTrue(d.bridge.searchStatus().contains("\"state\":\"error\""));
        }
    }

    @Test
    public void enginesFollowTheirSwitches() throws Exception {
        JSONArray engines = new JSONArray(d.bridge.engines());
        // Seven engines, the first on and the second off by default.
        assertEquals(7, engines.length());
        assertTrue(engines.getJSONObject(0).getBoolean("on"));
        assertFalse(engines.getJSONObject(1).getBoolean("on"));
        d.bridge.setEngine("Bing", true);
        // setEngine lowercases the name: Bing is stored as engine_enabled_bing with value 1.
        assertEquals("1", d.activity.getSharedPreferences("npullm_search", 0).getString("engine_enabled_bing", ""));
        d.bridge.setEngine("searxng", false);
        java.util.List<SearchService.ChannelSpec> ch = SearchServer.registryChannels();
        assertEquals(1, ch.size());
        assertEquals("bing", ch.get(0).id);
        d.bridge.setEngine("bing", false);
        // With bing on and searxng off only bing is listed, so every other engine is off; once
        // bing is off too, the registry still returns searxng first.
        assertEquals("searxng", SearchServer.registryChannels().get(0).id);
    }

    @Test
    public void webSearchGivesABlockForTheChat() {
        // The header names the source and a count of 1 before numbered titles; a query with no
        // results gives an empty string.
        String block = d.bridge.webSearch("绿茶");
        assertTrue(block, block.startsWith("〔联网搜索结果 | 来源: searxng | 1条"));
        assertTrue(block.contains("[1] 绿茶的冲泡方法"));
        assertEquals("", d.bridge.webSearch("zzzz"));
    }
}
