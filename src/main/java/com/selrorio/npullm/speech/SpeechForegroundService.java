/*
 * Runs the TTS endpoint as a foreground service: the static start and stop helpers send intents,
 * and onStartCommand posts a notification first, then starts a SpeechServer on the main thread
 * through Starter. The server takes the TTS port and gate key from SpeechConfig; once it runs,
 * Ticker calls SpeechTts.tick every 60 s and reschedules itself. The notification's stop button
 * sends ACTION_STOP back to this service, which stops the server, shuts down SpeechTts and ends
 * the service; onDestroy takes the same stop path. The static alive flag mirrors whether a server
 * is running.
 */
package com.selrorio.npullm.speech;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * 语音 TTS 前台服务,承载本机 TTS 端点。
 *
 * 运行期间每 60s 调用一次 SpeechTts.tick()。
 */
public class SpeechForegroundService extends Service {

    /**
     * Written from the main thread on start and stop; volatile so readers on other threads see the
     * latest value.
     */
    public static volatile boolean alive = false;

    static final String CHANNEL_ID = "speech_tts_v1";
    static final int NOTIF_ID = 45;
    static final String ACTION_STOP = "com.selrorio.npullm.STOP_SPEECH_SERVER";

    private static final long TICK_MS = 60_000L;

    private SpeechServer server;
    /**
     * Handler on the main looper; Starter and Ticker both run on it alongside the service
     * callbacks, so server start, ticks and stop never overlap.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** static 入口:起 TTS 服务。 */
    public static void start(Context ctx) {
        // startForegroundService obliges the service to call startForeground soon after, which
        // onStartCommand does through publish before any server work.
        ctx.startForegroundService(new Intent(ctx, SpeechForegroundService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, SpeechForegroundService.class));
    }

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SpeechConfig.init(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                "语音合成 (TTS)", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("本机 TTS 端点与引擎状态");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop intent from the notification action lands here; START_NOT_STICKY keeps the
        // system from recreating the service after this deliberate stop.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopServerInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Posting the notification first meets the foreground requirement at once, and the server
        // starts on a later main-thread pass. START_STICKY lets the system recreate the service
        // with a null intent, which takes this start path.
        publish("启动中…");
        main.post(new Starter(this));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServerInternal();
        super.onDestroy();
    }

    // ── TTS ────────────────────────────────────────────────────────
    private void startServerInternal() {
        // Repeated start commands reach here while the server runs; they only refresh the
        // notification and never open a second server.
        if (server != null) {
            publish(null);
            return;
        }
        try {
            // Both port and key are the TTS entries; ensureGateKey generates and stores a key on
            // the first start.
            SpeechServer s = new SpeechServer(this, SpeechConfig.port());
            s.setApiKey(SpeechConfig.ensureGateKey());
            s.start(NanoHttpdTimeout());
            // server and alive are set only after start returns, so a failing start leaves both
            // cleared.
            server = s;
            alive = true;
            publish(null);
            // Schedules the first tick only after a successful start; each Ticker then posts the
            // next.
            main.postDelayed(new Ticker(this), TICK_MS);
        } catch (Throwable t) {
            server = null;
            Log.w("SpeechFgs", "start failed: " + t);
            publish("启动失败：" + msg(t));
            // The failure text stays in the notification while the service stops itself.
            stopSelf();
        }
    }

    private void stopServerInternal() {
        SpeechServer s = server;
        // The field is cleared before stopping so a later start builds a new server; stop errors
        // are ignored, and SpeechTts.shutdown runs even when no server was running.
        server = null;
        alive = false;
        main.removeCallbacksAndMessages(null);   // 停掉 Ticker 链；下次启动再排
        if (s != null) {
            try { s.stop(); } catch (Throwable ignore) {}
        }
        SpeechTts.shutdown();
        publish("已停止");
    }

    private static String msg(Throwable t) {
        String m = t.getMessage();
        return t.getClass().getSimpleName() + (m != null ? (": " + m) : "");
    }

    /** @param line 单行状态文案(通知态);null=自动「TTS :port 运行中 · 仅限局域网」。 */
    private void publish(String line) {
        // With the default port, a null line shows "TTS :8084" followed by the running text; the
        // port is read fresh on every call.
        String body = line != null ? line
                : "TTS :" + SpeechConfig.port(SpeechConfig.KIND_TTS) + " 运行中 · 仅限局域网";
        Intent open = new Intent(this, getMainActivityClass());
        // Request codes 0 and 1 keep this pending intent and the stop one distinct; FLAG_IMMUTABLE
        // stops the holder from altering the wrapped intent.
        PendingIntent contentPi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps repeated publish calls from alerting again, since every status
        // change rebuilds and reposts this notification.
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("语音合成 TTS")
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentPi);

        Intent stop = new Intent(this, SpeechForegroundService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                "停止", stopPi).build();
        b.addAction(stopAction);

        // Each publish calls startForeground again with the same NOTIF_ID, which replaces the
        // visible notification.
        startForegroundGuarded(b.build());
    }

    /** 宿主 MainActivity 类(运行期按名解析,失败退回 Activity)。 */
    private Class<?> getMainActivityClass() {
        try {
            // Resolved by name at run time; if that class cannot be loaded, the notification
            // targets the Activity class.
            return Class.forName("com.selrorio.npullm.MainActivity");
        } catch (Throwable ignore) {
            return Activity.class;
        }
    }

    private void startForegroundGuarded(Notification n) {
        try {
            // A rejection is logged and swallowed, so the caller carries on as if the notification
            // were posted.
            startForeground(NOTIF_ID, n, 0x40000000 /* FOREGROUND_SERVICE_TYPE_SPECIAL_USE */);
        } catch (Throwable t) {
            Log.w("SpeechFgs", "startForeground rejected: " + t);
        }
    }

    private static int NanoHttpdTimeout() {
        // Passed as the timeout argument to SpeechServer.start.
        return 5000;
    }

    /** 周期任务;弱引用持有服务,避免 Handler 队列延长服务生命周期。 */
    private static final class Ticker implements Runnable {
        /**
         * A weak reference, so a queued tick does not hold the service; the chain of ticks ends
         * when the server stops, or once the service has been collected.
         */
        private final WeakReference<SpeechForegroundService> ref;

        Ticker(SpeechForegroundService h) {
            ref = new WeakReference<SpeechForegroundService>(h);
        }

        @Override
        public void run() {
            SpeechForegroundService h = ref.get();
            if (h == null) return;
            try {
                // Tick failures are ignored so that one failing tick does not end the schedule.
                SpeechTts.tick();
            } catch (Throwable ignore) {}
            h.main.postDelayed(new Ticker(h), TICK_MS);
        }
    }

    private static final class Starter implements Runnable {
        private final WeakReference<SpeechForegroundService> ref;

        Starter(SpeechForegroundService h) {
            ref = new WeakReference<SpeechForegroundService>(h);
        }

        @Override
        public void run() {
            SpeechForegroundService h = ref.get();
            // Does nothing if the service was collected before the posted start ran.
            if (h != null) h.startServerInternal();
        }
    }
}
