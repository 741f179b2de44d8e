/*
 * Drives the llama and bmoe model servers through the app's bridge: each test starts a server,
 * polls the status JSON until it reaches a state, and checks the engine, the command-line log,
 * HTTP replies and the JavaScript captured by JsShadow. setUp puts a small GGUF-headed file in the
 * models folder and tearDown stops the server, so no test leaves a process or port behind. The
 * last two tests call BmoeSession directly.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class LlmJobsTest {
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        d = new AppDriver();
        Files.write(new File(BmoeModelManager.modelsDir(d.activity), "tiny.gguf").toPath(), "GGUF\3\0\0\0".getBytes());
    }

    @After
    public void tearDown() {
        d.bridge.stopServer();
    }

    private JSONObject status() throws Exception {
        return new JSONObject(d.bridge.serverStatus());
    }

    private boolean waitState(String state) {
        // Matches the raw status text instead of parsing it and polls for up to 20 seconds; false
        // on timeout.
        return d.waitFor(() -> d.bridge.serverStatus().contains("\"state\":\"" + state + "\""), 20000);
    }

    @Test
    public void ggufModelServesChatBehindItsKeyAndStops() throws Exception {
        int port = Http.freePort();
        // The log check below shows the key and q8_0 turned into --api-key and both --cache-type
        // flags, with the extra argument --verbose placed after them.
        d.bridge.startServer("tiny.gguf", "--verbose", 2048, 2, "127.0.0.1", port, true, 0, 256, "",
                "sk-test", true, false, "", "q8_0");
        assertTrue(waitState("ready"));
        assertEquals("llama", status().getString("engine"));
        assertTrue(d.bridge.serverLog().contains("--api-key sk-test --jinja --cache-type-k q8_0 --cache-type-v q8_0 --verbose"));
        String url = "http://127.0.0.1:" + port + "/v1/chat/completions";
        String body = "{\"messages\":[{\"role\":\"user\",\"content\":\"ping the pong\"}]}";
        // No key gives 401, while the right key gives 200 with the prompt text echoed back in the
        // reply.
        assertTrue(Http.post(url, null, body).startsWith("401 "));
        String ok = Http.post(url, "sk-test", body);
        assertTrue(ok, ok.startsWith("200 ") && ok.contains("ping the pong"));
        d.bridge.stopServer();
        assertEquals("stopped", status().getString("state"));
        // After stopServer nothing listens on the port, so the connection itself must be refused;
        // any reply fails the test.
        try {
            Http.post(url, "sk-test", body);
            throw new AssertionError("server still answers");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void missingModelIsAnErrorAndStartsNothing() throws Exception {
        d.bridge.startServer("absent.gguf", "", 2048, 0, "127.0.0.1", Http.freePort(), false, 0, 256, "", "", false,
                false, "", "");
        assertTrue(waitState("error"));
        assertTrue(status().getString("error").contains("absent.gguf"));
        // The absence of any llama log line shows that nothing was launched for the missing file.
        assertFalse(d.bridge.serverLog().contains("[llama] "));
    }

    @Test
    public void bmoeStreamsCancelsAndNoticesDeath() throws Exception {
        // The __bmoe__ prefix selects the bmoe engine for tiny.gguf, as the engine field confirms.
        d.bridge.startServer("__bmoe__tiny.gguf", "", 0, 2, "", 0, false, 0, 0, "", "", false, false, "", "");
        assertTrue(waitState("ready"));
        assertEquals("bmoe", status().getString("engine"));

        // A conversation with no user message is refused: bmoeChat returns false and the status
        // error names the missing role.
        assertFalse(d.bridge.bmoeChat("{\"messages\":[{\"role\":\"system\",\"content\":\"be brief\"}]}", false));
        assertTrue(status().getString("error").contains("user"));

        assertTrue(d.bridge.bmoeChat("{\"messages\":[{\"role\":\"user\",\"content\":\"alpha beta\"}]}", true));
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onBmoeDone("), 10000));
        assertTrue(AppDriver.jsHas("window.onBmoeChunk(\"alpha \")"));
        assertTrue(AppDriver.jsHas("window.onBmoeReasoning(\"Thinking \")"));
        // The quote in the usage JSON arrives escaped inside the evaluated script, hence the
        // backslash before it.
        assertTrue(AppDriver.jsHas("completion_tokens\\\":8"));

        // Clearing the captured scripts drops the first reply's onBmoeDone, so the wait below can
        // only see the cancelled run's callback.
        JsShadow.evaluated.clear();
        assertTrue(d.bridge.bmoeChat("{\"messages\":[{\"role\":\"user\",\"content\":\""
                + "word ".repeat(300) + "\"}]}", false));
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onBmoeChunk("), 10000));
        assertTrue(d.bridge.bmoeCancel());
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onBmoeDone("), 10000));
        assertTrue(AppDriver.jsHas("aborted"));

        // Killing, from outside, the child process whose command line holds libbmoecli.so must
        // move the server to error with exitCode in its message.
        ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("libbmoecli.so"))
                .forEach(ProcessHandle::destroyForcibly);
        assertTrue(waitState("error"));
        assertTrue(status().getString("error").contains("exitCode"));
    }

    @Test
    public void bmoeSessionRefusesNothingAfterAFailedWriteOrARelaunch() throws Exception {
        BmoeSession s = new BmoeSession(null);
        // The script closes its own stdin, prints the ready line and sleeps, so the session
        // becomes ready but any write to it fails.
        s.launch(new String[]{"sh", "-c", "exec 0<&-; echo 'BMOE_READY {}'; exec sleep 30"});
        assertTrue(d.waitFor(s::isReady, 5000));
        assertFalse(s.generate("hi", 8, false, true));   // its stdin is closed
        assertFalse(s.isGenerating());
        s.stop();
        // After stop, a relaunch is not yet ready but still accepts a prompt, so the earlier
        // failed write leaves no lasting refusal.
        s.launch(new String[]{"sh", "-c", "exec sleep 30"});
        assertFalse(s.isReady());
        assertTrue(s.generate("hi", 8, false, true));
        s.stop();
        s.launch(new String[]{"sh", "-c", "exec sleep 30"});
        assertTrue(s.generate("hi", 8, false, true));
        s.stop();
    }

    @Test
    public void bmoeLibrariesOfAnotherBuildAreExtractedAgain() throws Exception {
        File apk = new File(d.activity.getCacheDir(), "app.apk");
        AppCtx.get().getApplicationInfo().sourceDir = apk.getPath();
        // Each library is written into the fake APK under lib/arm64-v8a with the build name as its
        // content.
        String[] libs = {"lbmggml.so", "lbmggml-base.so", "lbmggml-cpu.so", "lbmllama.so", "lbmllama-common.so",
                "libcdsprpc.so", "vendor.qti.hardware.dsp-V1-ndk.so", "libdmabufheap.so", "libvmmem.so", "libhardware.so"};
        for (String build : new String[]{"two", "one"}) {
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
                for (String lib : libs) {
                    z.putNextEntry(new ZipEntry("lib/arm64-v8a/" + lib));
                    z.write(build.getBytes());
                }
            }
            // Build one carries an earlier timestamp than build two, so the test requires
            // extraction to follow a changed APK, not only a newer one.
            apk.setLastModified(build.equals("two") ? 2_000_000_000_000L : 1_000_000_000_000L);
            BmoeSession.linkClosureDir(d.activity.getCacheDir(), AppCtx.get().getApplicationInfo().nativeLibraryDir);
            assertEquals(build, new String(Files.readAllBytes(new File(d.activity.getCacheDir(), "bmoe-libs/lbmllama.so").toPath())));
        }
    }
}
