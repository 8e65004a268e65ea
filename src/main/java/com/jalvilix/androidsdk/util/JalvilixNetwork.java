/*
 * Static HTTP and connectivity helpers: GETs with retries and redirect following, single-attempt
 * POSTs, line-based text and file downloads built on them, a network check and the SDK user-agent
 * string. The public overloads fill in defaults and funnel into the map-taking getInputStream or
 * into getPostResult. Those open an HttpURLConnection, attach cookies, agent headers and caller
 * properties, and hand back a stream that is gzip-decoded when the server says so. Both share one
 * CookieManager: when withRetries is true, cookies from a response are stored and sent as a Cookie
 * header on later requests to matching URLs. The public agent fields are read on each request, so
 * reassigning them affects every call that follows.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.jalvilix.androidsdk.integration.JalvilixSDK;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Collection of network static functions.
 *
 */
public class JalvilixNetwork {
    private static final String TAG = "Util." + JalvilixNetwork.class.getSimpleName();
    public static final String USERAGENT_X = "X-Jalvilix-User-Agent";

    /**
     * Default User-Agent, read from the http.agent system property at class load; it may be null,
     * and reassigning it changes what later requests send.
     */
    public static String userAgent;
    /**
     * Sent as X-Jalvilix-User-Agent on every GET and POST made here.
     */
    public static String userAgentX;
    public static String proxyServerUserAgent;
    /**
     * One in-memory cookie store shared by every request made through this class.
     */
    private static CookieManager cookieManager = new CookieManager();

    static {
        userAgent = System.getProperty("http.agent");
        userAgentX = JalvilixNetwork.getDefaultUserAgent();
        proxyServerUserAgent = JalvilixNetwork.getDefaultUserAgent();
    }

    private static String cookieHeaderFor(URL url) throws IOException {
        try {
            // CookieManager.get returns the stored cookies matching the URI under the Cookie key;
            // they are joined with semicolons, and an empty match or a URL that isn't a valid URI
            // yields null so no header is set.
            List<String> values = cookieManager.get(url.toURI(), new HashMap<String, List<String>>()).get("Cookie");
            return values == null || values.isEmpty() ? null : TextUtils.join(";", values);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static void saveCookies(HttpURLConnection conn) throws IOException {
        try {
            // Parses the response's Set-Cookie headers into the shared store so cookieHeaderFor
            // can return them for later requests.
            cookieManager.put(conn.getURL().toURI(), conn.getHeaderFields());
        } catch (URISyntaxException e) {
            AnvtLog.d(TAG, "Unable to save cookies for: " + conn.getURL());
        }
    }

    private static URL resolveUrl(String currentUrl, String newUrl) {
        try {
            URL url;
            // A leading slash keeps the current protocol and host and replaces the path, without
            // carrying over the current port. A leading dot appends the value after the current
            // path and a slash, so path /a with ./b gives /a/./b. Anything else must be an
            // absolute URL, and a malformed result gives null.
            if (newUrl.startsWith("/")) {
                url = new URL(currentUrl);
                return new URL(url.getProtocol(), url.getHost(), newUrl);
            } else if (newUrl.startsWith(".")) {
                url = new URL(currentUrl);
                return new URL(url.getProtocol(), url.getHost(), url.getPath() + "/" + newUrl);
            } else {
                return new URL(newUrl);
            }
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String encodeURI(String org) {
        Uri uri = Uri.parse(org);
        final String scheme = uri.getScheme();
        final String authority = uri.getAuthority();
        final String path = uri.getPath();
        final String query = uri.getQuery();
        final String fragment = uri.getFragment();
        URI _uri;
        try {
            _uri = new URI(scheme, authority, path, query, fragment);
        } catch (URISyntaxException e) {
            AnvtLog.d(TAG, "Unable to encode string, return original address");
            e.printStackTrace();
            return org;
        }
        return _uri.toString();
    }

    /**
     * Checks if there is internet connection.
     * @param context context for connection manager
     * @return true if internet connection is working
     */
    public static boolean checkInternetConnection(Context context)
    {
        AnvtLog.d(TAG, "JalvilixSDK::checkInternetConnection: ");
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network yields null, which counts as offline; a network that is still
        // connecting counts as connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Get connection type of current network. @see UtilityFunctions.getNetworkType.
     * @param context Activity context
     * @return integer value representing connection type
     */
    public static int getConnectionType(Context context)
    {
        AnvtLog.d(TAG, "JalvilixSDK::getConnectionType: ");
        return UtilityFunctions.getNetworkType(context);
    }

    /**
     * Gets the default user agent
     *
     * @return The default user agent
     */
    public static String getDefaultUserAgent() {
        StringBuilder result = new StringBuilder(64);
        result.append("ANVSDK");
        result.append(" Android");
        result.append("/");
        result.append(JalvilixSDK.getSDKVersion());
        // Produces ANVSDK Android/<sdk version> (Linux; Android <release>; <model>) with a
        // trailing space.
        result.append(" (Linux; Android ").append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL).append(") ");

        return result.toString();
    }

    public static String wgetText(String urlText, int maxTries)
    {
        // Both timeouts default to 10,000 ms.
        return wgetText(urlText, maxTries, 1000 * 10, 1000 * 10);
    }

    public static String wgetText(String urlText, int maxTries, int timeoutSocket, int timeoutConnection)
    {
        return wgetText(urlText, maxTries, timeoutSocket, timeoutConnection, userAgent);
    }

    public static String wgetText(String urlText, int maxTries, int timeoutSocket, int timeoutConnection, String userAgent)
    {
        Map<String, String> properties = new HashMap<>();
        // Only User-Agent is supplied here; getInputStream adds the cookie, gzip and X-Jalvilix
        // headers itself.
        properties.put("User-Agent", userAgent);
        return wgetText(urlText, maxTries, timeoutSocket, timeoutConnection, properties);
    }

    public static String wgetText(String urlText, int maxTries, int timeoutSocket, int timeoutConnection, Map<String,String> properties)
    {
        // withRetries is true, so cookies from this response are saved; the properties map is
        // emptied by getInputStream.
        InputStream inputStream = getInputStream(urlText, maxTries, true, timeoutSocket, timeoutConnection, properties);
        if (inputStream == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            // Every line gets a trailing \n, so CRLF endings become LF, a missing final newline is
            // added, and an empty body gives an empty string rather than null.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e1) {
            AnvtLog.e(TAG, "fetchURLAsText() IO exception while reading content: " + e1.getMessage());
            return null;
        }

        return sb.toString();
    }

    public static void wgetToFile(String urlText, int maxTries, File outFile) throws IOException
    {
        Map<String, String> properties = new HashMap<>();
        properties.put("User-Agent", userAgent);
        InputStream inputStream = getInputStream(urlText, maxTries, true, 1000 * 10, 1000 * 10, properties);
        // A failed download returns before outFile is opened, so an existing file is left as it
        // was; otherwise FileWriter truncates it first.
        if (inputStream == null) {
            return;
        }

        try
        (
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            FileWriter outputStreamWriter = new FileWriter(outFile);
        )
        {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Every source line is followed by one newline in the file.
                outputStreamWriter.append(line + "\n");
            }
        } catch (IOException e1) {
            // Errors from opening outFile or from reading and writing are only logged here, so a
            // partly written file can remain.
            AnvtLog.e(TAG, "fetchURLAsText() IO exception while reading content: " + e1.getMessage());
        }
    }


    public static String wpostString(String urlText, String postData)
    {
        return wpostString(urlText, postData, "application/x-www-form-urlencoded");
    }

    public static String wpostString(String urlText, String postData, String contentType)
    {
        Map<String, String>properties = new HashMap<>();
        properties.put("Content-Type", contentType);
        return wpostString(urlText, postData, properties);
    }

    public static String wpostString(String urlText, String postData, Map<String, String>properties)
    {
        // The status flag is ignored: on an HTTP error getPostResult hands back the error stream,
        // so its body is returned here like a success response; only a failed or malformed request
        // gives null.
        InputStream str = getPostResult(urlText, postData, properties, true).second;
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String line;

        try
        {
            // Read with the platform default charset, each line ending in \n as in wgetText.
            BufferedReader in = new BufferedReader(new InputStreamReader(str));

            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();

        }
        catch (IOException e1)
        {
            AnvtLog.e(TAG, "fetchURLAsText() IO exception while reading content: " + e1.getMessage());
            return null;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            return null;
        }

        return sb.toString();
    }

    /**
     * Opens an InputStream for the specified URL. This method will enable GZIP decoding and it will
     * save HTTP cookies for later requests. If anything goes wrong the HTTP GET will be tried up to 3 times.
     *
     * @param urlText The url to download as a String
     * @return InputStream The InputStream of this url or null on failure
     */
    public static InputStream getInputStream(String urlText)
    {
        return getInputStream(urlText, 3, true, 1000 * 10, 1000 * 10);
    }

    public static InputStream getInputStream(String urlText, String userAgent)
    {
        return getInputStream(urlText, 3, true, 1000 * 10, 1000 * 10, userAgent);
    }

    public static InputStream getInputStream(String urlText, int numMaxTry, boolean withRetries, int timeoutSocket, int timeoutConnection)
    {
        return getInputStream(urlText, numMaxTry, withRetries, timeoutSocket, timeoutConnection, userAgent);
    }

    public static InputStream getInputStream(String urlText, int numMaxTry, boolean withRetries, int timeoutSocket, int timeoutConnection,
            String userAgent)
    {
        Map<String, String> properties = new HashMap<>();
        // A null agent adds no property, leaving the User-Agent header that the main overload sets
        // from the static field.
        if (userAgent != null) {
            properties.put("User-Agent", userAgent);
        }
        return getInputStream(urlText, numMaxTry, withRetries, timeoutSocket, timeoutConnection, properties);
    }

    public static InputStream getInputStream(String urlText, int numMaxTry, boolean withRetries, int timeoutSocket,
                int timeoutConnection, Map<String, String> properties)
    {
        if ( numMaxTry < 1 ) {
            AnvtLog.e(TAG, "Zero or less numMaxTry?? " + numMaxTry);
            return null;
        }
        // Checked before any connection; the prefix test accepts both http and https and rejects
        // scheme-less or relative text.
        if ( !urlText.startsWith("http") )
        {
            AnvtLog.e(TAG, "Bad URL: no http: " + urlText);
            return null;
        }

        URL url;
        try {
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }

        InputStream is = null;

        // Each pass is one attempt; thrown errors and followed redirects each consume one, so with
        // 3 tries and two redirects the third request is the last.
        for ( int numTry = 0; numTry < numMaxTry; numTry++, is = null )
        {
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Zero or negative timeouts keep HttpURLConnection's own defaults.
                if (timeoutConnection > 0) {
                    conn.setConnectTimeout(timeoutConnection);
                }
                if (timeoutSocket > 0) {
                    conn.setReadTimeout(timeoutSocket);
                }
                String cookieHeader = cookieHeaderFor(url);
                if (cookieHeader != null) {
                    conn.setRequestProperty("Cookie", cookieHeader);
                }
                // Because gzip is requested here, the body is unwrapped below when
                // Content-Encoding says gzip.
                conn.setRequestProperty("Accept-Encoding", "gzip");
                // The static userAgent and userAgentX are set first and caller properties after,
                // so a property with the same name replaces them.
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty(USERAGENT_X, userAgentX);
                if (properties != null) {
                    for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                        // Entries are removed once applied, so the caller's map is empty
                        // afterwards and retries send only the default headers.
                        it.remove();
                    }
                }
                // Client and server errors end the call at once with null, without retrying.
                if (conn.getResponseCode() >= 400) {
                    AnvtLog.d(TAG, "Request has failed: HTTP " + conn.getResponseCode() + " from: " + urlText);
                    return null;
                }
                is = conn.getInputStream();
                String encoding = conn.getHeaderField("Content-Encoding");
                if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                // A Location header replaces url; on a 3xx status the body is dropped so the next
                // attempt requests the new URL.
                String locationHeader = conn.getHeaderField("Location");
                if (locationHeader != null && !locationHeader.isEmpty()) {
                    // A Location that can't be resolved ends the call instead of retrying.
                    url = resolveUrl(url.toString(), locationHeader);
                    if (url == null) {
                        AnvtLog.e(TAG, "Unable to redirect request. " + locationHeader);
                        return null;
                    }
                    // Disconnecting drops the redirect response; cookies from it are still saved
                    // below before the next attempt.
                    if (conn.getResponseCode() / 100 == 3) {
                        is = null;
                        conn.disconnect();
                    }
                }
                // withRetries only decides whether cookies are stored; it never changes the number
                // of attempts.
                if (withRetries) {
                    // Save HTTP cookies for later
                    saveCookies(conn);
                }
            } catch (IOException | IllegalArgumentException | NullPointerException e) {
                // Timeouts and other I/O failures land here and lead to another attempt.
                AnvtLog.e(TAG, "Error occurred for url: " + urlText);
                e.printStackTrace();
            }

            if (is != null)
            {
                return is;
            }

            // Reached when the attempt threw before a stream was obtained or a redirect is followed.
            UtilityFunctions.sleep(500);

            AnvtLog.d(TAG, "Retrying...");
        }
        // All attempts used up; the last one also waited 500 ms before reaching here.
        return null;
    }

    /**
     * Posts data to a urlText and gets the response stream
     * @param urlText
     * @param postData
     * @param properties
     * @param withRetries do or don't save http cookie
     * @return false with the error stream on an HTTP error status, false with null on a bad URL,
     *         otherwise true with the response stream (null if the request failed)
     */
    public static Pair<Boolean, InputStream> getPostResult(String urlText, String postData,
        Map<String, String> properties, boolean withRetries)
    {
        // A single attempt with no retry loop and no explicit timeouts, guarded by the same http
        // prefix test as getInputStream.
        if ( !urlText.startsWith("http") )
        {
            AnvtLog.e(TAG, "Bad URL: no http: " + urlText);
            return new Pair<>(false, null);
        }

        URL url;
        try {
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new Pair<>(false, null);
        }

        InputStream is = null;

        try
        {
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            String cookieHeader = cookieHeaderFor(url);
            if (cookieHeader != null)
                conn.setRequestProperty("Cookie", cookieHeader);

            // Caller properties applied after these replace them, e.g. the Content-Type from the
            // wpostString overloads; no Accept-Encoding is requested, yet gzip bodies are still
            // unwrapped below.
            conn.setRequestProperty("User-Agent", userAgent);
            conn.setRequestProperty(USERAGENT_X, userAgentX);
            if (properties != null)
            {
                for (Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator(); it.hasNext(); )
                {
                    Map.Entry<String, String> entry = it.next();
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                    // As in getInputStream, applied entries are removed from the caller's map.
                    it.remove();
                }
            }

            // getOutputStream connects, so every request property must be set before this point;
            // setting one afterwards throws IllegalStateException.
            OutputStream os = conn.getOutputStream();
            // The body is encoded as UTF-8 whatever charset the Content-Type names.
            BufferedWriter writer = new BufferedWriter( new OutputStreamWriter(os, "UTF-8") );
            writer.write(postData);
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode sends the request and reads the status; an error status returns
            // false with the error stream, which may be null.
            if (conn.getResponseCode() >= 400) {
                AnvtLog.d(TAG, "Request has failed: HTTP " + conn.getResponseCode() + " from: " + urlText);
                return new Pair<>(false, conn.getErrorStream());
            }
            is = conn.getInputStream();
            String encoding = conn.getHeaderField("Content-Encoding");
            if ( encoding != null && encoding.equalsIgnoreCase("gzip") ) {
                is = new GZIPInputStream(is);
            }

            if (withRetries) {
                // Save HTTP cookies for later
                saveCookies(conn);
            }
        } catch (IOException e1) {
            // Only IOException is caught; the pair then reports true with a null stream.
            AnvtLog.e(TAG, "Error occurred for url: " + urlText);
            e1.printStackTrace();
        }

        // true means the URL checks and status check passed or an I/O error occurred, not that a
        // stream exists.
        return new Pair<>(true, is);
    }
}
