/*
 * Every request goes through one shared single-thread executor, so requests run strictly in
 * submission order. fetch submits a GET and blocks the caller until it finishes, returning the
 * body. sendRequest and sendPayload return at once and only log the status. buildEventUrl builds
 * the beacon URLs that sendRequest sends. open is the one place that sets the method and the
 * connect and read timeouts.
 */
package com.jalvilix.androidsdk.tracking.cva.analytics.core.client;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * HTTP side of the cloud video analytics client: the config fetch, event beacons (GET) and
 * customer metadata payloads (PUT). Requests run one at a time, in call order, off the caller's
 * thread.
 */
public class ConfigClient {
    private static final String TAG = "CVAConfigClient";
    private static final int TIMEOUT_MS = 10000;
    /**
     * Static and shared by all callers, so one slow request holds up every request queued after
     * it, including a blocking fetch.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * GETs url and waits for the answer. Returns the response body, or null on any failure or a
     * status other than 2xx.
     */
    public static String fetch(final String url) {
        Future<String> future = executor.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection conn = open(url, "GET");
                try {
                    // getResponseCode is what actually sends the request and waits for the status
                    // line.
                    int code = conn.getResponseCode();
                    if (code < 200 || code >= 300) {
                        Logger.warn(TAG, "Config fetch " + url + " returned " + code);
                        return null;
                    }
                    StringBuilder body = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        body.append(line);
                    }
                    reader.close();
                    return body.toString();
                } finally {
                    conn.disconnect();
                }
            }
        });
        try {
            // Exceptions thrown inside call(), such as a malformed URL or a timeout, arrive
            // wrapped in an ExecutionException; all of them are logged and give null.
            return future.get();
        } catch (Exception e) {
            Logger.error(TAG, "Config fetch " + url + " failed: " + e);
        }
        return null;
    }

    /**
     * host followed by the fields as a URL-encoded query string, e.g. "https://h/p?a%3Aid=12&e%3Aid=playing".
     * Fields with a null value are left out. Returns null when the host is missing.
     */
    public static String buildEventUrl(String host, Map<String, String> fields) {
        if (host == null || host.length() == 0) {
            return null;
        }
        StringBuilder url = new StringBuilder(host);
        url.append(host.contains("?") ? "&" : "?");
        boolean first = true;
        try {
            // The TreeMap sorts fields by key, so the same fields always produce the same URL.
            for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
                if (field.getValue() == null) {
                    continue;
                }
                if (!first) {
                    url.append('&');
                }
                url.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                // first flips only after a field is written, so skipped null fields never leave an
                // empty "&&". If every value is null, the result is the host followed by a bare
                // separator.
                first = false;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Unable to encode event fields: " + e);
            return null;
        }
        return url.toString();
    }

    /**
     * GETs url in the background; the answer is only logged.
     */
    public static void sendRequest(final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url, "GET");
                    // Only the status is read; the response body is never consumed.
                    Logger.verbose(TAG, "GET " + url + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.error(TAG, "GET " + url + " failed: " + e);
                }
            }
        });
    }

    /**
     * PUTs payload as a JSON body to url in the background; the answer is only logged.
     */
    public static void sendPayload(final String url, final JSONObject payload) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = open(url, "PUT");
                    // Output must be turned on before getOutputStream is called; the JSON is sent
                    // as UTF-8 bytes.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(payload.toString().getBytes("UTF-8"));
                    out.close();
                    // Reading the status after the body is closed completes the exchange; without
                    // it the PUT may never be answered.
                    Logger.verbose(TAG, "PUT " + url + " -> " + conn.getResponseCode());
                    conn.disconnect();
                } catch (Exception e) {
                    Logger.error(TAG, "PUT " + url + " failed: " + e);
                }
            }
        });
    }

    private static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Both the connect and the read wait are limited to TIMEOUT_MS, so a stalled server frees
        // the single worker thread after that time.
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }
}
