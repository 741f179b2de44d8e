package com.selrorio.npullm.search;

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
 * Foreground service that owns the embedded search-server lifecycle:
 * start / stop wiring and an ongoing notification with a stop action.
 *
 * <p>Tray notification:
 * <ul>
 *   <li>Channel id {@code search_server_v1}.</li>
 *   <li>Notification id {@link #NOTIF_ID} = 43.</li>
 *   <li>Title "搜索服务运行中" + a "停止" (Stop) action that fires
 *       {@link #ACTION_STOP} on tap.</li>
 * </ul>
 */
public class SearchForegroundService extends Service {

    /** Notification channel id. */
    static final String CHANNEL_ID = "search_server_v1";
    /** Foreground notification id. */
    static final int NOTIF_ID = 43;
    /** Action that stops the server. */
    static final String ACTION_STOP = "com.selrorio.npullm.STOP_SEARCH_SERVER";

    private SearchServer server;
    /**
     * Main-looper handler; the server start below runs on this thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Convenience starter. */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx, SearchForegroundService.class);
        ctx.startForegroundService(i);
    }

    /** Convenience stopper. */
    public static void stop(Context ctx) {
        Intent i = new Intent(ctx, SearchForegroundService.class);
        ctx.stopService(i);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Cache the context so SearchService / SearchServer can read
        // their preferences lazily.
        SearchConfig.init(this);
        NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "搜索服务",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("局域网搜索端点运行状态");
        ch.setShowBadge(false);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Creating a channel that already exists has no effect, so this runs on every onCreate.
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP intent tears the server down; otherwise fall through to
        // the start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopServerInternal();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Initial publish: foreground notification with a placeholder
        // body, replaced once the server is up.
        publish("启动中…");
        // Start the server from a posted task on the main thread.
        main.post(new Starter(this));
        // START_STICKY lets the system recreate the service after a kill. The notification is
        // posted before the server starts because a service started with startForegroundService
        // must call startForeground promptly or the system stops it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopServerInternal();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // unbound service
    }

    /** Wraps a weak ref so a killed service does not leak the context. */
    private static final class Starter implements Runnable {
        private final WeakReference<SearchForegroundService> ref;
        Starter(SearchForegroundService svc) {
            this.ref = new WeakReference<>(svc);
        }
        @Override
        public void run() {
            SearchForegroundService svc = ref.get();
            if (svc != null) {
                svc.startServerInternal();
            }
        }
    }

    /** Idempotent: re-start after stop builds a fresh server. */
    private void startServerInternal() {
        // A second start intent while running only refreshes the notification, so the port is
        // never bound twice.
        if (server != null) {
            publish(null);
            return;
        }
        try {
            int port = SearchConfig.searchPort();
            SearchServer s = new SearchServer(new SearchService(), port);
            s.setApiKey(SearchConfig.gateKey());
            // NanoHTTPD start with an 8000 ms socket read timeout; a bind failure throws into the
            // catch below.
            s.start(8000);
            server = s;
            SearchController.onServerStarted();
            publish(null);
        } catch (Throwable t) {
            server = null;
            // stopSelf leads to onDestroy, whose onServerStopped turns the state from error to off
            // while keeping this message.
            SearchController.onServerFailed(msg(t));
            Log.w("SearchFgs", "start failed: " + t);
            stopSelf();
        }
    }

    private void stopServerInternal() {
        SearchServer s = server;
        // Cleared before stop() so a later start builds a new server even if stop() throws. This
        // runs on both the ACTION_STOP path and onDestroy, so onServerStopped can fire twice; it
        // only sets off.
        server = null;
        if (s != null) {
            try { s.stop(); } catch (Throwable ignored) {}
        }
        SearchController.onServerStopped();
    }

    /** Render a Throwable to a one-liner. */
    private static String msg(Throwable t) {
        String n = t.getClass().getSimpleName();
        String m = t.getMessage();
        return m == null ? n : n + ": " + m;
    }

    /**
     * Build + post the foreground notification. {@code override}
     * replaces the default body line (e.g. the "starting" text);
     * null shows the running status with the port.
     */
    private void publish(String override) {
        String body = override != null ? override
                : "搜索服务 :" + SearchConfig.searchPort() + " 运行中 · 仅限局域网";
        // Tap action: launch the main activity.
        Intent tap = new Intent(this, getMainActivityClass());
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, tap,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle("搜索服务运行中")
                .setContentText(body)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pi);

        // Stop action — fires ACTION_STOP.
        Intent stopIntent = new Intent(this, SearchForegroundService.class)
                .setAction(ACTION_STOP);
        // Request code 1 keeps this PendingIntent apart from the tap intent's 0.
        PendingIntent stopPi = PendingIntent.getService(
                this, 1, stopIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        b.addAction(new Notification.Action.Builder(
                Icon.createWithResource(this, android.R.drawable.ic_media_pause),
                "停止", stopPi).build());

        Notification n = b.build();
        startForegroundGuarded(n);
    }

    /** Resolve MainActivity by name; falls back to Activity. */
    private Class<?> getMainActivityClass() {
        try {
            return Class.forName("com.selrorio.npullm.MainActivity");
        } catch (Throwable t) {
            return Activity.class;
        }
    }

    /** startForeground that logs instead of throwing. */
    private void startForegroundGuarded(Notification n) {
        try {
            // The special-use type must also be declared for this service in the manifest. If
            // startForeground rejects it, the failure is only logged and the service keeps running
            // without foreground status.
            startForeground(NOTIF_ID, n,
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } catch (Throwable t) {
            Log.w("SearchFgs", "startForeground rejected: " + t);
        }
    }
}
