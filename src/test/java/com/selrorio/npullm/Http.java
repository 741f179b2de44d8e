/*
 * Sends one HTTP request per call and folds the reply into a single string: the status code, a
 * space, then the body decoded as UTF-8, so tests can assert on a prefix such as "401 ". get and
 * post are shorthands for send, and freePort finds a local port for the servers the tests start.
 */
package com.selrorio.npullm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The tests' HTTP client: answers "code body". */
final class Http {
    private Http() { }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static String get(String url, String key) throws Exception {
        return send("GET", url, key, null, null);
    }

    static String post(String url, String key, String json) throws Exception {
        return send("POST", url, key, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A request with an optional bearer key and body. */
    static String send(String method, String url, String key, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A null key sends no Authorization header, which is how tests reach the unauthenticated
        // path.
        if (key != null) c.setRequestProperty("Authorization", "Bearer " + key);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream o = c.getOutputStream()) { o.write(body); }
        }
        int code = c.getResponseCode();
        // Codes of 400 and above come from the error stream, which may be null; the body is then
        // empty, giving for example "404 ".
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (in != null) in.transferTo(b);
        return code + " " + b.toString("UTF-8");
    }
}
