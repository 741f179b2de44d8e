/*
 * Runs the ASR server as a foreground service. A start command publishes a status notification and
 * then posts a Starter to the main-looper handler. The Starter creates the server on the
 * configured port with the gate key and schedules a Ticker that calls SpeechAsr.tick every minute.
 * The notification's stop action, or onDestroy, clears the handler queue, stops the server and
 * shuts down the engine. Both runnables hold the service weakly.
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
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Foreground service keeping the ASR {@link SpeechAsrServer} alive in the
 * background on the LAN.
 */
public class SpeechAsrService extends Service {

    static final String CHANNEL_ID = "speech_asr_v1";
    /**
     * Every publish uses this id, so each status update replaces the same notification.
     */
    static final int NOTIF_ID = 46;
    static final String ACTION_STOP = "com.selrorio.npullm.STOP_SPEECH_ASR";
    private static final long TICK_MS = 60_000L;

    /**
     * Set true only after the server has started and false on every stop; volatile so other
     * threads see the change.
     */
    public static volatile boolean alive = false;

    private SpeechAsrServer server;
    /**
     * Runs both the Starter and the Ticker chain, so server start and ticks happen on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void start(Context c) {
        c.startForegroundService(new Intent(c, SpeechAsrService.class));
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, SpeechAsrService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SpeechConfig.init(this);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "语音识别 (ASR)", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("本机 ASR 端点与引擎状态");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's stop button: the server is torn down and START_NOT_STICKY keeps the
        // system from restarting the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopServerInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Publishing before posting the Starter puts the service in the foreground right away, as
        // startForegroundService requires.
        publish("启动中…");
        main.post(new Starter(this));
        // After a kill the system may restart the service with a null intent, which passes the
        // stop check and starts the server again.
        return START_STICKY;
    }

    /** Static with a weak reference: no implicit outer-instance retention. */
    private static final class Starter implements Runnable {
        private final WeakReference<SpeechAsrService> owner;
        Starter(SpeechAsrService s) { this.owner = new WeakReference<SpeechAsrService>(s); }
        @Override public void run() {
            SpeechAsrService s = owner.get();
            if (s != null) s.startServerInternal();
        }
    }

    /**
     * Each run schedules a fresh Ticker every 60 s. The chain stops when the server stops (or
     * once the service has been garbage collected).
     */
    private static final class Ticker implements Runnable {
        private final WeakReference<SpeechAsrService> owner;
        Ticker(SpeechAsrService s) { this.owner = new WeakReference<SpeechAsrService>(s); }
        @Override public void run() {
            SpeechAsrService s = owner.get();
            if (s == null) return;
            // A failing tick is swallowed so the chain keeps running.
            try { SpeechAsr.tick(); } catch (Throwable ignore) {}
            // Reschedules itself; the chain only ends when removeCallbacksAndMessages clears the
            // handler or the service has been collected.
            s.main.postDelayed(new Ticker(s), TICK_MS);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        stopServerInternal();
        super.onDestroy();
    }

    private void startServerInternal() {
        // Repeated start commands find the server already set and only refresh the notification,
        // so one service holds at most one server.
        if (server != null) { publish(null); return; }
        try {
            int port = SpeechConfig.port("asr");
            SpeechAsrServer s = new SpeechAsrServer(this, port);
            s.setApiKey(SpeechConfig.ensureGateKey("asr"));
            // NanoHTTPD's start argument is the socket read timeout in milliseconds.
            s.start(5000);
            server = s;
            alive = true;
            publish(null);
            // The first tick runs one minute after a successful start.
            main.postDelayed(new Ticker(this), TICK_MS);
        } catch (Throwable t) {
            server = null;
            Log.w("AsrFgs", "start failed: " + t);
            publish("启动失败：" + SpeechTts.msg(t));
            // The failure text stays in the notification; stopSelf then leads to onDestroy and
            // stopServerInternal.
            stopSelf();
        }
    }

    private void stopServerInternal() {
        SpeechAsrServer s = server;
        // The field is cleared before stopping, so a later start builds a new server.
        server = null;
        alive = false;
        // Clears every pending callback, including a Starter that has not run yet.
        main.removeCallbacksAndMessages(null);   // 停掉 Ticker 链；下次启动再排
        if (s != null) {
            try { s.stop(); } catch (Throwable ignore) {}
        }
        // The engine is released even when no server was running.
        SpeechAsr.shutdown();
        publish("已停止");
    }

    private void publish(String statusText) {
        String text;
        if (statusText != null) {
            text = statusText;
        } else {
            text = "ASR :" + SpeechConfig.port("asr") + " 运行中 · 仅限局域网";
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents separate.
        PendingIntent openApp = PendingIntent.getActivity(this,
                0, new Intent(this, getMainActivityClass()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder nb = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("语音识别 ASR")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(openApp);
        PendingIntent stopPi = PendingIntent.getService(this, 1,
                new Intent(this, SpeechAsrService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        nb.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                "停止", stopPi).build());
        startForegroundGuarded(nb.build());
    }

    private Class<?> getMainActivityClass() {
        try {
            return Class.forName("com.selrorio.npullm.MainActivity");
        } catch (Throwable t) {
            // Falls back to Activity.class when the class cannot be loaded by name.
            return Activity.class;
        }
    }

    private void startForegroundGuarded(Notification n) {
        try {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } catch (Throwable t) {
            // A rejected startForeground is only logged, so publish never throws.
            Log.w("AsrFgs", "startForeground rejected: " + t);
        }
    }
}
