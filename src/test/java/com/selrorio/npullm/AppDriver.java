package com.selrorio.npullm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the system's part for the tests and AppHost: starts MainActivity with its native library
 * folder on stubs/lib, runs the services the app starts and stops, and keeps the main looper going.
 */
public final class AppDriver {
    public final MainActivity activity;
    public final MainActivity.Bridge bridge;
    public final WebView web;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Files (or folders) that the next pickers are answered with; none left means cancelled. */
    public final java.util.Deque<File> picks = new java.util.concurrent.ConcurrentLinkedDeque<>();
    private ShadowActivity.PermissionsRequest granted;

    public AppDriver() {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        // the device's storage figures: 2 GiB free
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // the media player: whatever it is given plays for 200 ms
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        JsShadow.evaluated.clear();
        FolderProvider.register();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("Bridge");
    }

    /**
     * A process has one Application, but Robolectric gives each test a new one in the same class
     * loader: the app's per-process singletons are let go here, their engines stopped first.
     */
    static void resetStatics() {
        try {
            com.selrorio.npullm.rag.RagService rag = com.selrorio.npullm.rag.RagService.peek();
            if (rag != null) rag.onStop();
            String[][] fields = {{"com.selrorio.npullm.AppCtx", "app"},
                    {"com.selrorio.npullm.BmoeModelManager", "sInstance"},
                    {"com.selrorio.npullm.LlamaServerManager", "sInstance"},
                    {"com.selrorio.npullm.rag.ChatStore", "instance"},
                    {"com.selrorio.npullm.rag.RagService", "INST"},
                    {"com.selrorio.npullm.search.SearchConfig", "app"}};
            for (String[] f : fields) {
                java.lang.reflect.Field fd = Class.forName(f[0]).getDeclaredField(f[1]);
                fd.setAccessible(true);
                fd.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One turn of the system: services started or stopped by the app, then the main looper's work. */
    @SuppressWarnings("unchecked")
    public void pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent i;
        while ((i = app.getNextStartedService()) != null) {
            ComponentName c = i.getComponent();
            ServiceController<? extends Service> sc = services.get(c.getClassName());
            if (sc == null) {
                try {
                    sc = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(c.getClassName(), sc);
            }
            sc.withIntent(i).startCommand(0, 1);
        }
        while ((i = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(i.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        ShadowActivity act = shadowOf(activity);
        ShadowActivity.PermissionsRequest p = act.getLastRequestedPermission();
        if (p != null && p != granted) {
            granted = p;
            app.grantPermissions(p.requestedPermissions);
            int[] results = new int[p.requestedPermissions.length];
            activity.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
        }
        ShadowActivity.IntentForResult r;
        while ((r = act.getNextStartedActivityForResult()) != null) {
            File f = picks.poll();
            if (f == null) act.receiveResult(r.intent, Activity.RESULT_CANCELED, null);
            else act.receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(
                    Intent.ACTION_OPEN_DOCUMENT_TREE.equals(r.intent.getAction())
                            ? DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, f.getAbsolutePath())
                            : Uri.fromFile(f)));
        }
        // the main looper's clock follows the pumps, so that delayed work (a playback's end) comes due
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** The microphone: gives pcm (16 kHz mono 16-bit) at the pace of real time, then silence. */
    public static void mic(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int pos = 0;

            @Override
            public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                try { Thread.sleep(size / 32); } catch (InterruptedException e) { return 0; }
                int n = Math.min(size, pcm.length - pos);
                if (n <= 0) return 0;
                System.arraycopy(pcm, pos, b, off, n);
                pos += n;
                return n;
            }
        });
    }

    /** Pumps until cond holds or ms pass; answers cond's last value. */
    public boolean waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + Math.min(ms, 1L << 40);
        while (true) {
            pump();
            if (cond.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(50); } catch (InterruptedException e) { return false; }
        }
    }

    /** Whether some evaluated JavaScript contains text. */
    public static boolean jsHas(String text) {
        for (String s : JsShadow.evaluated) if (s.contains(text)) return true;
        return false;
    }
}
