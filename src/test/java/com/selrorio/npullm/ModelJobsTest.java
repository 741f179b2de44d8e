/*
 * Tests model download, resume, validation, import and delete against a local HTTP server started
 * in setUp. The server answers by file name, honours an open Range header and records each
 * request's name and Range in ranges. Each test starts a job on the bridge, waits until
 * modelStatus reports busy false, then checks the status JSON, the models folder and captured
 * JavaScript.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class ModelJobsTest {
    private AppDriver d;
    private HttpServer http;
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private File models;

    /**
     * Fills n bytes with one character and overwrites the first four with GGUF, giving a file
     * whose size and content are easy to check.
     */
    static byte[] gguf(int n, char fill) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) fill);
        System.arraycopy("GGUF".getBytes(), 0, b, 0, 4);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        models = BmoeModelManager.modelsDir(d.activity);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String name = ex.getRequestURI().getPath().substring(1);
            // Names are matched by prefix, so any m-00001 or m-00002 name gets 300,000 a bytes or
            // 200,000 b bytes; bad.gguf gets HTML and anything else a 404.
            byte[] body = name.startsWith("m-00001") ? gguf(300_000, 'a') : name.startsWith("m-00002") ? gguf(200_000, 'b')
                    : name.equals("bad.gguf") ? "<html>not a model</html>".getBytes() : null;
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(name + " " + range);
            if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            // Every non-digit is stripped from the header, so bytes=50000- becomes 50000 and the
            // 206 reply carries the remaining 150,000 bytes of shard two.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream o = ex.getResponseBody()) { o.write(body, from, body.length - from); }
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    private boolean waitIdle() {
        return d.waitFor(() -> d.bridge.modelStatus().contains("\"busy\":false"), 30000);
    }

    @Test
    public void downloadsBothShardsAndReportsProgress() throws Exception {
        // A null return means the job was accepted; asking for the first shard also fetches the
        // second, as the count of 2 shows.
        assertNull(d.bridge.modelDownload(url("m-00001-of-00002.gguf")));
        assertTrue(waitIdle());
        JSONObject st = new JSONObject(d.bridge.modelStatus());
        assertEquals("done", st.getString("phase"));
        assertEquals(2, st.getInt("count"));
        // bytes and total describe the last shard fetched, 200,000, not the sum of both shards.
        assertEquals(200_000, st.getLong("bytes"));   // the last shard's, as total is
        assertEquals(200_000, st.getLong("total"));
        assertEquals(300_000, new File(models, "m-00001-of-00002.gguf").length());
        assertEquals(200_000, new File(models, "m-00002-of-00002.gguf").length());
        assertTrue(d.waitFor(() -> AppDriver.jsHas("window.onDlStatus({\"busy\":true,\"phase\":\"done\""), 2000));
        JSONObject list = new JSONObject(d.bridge.modelList());
        assertEquals(2, list.getJSONArray("models").length());
        // 2L << 30 is 2,147,483,648 bytes.
        assertEquals(2L << 30, list.getLong("freeBytes"));
    }

    @Test
    public void resumesFromPartAskingForTheRestOnly() throws Exception {
        // A .part file holding the first 50,000 bytes of shard two makes the job ask only for the
        // rest and complete the file.
        Files.write(new File(models, "m-00002-of-00002.gguf.part").toPath(), java.util.Arrays.copyOf(gguf(200_000, 'b'), 50_000));
        assertNull(d.bridge.modelDownload(url("m-00001-of-00002.gguf")));
        assertTrue(waitIdle());
        assertTrue(ranges.toString(), ranges.contains("m-00002-of-00002.gguf bytes=50000-"));
        assertArrayEquals(gguf(200_000, 'b'), Files.readAllBytes(new File(models, "m-00002-of-00002.gguf").toPath()));
    }

    @Test
    public void refusesWhatIsNotAModel() throws Exception {
        assertEquals("URL 必须以 .gguf 结尾", d.bridge.modelDownload(url("model.bin")));
        assertNull(d.bridge.modelDownload(url("bad.gguf")));
        assertTrue(waitIdle());
        JSONObject st = new JSONObject(d.bridge.modelStatus());
        assertEquals("error", st.getString("phase"));
        assertTrue(st.getString("error").contains("GGUF"));
        // The HTML reply fails the GGUF check and is not kept in the models folder.
        assertFalse(new File(models, "bad.gguf").exists());
        // Names containing .. are rejected as bad names.
        assertTrue(d.bridge.modelDelete("../x.gguf").contains("bad name"));
        assertTrue(d.bridge.modelDelete("..").contains("bad name"));
    }

    @Test
    public void importsCopyAndNeedSpace() throws Exception {
        File src = new File(d.activity.getCacheDir(), "local.gguf");
        Files.write(src.toPath(), gguf(4096, 'c'));
        // A folder path is rejected with a message asking for a .gguf file.
        assertEquals("请选择 .gguf 文件", d.bridge.modelImport(d.activity.getCacheDir().getPath()));
        assertNull(d.bridge.modelImport(src.getPath()));
        assertTrue(waitIdle());
        assertEquals(4096, new File(models, "local.gguf").length());
        assertTrue(d.bridge.modelDelete("local.gguf").contains("true"));
        // With only 1000 available blocks registered for the files folder, importing the same
        // 4096-byte file is refused for lack of space.
        ShadowStatFs.registerStats(d.activity.getFilesDir(), 1 << 20, 1000, 1000);
        Files.write(src.toPath(), gguf(4096, 'c'));
        assertTrue(d.bridge.modelImport(src.getPath()).startsWith("空间不足"));
    }
}
