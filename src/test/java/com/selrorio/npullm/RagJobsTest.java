/*
 * Exercises the knowledge-base service: setUp writes three small files into a kb folder with a src
 * subfolder, and the tests index them over HTTP, from chat history, and from a folder chosen
 * through the picker. Results are read from HTTP replies, from the bridge's status and search
 * calls, and from callbacks captured by JsShadow. tearDown stops the service after each test.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selrorio.npullm.rag.RagConfig;
import com.selrorio.npullm.rag.RagForegroundService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
public class RagJobsTest {
    private AppDriver d;
    private File kb;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        kb = new File(d.activity.getCacheDir(), "kb");
        new File(kb, "src").mkdirs();
        // Each file covers a distinct subject, so a query about gardens, baking or engines points
        // at exactly one relpath.
        write("notes.md", "# Garden\n\nTomatoes need full sun and deep watering twice a week in summer.\n");
        write("recipe.txt", "Bake the bread at two hundred degrees for forty minutes until the crust is golden.\n");
        write("src/Engine.java", "public class Engine {\n  // spark plugs ignite the fuel mixture in the cylinder\n  void start() {}\n}\n");
    }

    @After
    public void tearDown() {
        d.bridge.ragStop();
        d.pump();
    }

    private void write(String rel, String text) throws Exception {
        Files.write(new File(kb, rel).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject json(String codeAndBody, int code) throws Exception {
        assertTrue(codeAndBody, codeAndBody.startsWith(code + " "));
        // substring(4) skips a three-digit status and its space, which every code asserted here
        // has.
        return new JSONObject(codeAndBody.substring(4));
    }

    @Test
    public void servesTheKnowledgeBaseOverHttp() throws Exception {
        int port = Http.freePort();
        assertNull(d.bridge.ragSet("port", String.valueOf(port)));
        // 8081 is refused with a message beginning 端口 (port), while the free port above was
        // accepted with null.
        assertTrue(d.bridge.ragSet("port", "8081").startsWith("端口"));
        String key = new JSONObject(d.bridge.ragKey(false)).getString("key");
        d.bridge.ragStart();
        assertTrue(d.waitFor(() -> RagForegroundService.alive, 10000));
        String base = "http://127.0.0.1:" + port;

        assertEquals("ok", json(Http.get(base + "/health", null), 200).getString("status"));
        // The health check is open, but status without the key gives 401.
        assertTrue(Http.get(base + "/v1/rag/status", null).startsWith("401 "));
        assertTrue(json(Http.get(base + "/v1/rag/status", key), 200).getBoolean("running"));

        String index = "{\"dir\":" + JSONObject.quote(kb.getPath()) + "}";
        JSONObject r = json(Http.post(base + "/v1/rag/index", key, index), 200);
        assertEquals(r.toString(), 3, r.getInt("indexed"));
        long lib = r.getLong("library_id");

        JSONArray hits = json(Http.post(base + "/v1/rag/search", key, "{\"query\":\"spark plugs fuel\"}"), 200)
                .getJSONArray("hits");
        assertEquals("src/Engine.java", hits.getJSONObject(0).getString("relpath"));

        // Unchanged files are skipped on a second run, 3 skipped; after one file changes and one
        // is deleted the run gives 1 indexed and 1 removed, and a rebuild reindexes the 2 files
        // left.
        assertEquals(3, json(Http.post(base + "/v1/rag/index", key, index), 200).getInt("skipped"));
        write("recipe.txt", "Bake the rye bread slowly.\n".repeat(3));
        new File(kb, "notes.md").delete();
        r = json(Http.post(base + "/v1/rag/index", key, index), 200);
        assertEquals(1, r.getInt("indexed"));
        assertEquals(1, r.getInt("removed"));
        r = json(Http.post(base + "/v1/rag/index", key, "{\"dir\":" + JSONObject.quote(kb.getPath()) + ",\"rebuild\":true}"), 200);
        assertEquals(2, r.getInt("indexed"));

        JSONObject emb = json(Http.post(base + "/v1/embeddings", key, "{\"input\":\"bread\"}"), 200);
        // Embeddings come back with 512 values, and an empty input gives 400.
        assertEquals(512, emb.getJSONArray("data").getJSONObject(0).getJSONArray("embedding").length());
        assertTrue(Http.post(base + "/v1/embeddings", key, "{\"input\":\"\"}").startsWith("400 "));

        d.bridge.chatAppend("main", "user", "hello", 1);
        d.bridge.ragIndexChat(false);
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onRagIndexed"), 20000));
        // The chat library is the second entry in libraries; dropping it over HTTP returns ok
        // false, while the document library drops and leaves one library.
        long chatLib = new JSONObject(d.bridge.ragStatus()).getJSONArray("libraries").getJSONObject(1).getLong("id");
        assertFalse(json(Http.post(base + "/v1/rag/drop", key, "{\"library_id\":" + chatLib + "}"), 200).getBoolean("ok"));
        assertTrue(json(Http.post(base + "/v1/rag/drop", key, "{\"library_id\":" + lib + "}"), 200).getBoolean("ok"));
        assertEquals(1, new JSONObject(d.bridge.ragStatus()).getJSONArray("libraries").length());
    }

    @Test
    public void recallsChatMemoryNewestFirstApartFromDocuments() throws Exception {
        long now = System.currentTimeMillis();
        // Two conversations hold the same sentence, ten days and one day ago, and a third holds an
        // unrelated one now, so only recency can order the two matches.
        d.bridge.chatAppend("old", "user", "my cat Tom likes sardines", now - 10L * 86400000L);
        d.bridge.chatAppend("new", "user", "my cat Tom likes sardines", now - 86400000L);
        d.bridge.chatAppend("other", "user", "the train leaves at noon", now);
        d.bridge.ragIndexChat(false);
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onRagIndexed"), 20000));
        assertTrue(AppDriver.jsHas("\"indexed\":3"));

        JSONArray hits = new JSONObject(d.bridge.ragRecall("what does my cat like", 2)).getJSONArray("hits");
        // The newer conversation must rank first, and chat memory stays out of ragSearchDocs,
        // which finds nothing for the same words.
        assertEquals("chat/new#2", hits.getJSONObject(0).getString("rel"));
        assertEquals("chat/old#1", hits.getJSONObject(1).getString("rel"));

        JSONObject docs = new JSONObject(d.bridge.ragSearchDocs("cat sardines", 3, 0f));
        assertEquals(0, docs.getJSONArray("hits").length());
    }

    @Test
    public void indexesTheFolderThePickerGives() throws Exception {
        // The folder queued in picks is what the picker returns; the saved directory becomes a
        // content URI, and indexing with an empty dir argument then finds the three files.
        d.picks.add(kb);
        d.bridge.ragPickDir();
        assertTrue(d.waitFor(() -> RagConfig.dirUri().startsWith("content://"), 5000));
        d.bridge.ragIndex("", false);
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onRagIndexed"), 20000));
        assertTrue(JsShadow.evaluated.toString(), AppDriver.jsHas("\"indexed\":3"));
        JSONArray hits = new JSONObject(d.bridge.ragSearch("tomatoes sun watering", 3, -1f, -1)).getJSONArray("hits");
        assertEquals("notes.md", hits.getJSONObject(0).getString("relpath"));
    }
}
