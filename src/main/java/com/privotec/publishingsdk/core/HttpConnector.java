/*
 * Runs blocking HTTP POSTs and GETs and returns their bodies as UTF-8 text, or writes a download
 * to a file. Every request goes through open, which adds a scheme and applies the timeout and
 * redirect choice, and each connection is disconnected in a finally block. The two postData
 * overloads share post and differ only in how much of the answer they pass on. Every IOException
 * is logged and turned into null or false rather than thrown.
 */
package com.privotec.publishingsdk.core;

import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POSTs and downloads over HttpURLConnection. A URL given without a scheme gets https, or http
 * where GlobalData says the SDK does not work with https.
 */
public class HttpConnector {
    private static final String TAG = HttpConnector.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so one request can wait up to about 15
     * seconds for each.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * Returns the response body of a 2xx answer, or null.
     */
    public String postData(String url, String data, Map<String, String> headers, boolean followRedirects) {
        Pair<Integer, String> response = post(url, data, headers, DEFAULT_TIMEOUT_MS, followRedirects);
        // Only the status class counts: 204 gives 204 / 100 = 2 and returns the body, while 302
        // gives 3 and returns null, which is what an unfollowed redirect yields.
        return (response != null && response.first / 100 == 2) ? response.second : null;
    }

    /**
     * Returns the status code and body of any answer, or null when none came.
     */
    public Pair<Integer, String> postData(String url, String data, int timeoutMs, boolean followRedirects) {
        return post(url, data, null, timeoutMs, followRedirects);
    }

    /**
     * GETs the URL and returns the body of a 2xx answer, or null.
     */
    public String startDownload(String url) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, DEFAULT_TIMEOUT_MS, true);
            // Any non-2xx status returns null before the body is read.
            if (conn.getResponseCode() / 100 != 2) {
                return null;
            }
            return new String(readAll(conn.getInputStream()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "startDownload failed, url: " + url + ", exception: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Saves the file at the URL under its own name in destDir.
     */
    public boolean startDownload(String url, String destDir) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            conn = open(url, DEFAULT_TIMEOUT_MS, true);
            if (conn.getResponseCode() / 100 != 2) {
                return false;
            }
            // The file is named after the last path segment: a path "/bundles/cfg.zip" gives
            // "cfg.zip", and an existing file of that name is overwritten.
            String path = conn.getURL().getPath();
            file = new File(destDir, path.substring(path.lastIndexOf('/') + 1));
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(readAll(conn.getInputStream()));
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "startDownload failed, url: " + url + ", exception: " + e.getMessage());
            // Removes a partly written file so a failed download leaves nothing under its name.
            if (file != null) file.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private Pair<Integer, String> post(String url, String data, Map<String, String> headers, int timeoutMs, boolean followRedirects) {
        HttpURLConnection conn = null;
        try {
            conn = open(url, timeoutMs, followRedirects);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Set before the caller's headers, so a caller-supplied Content-Type replaces it.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Statuses below 400 are read from the input stream and 4xx or 5xx from the error
            // stream; with no error body the pair carries a null body, so a null pair means only
            // that no answer came.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = in == null ? null : new String(readAll(in), StandardCharsets.UTF_8);
            return new Pair<>(code, body);
        } catch (IOException e) {
            Log.e(TAG, "postData failed, url: " + url + ", exception: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private HttpURLConnection open(String url, int timeoutMs, boolean followRedirects) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            ServiceManager serviceManager = ServiceManager.instance();
            // Before ServiceManager.start there is no instance, so https is chosen.
            boolean https = serviceManager == null || serviceManager.getGlobalData().doesWorkWithHttps();
            url = (https ? "https://" : "http://") + url;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setInstanceFollowRedirects(followRedirects);
        return conn;
    }

    /**
     * Buffers the whole stream in memory and closes it through try-with-resources; read returns -1
     * at end of stream, ending the loop.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
