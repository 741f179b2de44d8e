/*
 * Runs the RAG server inside a foreground service that keeps an ongoing notification with a stop
 * button. onStartCommand shows a "starting" notification at once, then posts a Starter to the main
 * looper, which builds the server with the configured port and gate key, starts it and schedules a
 * Ticker that calls RagService.tick every 60 s while the server field is set. The stop action and
 * onDestroy both go through stopServerInternal, which clears the server field and the static alive
 * flag, drops every pending main-handler message and stops the server and any existing RagService.
 */
package com.selrorio.npullm.rag;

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
 * RAG 端点的前台服务：RagServer（RagConfig.port()，门禁 RagConfig.ensureGateKey()）的起停、
 * 每 60s 一次 RagService.tick()，以及带「停止」动作的常驻通知。
 */
public class RagForegroundService extends Service {

    /** 服务在跑（server 已起）时为 true。 */
    public static volatile boolean alive = false;

    /**
     * publish builds every notification on this channel, which onCreate registers before any
     * publish can run.
     */
    static final String CHANNEL_ID = "rag_server_v1";
    /**
     * Every publish uses the same id, so each call replaces the shown notification instead of
     * adding another.
     */
    static final int NOTIF_ID = 44;
    /**
     * The notification's stop button sends this action back to this service, and onStartCommand
     * checks for it before anything else.
     */
    static final String ACTION_STOP = "com.selrorio.npullm.STOP_RAG_SERVER";

    private static final long TICK_MS = 60_000L;

    private RagServer server;
    /**
     * Starter and Ticker both run here, and stopServerInternal clears all of this handler's
     * messages, so any other work posted to it is lost on stop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static void start(Context ctx) {
        // A service started this way must call startForeground soon; onStartCommand's publish does
        // that before the server is built.
        ctx.startForegroundService(new Intent(ctx, RagForegroundService.class));
    }

    public static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, RagForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Config is initialised first because publish and startServerInternal read the port and
        // gate key from it.
        RagConfig.init(this);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "知识库服务",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("局域网 RAG 端点运行状态");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop request: shuts the server and ends the service; START_NOT_STICKY keeps the system
        // from recreating it afterwards.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopServerInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Notifying first puts the service in the foreground right away; the server start is
        // deferred to the main looper so this method returns without waiting. A sticky restart
        // arrives with a null intent and takes this start path.
        publish("启动中…");
        main.post(new Starter(this));
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServerInternal();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startServerInternal() {
        // A repeated start while running only refreshes the notification, so no second server or
        // second tick chain is created.
        if (server != null) {
            publish(null);
            return;
        }
        try {
            RagServer s = new RagServer(RagService.get(this), RagConfig.port());
            s.setApiKey(RagConfig.ensureGateKey());
            s.start(8000);
            // server and alive are set only after start returns, so a failed start leaves both
            // unset.
            server = s;
            alive = true;
            publish(null);
            // The first tick comes one minute after start; each Ticker then posts the next one.
            main.postDelayed(new Ticker(this), TICK_MS);
        } catch (Throwable t) {
            server = null;
            Log.w("RagFgs", "start failed: " + t);
            publish("启动失败：" + t);
            stopSelf();
        }
    }

    private void stopServerInternal() {
        // The field is cleared before stopping so a Ticker that runs later sees null and stops
        // rescheduling; errors from stop are swallowed so RagService is still told to stop.
        RagServer s = server;
        server = null;
        alive = false;
        main.removeCallbacksAndMessages(null);
        if (s != null) {
            try { s.stop(); } catch (Throwable ignored) {}
        }
        // peek may return null; only an instance that already exists gets onStop.
        RagService svc = RagService.peek();
        if (svc != null) svc.onStop();
    }

    private void publish(String override) {
        String body = override != null ? override
                : "知识库服务 :" + RagConfig.port() + " 运行中 · 仅限局域网";
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes them on each publish.
        PendingIntent pi = PendingIntent.getActivity(this, 0, new Intent(this, getMainActivityClass()),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stopPi = PendingIntent.getService(this, 1,
                new Intent(this, RagForegroundService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification n = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("知识库服务运行中")
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi)
                .addAction(new Notification.Action.Builder(
                        Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                        "停止", stopPi).build())
                .build();
        try {
            // Called on every publish so the notification text updates; a rejection is only logged
            // and the service keeps running.
            startForeground(NOTIF_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } catch (Throwable t) {
            Log.w("RagFgs", "startForeground rejected: " + t);
        }
    }

    /**
     * Looks up the main activity by name and falls back to Activity.class when it cannot be
     * loaded.
     */
    private Class<?> getMainActivityClass() {
        try {
            return Class.forName("com.selrorio.npullm.MainActivity");
        } catch (Throwable t) {
            return Activity.class;
        }
    }

    /**
     * Holds the service weakly so a pending tick does not keep a destroyed service reachable; the
     * chain ends when the service is gone or the server is null, and a failing tick does not break
     * it.
     */
    private static final class Ticker implements Runnable {
        private final WeakReference<RagForegroundService> ref;
        Ticker(RagForegroundService svc) { ref = new WeakReference<>(svc); }
        @Override
        public void run() {
            RagForegroundService svc = ref.get();
            if (svc == null || svc.server == null) return;
            try { RagService.get(svc).tick(); } catch (Throwable ignored) {}
            svc.main.postDelayed(new Ticker(svc), TICK_MS);
        }
    }

    /**
     * Runs startServerInternal on the main looper after onStartCommand returns, unless the service
     * has already been collected.
     */
    private static final class Starter implements Runnable {
        private final WeakReference<RagForegroundService> ref;
        Starter(RagForegroundService svc) { ref = new WeakReference<>(svc); }
        @Override
        public void run() {
            RagForegroundService svc = ref.get();
            if (svc != null) svc.startServerInternal();
        }
    }
}
