/*
 * Checks the activity's start-up wiring and two small helpers: argument splitting for the server
 * command line and the fixed-size log buffer.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class MainActivityTest {

    @Test
    public void startsWithPageAndBridge() {
        AppDriver d = new AppDriver();
        assertEquals("file:///android_asset/index.html", shadowOf(d.web).getLastLoadedUrl());
        assertTrue(d.web.getSettings().getJavaScriptEnabled());
        assertNotNull(d.bridge);
        assertTrue(d.bridge.serverStatus().contains("\"state\":\"stopped\""));
        MainActivity.evalJsStatic("window.ping()");
        // evalJsStatic goes through the WebView, so the script shows up in JsShadow's captured
        // list within two seconds.
        assertTrue(d.waitFor(() -> AppDriver.jsHas("window.ping()"), 2000));
    }

    @Test
    public void splitArgsKeepsQuotedPartsWhole() {
        // Spaces and tabs split words; double quotes keep "a b" as one word and let a single quote
        // inside them stay literal.
        assertArrayEquals(new String[]{"-m", "{MODEL}", "--chat-template", "a b", "x'y"},
                LlamaServerManager.splitArgs("  -m {MODEL}\t--chat-template \"a b\" \"x'y\" "));
        // Blank input yields no words, while an empty quoted pair still yields one empty word.
        assertEquals(0, LlamaServerManager.splitArgs("   ").length);
        assertArrayEquals(new String[]{""}, LlamaServerManager.splitArgs("''"));
    }

    @Test
    public void logRingBufferKeepsNewestText() {
        LogRingBuffer log = new LogRingBuffer(8);
        // Capacity 8: appending 4 of 6 chars keeps abcd; adding 6 more makes 10, so the oldest two
        // drop and cd123456 remains; 12 chars at once keep only their last 8.
        log.append("abcdef".toCharArray(), 4);
        assertEquals("abcd", log.toString());
        log.append("123456".toCharArray(), 6);
        assertEquals("cd123456", log.toString());
        log.append("0123456789XY".toCharArray(), 12);
        assertEquals("456789XY", log.toString());
    }
}
