package com.selrorio.npullm;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The example host: starts the app as the system would (AppDriver) and plays a script of Bridge
 * calls from the file named by -Dapphost.script. A line is `method [json args]`, `wait ms` or a
 * bare `wait` that keeps the app up until it is killed; `#` starts a comment. The host's own parts:
 * `pick path` answers the next file or folder picker with path, `mic [wav]` gives the microphone a
 * WAV file's samples (a tone without one), `post url json` sends what the page's fetch would. Prints
 * each result and each piece of JavaScript the app evaluates.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JsShadow.class)
public class AppHost {
    private int shown = 0;

    @Test
    public void run() throws Exception {
        AppDriver d = new AppDriver();
        System.out.println("[page] " + org.robolectric.Shadows.shadowOf(d.web).getLastLoadedUrl());
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("apphost.script")), StandardCharsets.UTF_8);
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("wait")) {
                String ms = line.substring(4).trim();
                long until = ms.isEmpty() ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(ms);
                d.waitFor(() -> { printJs(); return System.currentTimeMillis() >= until; }, Long.MAX_VALUE);
                continue;
            }
            int sp = line.indexOf(' ');
            String name = sp < 0 ? line : line.substring(0, sp);
            String rest = sp < 0 ? "" : line.substring(sp + 1).trim();
            if (name.equals("pick")) {
                d.picks.add(new java.io.File(rest).getAbsoluteFile());
                continue;
            }
            if (name.equals("mic")) {
                AppDriver.mic(rest.isEmpty() ? tone() : java.util.Arrays.copyOfRange(
                        Files.readAllBytes(Paths.get(rest)), 44, (int) Files.size(Paths.get(rest))));
                continue;
            }
            if (name.equals("post")) {
                int u = rest.indexOf(' ');
                System.out.println("> " + line);
                System.out.println("< " + Http.post(rest.substring(0, u), null, rest.substring(u + 1)));
                continue;
            }
            JSONArray args = new JSONArray(sp < 0 ? "[]" : line.substring(sp + 1));
            System.out.println("> " + line);
            System.out.println("< " + call(d.bridge, name, args));
            d.pump();
            printJs();
        }
    }

    /** Three seconds of a 440 Hz tone, 16 kHz mono 16-bit. */
    private static byte[] tone() {
        byte[] b = new byte[16000 * 2 * 3];
        for (int i = 0; i < b.length / 2; i++) {
            int s = (int) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    private void printJs() {
        while (shown < JsShadow.evaluated.size()) System.out.println("[js] " + JsShadow.evaluated.get(shown++));
    }

    static Object call(Object target, String name, JSONArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] ps = m.getParameterTypes();
            if (!m.getName().equals(name) || ps.length != args.length()) continue;
            Object[] vals = new Object[ps.length];
            for (int i = 0; i < ps.length; i++) {
                Class<?> p = ps[i];
                vals[i] = p == int.class ? args.getInt(i) : p == long.class ? args.getLong(i)
                        : p == boolean.class ? args.getBoolean(i) : p == float.class ? (float) args.getDouble(i)
                        : p == double.class ? args.getDouble(i) : args.isNull(i) ? null : args.getString(i);
            }
            return m.invoke(target, vals);
        }
        throw new NoSuchMethodException(name + " with " + args.length() + " arguments");
    }
}
