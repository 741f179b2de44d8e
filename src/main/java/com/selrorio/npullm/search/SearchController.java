package com.selrorio.npullm.search;

import java.net.ServerSocket;

/**
 * Static controller for the embedded search-server lifecycle: a small
 * state machine ({@link #STATE_OFF}, {@link #STATE_STARTING},
 * {@link #STATE_ON}, {@link #STATE_ERROR}), a status JSON of shape
 * {@code {state, port, err}}, and a port-busy probe.
 */
public final class SearchController {

    /** Stable state names. */
    public static final String STATE_OFF = "off";
    public static final String STATE_STARTING = "starting";
    public static final String STATE_ON = "on";
    public static final String STATE_ERROR = "error";

    /** Current state — volatile so other threads see the latest. */
    private static volatile String state = STATE_OFF;
    /** Most-recent error message; empty when no error has occurred. */
    private static volatile String lastError = "";
    /** Wall-clock when the most-recent state transition occurred. */
    private static volatile long sinceMs = 0L;

    private SearchController() {}

    /** Current state. Never null. */
    public static String state() {
        return state;
    }

    /** Most-recent error string. Empty when no error has occurred. */
    public static String lastError() {
        return lastError;
    }

    /**
     * Build the status JSON. Shape:
     * <pre>
     *   {"state":"off","port":8081,"err":""}
     * </pre>
     */
    public static String statusJson() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"state\":\"");
        sb.append(state);
        sb.append("\",\"port\":");
        // Reports the configured port, read afresh, not the port a running server actually bound.
        sb.append(SearchServer.statusPort());
        sb.append(",\"err\":\"");
        // Escape quote and backslash; newline, CR and tab become spaces.
        String err = lastError;
        for (int i = 0; i < err.length(); i++) {
            char c = err.charAt(i);
            // The backslash is emitted first and the character follows in the else branch, so a
            // quote is written as backslash plus quote.
            if (c == '\"' || c == '\\') {
                sb.append('\\');
            }
            if (c == '\n') {
                sb.append(' ');
            } else if (c == '\r' || c == '\t') {
                sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        sb.append("\"}");
        return sb.toString();
    }

    /** Transition to "starting" when a start is requested. */
    public static void onToggleRequested() {
        state = STATE_STARTING;
        lastError = "";
        sinceMs = System.currentTimeMillis();
    }

    /** Transition to "on" after the server started. */
    public static void onServerStarted() {
        state = STATE_ON;
        lastError = "";
        sinceMs = System.currentTimeMillis();
    }

    /** Transition to "error", keeping the message for the status JSON. */
    public static void onServerFailed(String err) {
        state = STATE_ERROR;
        // Null becomes "unknown" so lastError is never null, since statusJson iterates it
        // directly.
        lastError = err == null ? "unknown" : err;
        sinceMs = System.currentTimeMillis();
    }

    /** Transition to "off" after the server stopped. */
    public static void onServerStopped() {
        // lastError is left untouched. After a failed start followed by a stop, the status shows
        // off together with the old err.
        state = STATE_OFF;
        sinceMs = System.currentTimeMillis();
    }

    /**
     * Port check: tries to bind a {@link ServerSocket} on {@code port} and
     * closes it again. Returns false when the bind succeeded (port is free),
     * true on any failure.
     */
    public static boolean isPortBusy(int port) {
        ServerSocket ss = null;
        try {
            // Any bind failure counts as busy, including permission or range errors, not only a
            // port already in use.
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
        } catch (Throwable t) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (Throwable ignored) {
                    // best-effort
                }
            }
            return true;
        }
        // Immediate close — we only probe availability.
        try {
            // Closed right away so the real server can bind the port afterwards.
            ss.close();
        } catch (Throwable ignored) {
            // best-effort
        }
        return false;
    }
}
