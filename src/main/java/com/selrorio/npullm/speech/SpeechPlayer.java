/*
 * Plays one WAV file at a time through a single static MediaPlayer and tells the WebView when
 * playback ends. play checks the path, stops any current player, and prepares and starts a new one
 * under the class lock. It signals JavaScript through onSpeechPlayDone on completion, on error, or
 * when setup fails. play, stop and playing all lock the SpeechPlayer.class monitor.
 */
package com.selrorio.npullm.speech;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import com.selrorio.npullm.MainActivity;

import java.io.File;

/** TTS 播放独立模块 —— 把缓存 wav 用 MediaPlayer 播出来，全部静态，JS 侧单入口。
 *  播放结束或出错时回调 onSpeechPlayDone；stop() 同步释放 MediaPlayer。 */
public final class SpeechPlayer {
    private SpeechPlayer() {}

    /**
     * The current player or null; it is read and replaced only under the SpeechPlayer.class lock.
     */
    private static MediaPlayer mp;
    private static Context ownerCtx;

    /**
     * Runs from MediaPlayer callbacks and after a failed setup; the JS expression checks for the
     * handler first, so a page without it ignores the call.
     */
    private static void notifyDone() {
        ownerCtx = null;
        MainActivity.evalJsStatic("window.onSpeechPlayDone && window.onSpeechPlayDone()");
    }

    /** 播 filePath 指向的 wav。正常起播返 null（走 onSpeechPlayDone 收尾）；
     *  参数非法/prepare 失败返错误文案。filePath 必须位于 cache 或 filesDir 下。 */
    public static String play(Context ctx, String filePath) {
        if (ctx == null) return "未初始化";
        ownerCtx = ctx.getApplicationContext();
        File f = new File(String.valueOf(filePath));
        if (!f.isFile()) return "文件不存在";
        String path = f.getAbsolutePath();
        String cacheRoot = ctx.getCacheDir().getAbsolutePath();
        String filesRoot = ctx.getFilesDir().getAbsolutePath();
        // Prefix check of the absolute path against the app's cache and files directories;
        // anything else is refused before a player is created.
        if (!path.startsWith(cacheRoot) && !path.startsWith(filesRoot)) {
            return "路径不在应用目录内";
        }
        synchronized (SpeechPlayer.class) {
            // Stopping first releases any earlier player, so at most one plays.
            stopSync();
            try {
                MediaPlayer p = new MediaPlayer();
                mp = p;   // 先登记：准备失败时 stopSync 也释放它
                p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
                p.setDataSource(path);
                p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer m) { notifyDone(); }
                });
                p.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    public boolean onError(MediaPlayer m, int what, int extra) { notifyDone(); return false; }
                });
                // prepare is synchronous and holds the class lock, so stop and playing wait until
                // it finishes.
                p.prepare();
                p.start();
                return null;
            } catch (Throwable t) {
                // On failure the registered player is released and JavaScript is still told
                // playback is done, besides the error text returned.
                stopSync();
                notifyDone();
                return String.valueOf(t);
            }
        }
    }

    /** 同步停止并释放播放器；可重复调用。 */
    public static void stop() {
        synchronized (SpeechPlayer.class) {
            stopSync();
        }
    }

    /**
     * isPlaying can throw on a player in a bad state; that case reports not playing.
     */
    public static synchronized boolean playing() {
        try {
            return mp != null && mp.isPlaying();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void stopSync() {
        MediaPlayer p = mp;
        mp = null;
        if (p == null) return;
        // Listeners are cleared first, so a player being torn down cannot fire onSpeechPlayDone
        // after a newer one has started.
        try { p.setOnCompletionListener(null); } catch (Throwable ignored) {}
        try { p.setOnErrorListener(null); } catch (Throwable ignored) {}
        try { p.stop(); } catch (Throwable ignored) {}
        try { p.release(); } catch (Throwable ignored) {}
    }
}
