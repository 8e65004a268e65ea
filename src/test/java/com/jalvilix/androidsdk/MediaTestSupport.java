/*
 * Shared helpers that let the host tests run real playback under Robolectric. registerDecoders
 * lists fake AVC and AAC codecs in the shadow codec list and gives each a buffer callback.
 * clearDecoders undoes all of this, including ExoPlayer's cached decoder lookup, so each test sees
 * only its own registrations. startServer serves classpath resources over HTTP. startHttpsServer
 * builds a one-off TLS server and swaps the process-wide HttpsURLConnection defaults until
 * restoreHttps puts the saved JDK ones back. idleUntil steps the main looper while it polls a
 * condition.
 */
package com.jalvilix.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Local media server, fake decoders and looper driving for playback tests. */
public final class MediaTestSupport {

    private MediaTestSupport() {
    }

    public static void registerDecoders() {
        addDecoder("test.avc", MediaFormat.MIMETYPE_VIDEO_AVC, true);
        addDecoder("test.aac", MediaFormat.MIMETYPE_AUDIO_AAC, false);
    }

    /**
     * Each call adds one entry to the codec list and one decoder behaviour under the same name, so
     * the player can both find the codec and run it.
     */
    private static void addDecoder(String name, String mime, boolean video) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps =
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        if (video) {
            // Only the video entry advertises a profile level and a colour format; the audio entry
            // carries its MIME type alone.
            caps.setProfileLevels(new CodecProfileLevel[] {profileLevel()})
                    .setColorFormats(new int[] {0x7F420888 /* COLOR_FormatYUV420Flexible */});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                .setCapabilities(caps.build()).build());
        // The callback reads all remaining input, which consumes the buffer. Video copies those
        // bytes to the output unchanged, while audio produces no output bytes.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            if (video) out.put(b);
        }));
    }

    private static CodecProfileLevel profileLevel() {
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel62;
        return level;
    }

    public static void clearDecoders() {
        // ExoPlayer's decoder cache is cleared first, so the next lookup queries the reset shadow
        // list instead of returning codecs from an earlier test.
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** Serves the test resources under /media from 127.0.0.1 on a free port. */
    public static HttpServer startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/", exchange -> {
            // The request path is used directly as an absolute resource path. For example, GET
            // /media/clip.mp4 loads the resource /media/clip.mp4 from the classpath root. A
            // missing resource yields a null stream, which try-with-resources accepts.
            try (InputStream in = MediaTestSupport.class.getResourceAsStream(exchange.getRequestURI().getPath())) {
                if (in == null) {
                    // A length of -1 sends the 404 with no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, 200, in.readAllBytes());
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * These are captured when the class loads, before any startHttpsServer call can replace them,
     * so restoreHttps always puts back the JDK's own defaults.
     */
    private static final SSLSocketFactory JDK_SOCKETS = HttpsURLConnection.getDefaultSSLSocketFactory();
    private static final HostnameVerifier JDK_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * An HTTPS server on 127.0.0.1 with a self-signed certificate made now by the JDK's keytool; HttpsURLConnection
     * trusts it until {@link #restoreHttps()}. Started, with no contexts yet.
     */
    public static HttpsServer startHttpsServer() throws Exception {
        // The temp file is deleted right away so that keytool creates the store itself instead of
        // finding an empty file at that path.
        File store = File.createTempFile("local", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-validity", "1",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1")
                .redirectErrorStream(true).start();
        // The merged output is drained before waitFor, so keytool cannot block on a full pipe
        // while the test waits for it to exit.
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        // The keys are now held in memory, so the file is no longer needed.
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret1".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as the trust store, so this context's clients accept the
        // certificate just generated.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // These defaults are process-wide. Every HttpsURLConnection opened afterwards uses this
        // context and the verifier below until restoreHttps runs.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // The verifier accepts a host only when it is the literal string 127.0.0.1.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "127.0.0.1".equals(host));
        server.start();
        return server;
    }

    public static void restoreHttps() {
        HttpsURLConnection.setDefaultSSLSocketFactory(JDK_SOCKETS);
        HttpsURLConnection.setDefaultHostnameVerifier(JDK_VERIFIER);
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void send(HttpExchange exchange, int code, String body) throws java.io.IOException {
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int code, byte[] body) throws java.io.IOException {
        // An empty body is sent as -1, because a length of 0 would tell the exchange to use
        // chunked encoding of unknown length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Moves the main looper's clock 10 ms per step, with a short real sleep between steps, until done or timeout. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The condition is checked before each step, so a condition already true returns without
        // moving the clock, and one last check follows the timeout. Each step moves the looper by
        // 10 ms but sleeps only about 1 ms, so looper time runs ahead of real time. A 3000 ms
        // timeout can therefore cover up to about 30 s of looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }
}
