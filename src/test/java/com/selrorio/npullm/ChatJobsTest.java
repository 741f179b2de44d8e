/*
 * Robolectric tests that drive MainActivity's Bridge through a fresh AppDriver per test, which
 * resets the app's per-process singletons first. They cover the per-conversation chat store,
 * picking a file into a media ref, recording after a permission grant, and inlining media refs
 * into message parts before a request is sent. Waits go through AppDriver.waitFor, which pumps
 * started services, permission requests, pickers and the main looper until the page's JavaScript
 * callback appears.
 */
package com.selrorio.npullm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class ChatJobsTest {
    private AppDriver d;

    @Before
    public void setUp() {
        d = new AppDriver();
    }

    @Test
    public void keepsTurnsPerConversationOnceAndClears() throws Exception {
        // chatAppend answers a positive value for a newly stored turn.
        assertTrue(d.bridge.chatAppend("a", "user", "first", 1000) > 0);
        assertTrue(d.bridge.chatAppend("b", "user", "other", 1500) > 0);
        assertTrue(d.bridge.chatAppend("a", "assistant", "second", 2000) > 0);
        // The same conversation, role, content and timestamp again gives -1 and stores nothing,
        // which is why the counts below stay at 3.
        assertEquals(-1, d.bridge.chatAppend("a", "assistant", "second", 2000));
        // History comes oldest first: "first" at 1000 precedes "second" at 2000.
        JSONArray a = new JSONArray(d.bridge.chatHistory("a", 10));
        assertEquals(2, a.length());
        assertEquals("first", a.getJSONObject(0).getString("content"));
        assertEquals("assistant", a.getJSONObject(1).getString("role"));
        // A limit of 1 keeps only the newest turn, "second".
        assertEquals("second", new JSONArray(d.bridge.chatHistory("a", 1)).getJSONObject(0).getString("content"));
        assertEquals(1, new JSONArray(d.bridge.chatHistory("b", 10)).length());
        assertEquals(3, d.bridge.chatCount());
        // chatClear answers how many turns it removed across all conversations.
        assertEquals(3, d.bridge.chatClear());
        assertEquals(0, d.bridge.chatCount());
    }

    @Test
    public void picksAFileIntoARef() throws Exception {
        File png = new File(d.activity.getCacheDir(), "photo.png");
        // Seven bytes starting with the PNG signature; the size check later expects exactly 7.
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        // The queued file answers the next picker, and waitFor pumps until the page callback
        // carrying the ref is evaluated.
        d.picks.add(png);
        d.bridge.mediaPick("image");
        assertTrue(d.waitFor(() -> AppDriver.jsHas("onMediaPicked(\"media_ref:"), 5000));
        String js = JsShadow.evaluated.get(JsShadow.evaluated.size() - 1).replace("\\/", "/");
        String ref = js.substring(js.indexOf("media_ref://"), js.indexOf(".png") + 4);
        JSONObject desc = new JSONObject(d.bridge.mediaDescribe(ref));
        assertEquals("image", desc.getString("kind"));
        assertEquals(7, desc.getLong("size"));
        // A ref that climbs out of the media folder with ".." is answered with an empty object.
        assertEquals("{}", d.bridge.mediaDescribe("media_ref://chatmedia/../photo.png"));
        d.bridge.mediaDelete(ref);
        // After deletion the same ref describes as empty.
        assertEquals("{}", d.bridge.mediaDescribe(ref));
    }

    @Test
    public void recordsAfterThePermissionIsGranted() throws Exception {
        // 16000 bytes is half a second of 16 kHz mono 16-bit audio, fed at real-time pace.
        byte[] pcm = new byte[16000];
        for (int i = 0; i < pcm.length; i += 2) pcm[i] = (byte) (i * 7);
        AppDriver.mic(pcm);
        // The first start only asks for the microphone permission; the pump inside waitFor grants
        // it and recording then begins.
        assertTrue(d.bridge.recStart().contains("permission"));
        assertTrue(d.waitFor(() -> d.bridge.recording(), 3000));
        assertTrue(AppDriver.jsHas("onRecStarted({\"ok\":true})"));
        // Waiting longer than the half second of samples lets the recorder consume all of them
        // before stopping.
        Thread.sleep(1000);
        String ref = new JSONObject(d.bridge.recStop(true)).getString("ref");
        assertEquals("audio", d.bridge.mediaKind(ref));
        // The stored file is the 44-byte WAV header plus the samples, so the silence after them
        // adds nothing.
        assertEquals(44 + pcm.length, new JSONObject(d.bridge.mediaDescribe(ref)).getLong("size"));

        // The permission is already granted, so this start records at once.
        assertTrue(d.bridge.recStart().contains("ok"));
        Thread.sleep(300);
        // Stopping with false discards the recording: no ref, and only the first recording stays
        // in the media folder.
        assertTrue(new JSONObject(d.bridge.recStop(false)).isNull("ref"));
        assertEquals(1, ChatMedia.mediaDir(d.activity).list().length);
    }

    @Test
    public void inlinesRefsBeforeSending() throws Exception {
        String img = ChatMedia.store(d.activity, new java.io.ByteArrayInputStream(new byte[]{1, 2, 3}), "a.png", ".png");
        File wav = new File(d.activity.getCacheDir(), "v.wav");
        ChatMedia.writeTestWav(wav, 8000, 1);
        String voice = ChatMedia.store(d.activity, new java.io.FileInputStream(wav), "v.wav", ".wav");
        // as the page's JSON.stringify writes it: slashes stay plain
        String req = "{\"messages\":[{\"role\":\"system\",\"content\":\"sys\"},"
                + "{\"role\":\"user\",\"content\":\"look\\n" + img + "\\n" + voice + "\"}]}";
        // The user's content string with refs becomes an array of parts: the image first, then the
        // audio, then the remaining text.
        JSONArray parts = new JSONObject(d.bridge.materialize(req, false)).getJSONArray("messages")
                .getJSONObject(1).getJSONArray("content");
        assertEquals("data:image/png;base64,AQID", parts.getJSONObject(0).getJSONObject("image_url").getString("url"));
        assertEquals("wav", parts.getJSONObject(1).getJSONObject("input_audio").getString("format"));
        assertEquals("look", parts.getJSONObject(2).getString("text"));
        String plain = "{\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
        // A request with no refs comes back unchanged, character for character.
        assertEquals(plain, d.bridge.materialize(plain, false));
        // After mediaWipe the stored image ref no longer describes as a stored item.
        d.bridge.mediaWipe();
        assertFalse(d.bridge.mediaDescribe(img).contains("ref"));
    }
}
