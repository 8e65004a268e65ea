/*
 * STAND-IN: a small local stand-in for the video backend (api/* of the SDK config) and its feed
 * server, which can't be had. It is not the real service: it binds 127.0.0.1 only, reads a small
 * catalog (catalog.json beside this file) and computes each answer from the request and that
 * catalog. It checks what the SDK's own code defines of a request (query fields, the JSON body,
 * the anvrid/anvts/anvstk signature from the anvack and secret given at start, or a stream token)
 * and answers with the JSON shapes the SDK reads. It holds no key and decrypts nothing.
 *
 * Endpoints (base = getBaseUrl()):
 *   GET  /api/time?anvack=&anvtrid=                      -> {"server_time": s}
 *   POST /api/video/{id}?anvack=&anvtrid=&rtyp=fp        -> video JSON from the catalog entry
 *   POST /api/video/xurl?anvack=&anvtrid=&rtyp=plan      -> video JSON built from content.xurl ...
 *   POST /api/tve?anvack=&anvtrid=                       -> {"user":{"tve-authorized":..}}
 *   POST /api/event/mcp/{id}, /api/event/upid/{upid}     -> {"event":{"custom_metadata_map":..}}
 *   GET  /session/{id}/index.m3u8                        -> the media dir's hls/index.m3u8 opening a new
 *                                                           SSAI session (#EXT-X-JALVILIX-STREAM-METADATA)
 *   POST /ssai/{id}/{session}                            -> SSAI session update (ad payload)
 *   GET  /feed?start=&count=&q=&sort=&filters[]=         -> {"docs":[..],"numFound":n,"start":s}
 *   GET  /media/...                                      -> files from the media dir, if given
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    /** Accepted distance, in seconds, between a request's anvts and this server's clock. */
    static final int SIGNATURE_WINDOW_S = 30;

    private final JSONObject catalog;
    private final File mediaDir;
    private final String anvack;
    private final String secKey;
    private final long clockSkewS;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** SSAI sessions opened by /session/{id}/, as "id/session". */
    private final List<String> sessions = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param catalogFile the catalog JSON (see catalog.json)
     * @param mediaDir    directory served under /media/, or null
     * @param anvack      the access key the SDK config holds; requests must carry it
     * @param secKey      the secret the SDK config holds; used only to check request signatures
     */
    public BackendServer(File catalogFile, File mediaDir, String anvack, String secKey) throws IOException, JSONException {
        this.catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        this.mediaDir = mediaDir;
        this.anvack = anvack;
        this.secKey = secKey;
        this.clockSkewS = catalog.optLong("clock_skew_s", 0);
    }

    /** Binds 127.0.0.1 on the port (0 = any free port) and starts answering. */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The config "api" section (JalvilixConfig.ApiParam names -> URL templates) for this server. */
    public Map<String, String> apiTemplates() {
        String b = getBaseUrl();
        Map<String, String> m = new LinkedHashMap<>();
        m.put("video", b + "/api/video/{{VIDEO_ID}}?anvack={{ANVACK}}");
        m.put("time", b + "/api/time?anvack={{ANVACK}}");
        m.put("tve", b + "/api/tve?anvack={{ANVACK}}");
        m.put("event_metadata_by_mcpeventid", b + "/api/event/mcp/{{MCP_EVENT_ID}}?anvack={{ANVACK}}");
        m.put("event_metadata_by_upid", b + "/api/event/upid/{{UPID}}?anvack={{ANVACK}}");
        return m;
    }

    /** Base URL for apiv2.Feed. */
    public String feedUrl() {
        return getBaseUrl() + "/feed";
    }

    /** "METHOD path -> status" for every request answered so far. */
    public List<String> requestLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    long now() {
        return System.currentTimeMillis() / 1000L + clockSkewS;
    }

    // ---------------------------------------------------------------- dispatch

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject o) {
            return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request that fails a check: answered with the backend's exception object. */
    private static class Refusal extends Exception {
        final int status;
        final int code;

        Refusal(int status, int code, String desc) {
            super(desc);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, List<String>> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            reply = route(ex.getRequestMethod(), path, query, ex.getRequestHeaders().getFirst("Content-Type"), raw);
        } catch (Refusal r) {
            reply = Reply.json(r.status, exception(r.code, r.getMessage()));
        } catch (Exception e) {
            reply = Reply.json(500, exception(500, "Stand-in error: " + e));
        }
        log.add(ex.getRequestMethod() + " " + path + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String method, String path, Map<String, List<String>> q, String contentType, byte[] raw) throws Exception {
        String[] seg = path.replaceAll("^/+", "").split("/");
        if (seg[0].equals("media") && method.equals("GET")) {
            return media(path.substring("/media/".length()));
        }
        if (seg[0].equals("feed") && seg.length == 1 && method.equals("GET")) {
            return feed(q);
        }
        if (seg[0].equals("session") && seg.length == 3 && seg[2].equals("index.m3u8") && method.equals("GET")) {
            return session(seg[1]);
        }
        if (seg[0].equals("ssai") && seg.length == 3 && method.equals("POST")) {
            return ssaiUpdate(seg[1], seg[2], raw);
        }
        if (!seg[0].equals("api") || seg.length < 2) {
            throw new Refusal(404, 404, "No such endpoint: " + path);
        }

        // Every api call carries the access key and the session id the SDK appends.
        if (!anvack.equals(first(q, "anvack"))) {
            throw new Refusal(403, 401, "Unknown access key");
        }
        String trid = first(q, "anvtrid");
        if (trid == null || trid.length() != 32 || !trid.startsWith("a")) {
            throw new Refusal(400, 400, "Missing or malformed anvtrid");
        }

        if (seg[1].equals("time") && method.equals("GET")) {
            return Reply.json(200, new JSONObject().put("server_time", now()));
        }
        if (!method.equals("POST")) {
            throw new Refusal(405, 405, "POST expected");
        }
        if (contentType == null || !contentType.toLowerCase(Locale.US).startsWith("application/json")) {
            throw new Refusal(415, 415, "JSON body expected");
        }
        JSONObject post = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        JSONObject api = post.optJSONObject("api");
        JSONObject user = post.optJSONObject("user");
        JSONObject content = post.optJSONObject("content");
        if (api == null || user == null || content == null || !post.has("sdkver") || !"3.0".equals(post.optString("version"))) {
            throw new Refusal(400, 400, "Post body lacks api/user/content/sdkver/version");
        }

        if (seg[1].equals("video") && seg.length == 3) {
            String rtyp = first(q, "rtyp");
            if ("plan".equals(rtyp) && seg[2].equals("xurl")) {
                return plan(api, content);
            }
            if ("fp".equals(rtyp)) {
                return video(seg[2], api, user, content);
            }
            throw new Refusal(400, 400, "Unknown rtyp: " + rtyp);
        }
        // Every other call is signed.
        verifySignature(api, null);
        if (seg[1].equals("tve") && seg.length == 2) {
            return tve(user);
        }
        if (seg[1].equals("event") && seg.length == 4 && (seg[2].equals("mcp") || seg[2].equals("upid"))) {
            return event(seg[2].equals("mcp"), seg[3], content);
        }
        throw new Refusal(404, 404, "No such endpoint: " + path);
    }

    // ---------------------------------------------------------------- checks

    /**
     * A request is good if it carries the stream token the entry asks for (api.anvstk2), or, with
     * no token, if anvstk = lowercase hex MD5(anvack|anvrid|anvts|secret) and anvts is this
     * server's time within the window.
     */
    private void verifySignature(JSONObject api, String requiredToken) throws Refusal {
        String stk2 = api.optString("anvstk2", "");
        if (!stk2.isEmpty()) {
            if (requiredToken != null && !requiredToken.equals(stk2)) {
                throw new Refusal(403, 403, "Stream token is not valid for this video");
            }
            return;
        }
        if (requiredToken != null) {
            throw new Refusal(403, 403, "This video needs a stream token");
        }
        String rid = api.optString("anvrid", "");
        long ts = api.optLong("anvts", Long.MIN_VALUE);
        String stk = api.optString("anvstk", "");
        if (rid.isEmpty() || ts == Long.MIN_VALUE || stk.isEmpty()) {
            throw new Refusal(401, 401, "Unsigned request");
        }
        if (Math.abs(ts - now()) > SIGNATURE_WINDOW_S) {
            throw new Refusal(401, 401, "Request time " + ts + " is off the server time " + now());
        }
        if (!md5Hex(anvack + "|" + rid + "|" + ts + "|" + secKey).equals(stk)) {
            throw new Refusal(401, 401, "Request signature does not match");
        }
    }

    /**
     * Rules: [{"match":{"userKey":"value", ...}, ...}]. A rule applies when every match pair
     * equals the field of that name in the posted "user" object (e.g. mvpd, geo_zip, device).
     */
    private static JSONObject firstMatchingRule(JSONArray rules, JSONObject user) {
        if (rules == null) {
            return null;
        }
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            JSONObject match = rule == null ? null : rule.optJSONObject("match");
            if (match == null) {
                continue;
            }
            boolean all = true;
            for (Iterator<String> it = match.keys(); it.hasNext() && all; ) {
                String key = it.next();
                all = match.optString(key).equals(user.optString(key, null));
            }
            if (all) {
                return rule;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- api answers

    private Reply video(String id, JSONObject api, JSONObject user, JSONObject content) throws Exception {
        if (!id.equals(content.optString("mcp_video_id"))) {
            throw new Refusal(400, 400, "content.mcp_video_id does not match the requested id " + id);
        }
        JSONObject entry = catalog.getJSONObject("videos").optJSONObject(id);
        verifySignature(api, entry == null ? null : entry.optString("token", null));
        if (entry == null) {
            throw new Refusal(404, 404, "Video " + id + " not found");
        }
        JSONObject rule = firstMatchingRule(entry.optJSONArray("restrictions"), user);
        if (rule != null) {
            throw new Refusal(403, rule.getInt("code"), rule.optString("desc", "Video " + id + " is restricted"));
        }

        JSONObject res = (JSONObject) expand(entry);
        res.remove("token");
        res.remove("restrictions");
        res.remove("title");
        res.remove("live");
        res.put("video_type", entry.optBoolean("live") ? 2 : 1);
        res.put("upload_id", id);
        res.put("def_title", entry.optString("title", id));
        res.put("xurl", "");
        return Reply.json(200, res);
    }

    private Reply plan(JSONObject api, JSONObject content) throws Exception {
        verifySignature(api, null);
        String xurl = content.optString("xurl", "");
        if (!xurl.startsWith("http://") && !xurl.startsWith("https://")) {
            throw new Refusal(400, 400, "content.xurl must be an http(s) URL");
        }
        String vf = content.optString("video_format", "").toLowerCase(Locale.US);
        String format;
        if (vf.equals("hls") || vf.equals("m3u8") || vf.equals("m3u8-variant")) {
            format = "m3u8-variant";
        } else if (vf.equals("mp4")) {
            format = "mp4";
        } else if (vf.equals("mpd") || vf.equals("dash")) {
            format = "dash";
        } else {
            throw new Refusal(400, 400, "Unsupported video_format: " + vf);
        }
        String vt = content.optString("video_type", "");
        if (!vt.equals("0") && !vt.equals("1") && !vt.equals("2")) {
            throw new Refusal(400, 400, "video_type must be 0, 1 or 2");
        }
        JSONObject res = new JSONObject();
        res.put("video_type", Integer.parseInt(vt));
        res.put("published_urls", new JSONArray().put(new JSONObject().put("format", format).put("embed_url", xurl)));
        res.put("xurl", xurl);
        res.put("upload_id", content.optString("upload_id", "xurl"));
        String path = xurl.replaceAll("[?#].*$", "");
        res.put("def_title", content.optString("def_title", path.substring(path.lastIndexOf('/') + 1)));
        if (content.has("duration")) {
            res.put("duration", content.get("duration"));
        }
        return Reply.json(200, res);
    }

    private Reply tve(JSONObject user) throws JSONException {
        JSONObject rule = firstMatchingRule(catalog.optJSONArray("tve"), user);
        JSONObject u = new JSONObject();
        if (rule == null) {
            u.put("tve-authorized", true);
        } else {
            u.put("tve-authorized", false);
            u.put("not_authorized_code", rule.getInt("not_authorized_code"));
            if (rule.has("not_authorized_reason")) {
                u.put("not_authorized_reason", rule.getString("not_authorized_reason"));
            }
        }
        return Reply.json(200, new JSONObject().put("user", u));
    }

    private Reply event(boolean byMcpId, String key, JSONObject content) throws Exception {
        String posted = content.optString(byMcpId ? "mcp_event_id" : "mcp_upid");
        if (!key.equals(posted)) {
            throw new Refusal(400, 400, "content." + (byMcpId ? "mcp_event_id" : "mcp_upid") + " does not match " + key);
        }
        JSONObject events = catalog.optJSONObject("events");
        String eventId = null;
        if (events != null) {
            for (Iterator<String> it = events.keys(); it.hasNext(); ) {
                String id = it.next();
                if (byMcpId ? id.equals(key) : key.equals(events.getJSONObject(id).optString("upid"))) {
                    eventId = id;
                }
            }
        }
        if (eventId == null) {
            // The event-metadata client reads exception.user_msg.
            return Reply.json(404, new JSONObject().put("exception", new JSONObject().put("code", 404)
                    .put("user_msg", "No program found for " + (byMcpId ? "event " : "upid ") + key)));
        }
        JSONObject ev = events.getJSONObject(eventId);
        String channel = content.optString("mcp_channel_id", "");
        if (!channel.isEmpty() && ev.has("channel") && !channel.equals(ev.optString("channel"))) {
            return Reply.json(404, new JSONObject().put("exception", new JSONObject().put("code", 404)
                    .put("user_msg", "Event " + eventId + " is not on channel " + channel)));
        }
        JSONObject derived = new JSONObject();
        derived.put("mcp_event_id", eventId);
        derived.put("upid", ev.optString("upid"));
        derived.put("channel", ev.optString("channel", channel));
        derived.put("program_name", ev.optString("program_name"));
        JSONObject out = new JSONObject();
        out.put("mcp_event_id", eventId);
        out.put("custom_metadata_map", ev.optJSONObject("custom_metadata_map") == null ? new JSONObject() : ev.getJSONObject("custom_metadata_map"));
        out.put("derived_metadata", derived);
        return Reply.json(200, new JSONObject().put("event", out));
    }

    /** A stream URL opens a new SSAI session: the media dir's HLS clip, tagged with the session id. */
    private Reply session(String id) throws Exception {
        if (catalog.getJSONObject("videos").optJSONObject(id) == null || mediaDir == null) {
            throw new Refusal(404, 404, "Video " + id + " not found");
        }
        String session = id + "-" + (sessions.size() + 1);
        sessions.add(id + "/" + session);
        String playlist = new String(Files.readAllBytes(new File(mediaDir, "hls/index.m3u8").toPath()), StandardCharsets.UTF_8)
                .replace("#EXTM3U\n", "#EXTM3U\n#EXT-X-JALVILIX-STREAM-METADATA:jalvilixSessionID=\"" + session + "\"\n")
                .replaceAll("(?m)^(?!#)(\\S+)$", getBaseUrl() + "/media/hls/$1");
        return new Reply(200, "application/vnd.apple.mpegurl", playlist.getBytes(StandardCharsets.UTF_8));
    }

    private Reply ssaiUpdate(String id, String session, byte[] raw) throws Exception {
        if (!sessions.contains(id + "/" + session)) {
            throw new Refusal(404, 404, "No SSAI session " + session + " for video " + id);
        }
        // The body is the ad payload (freewheel/dfp sections); echo the sections taken.
        JSONObject ads = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        JSONArray sections = new JSONArray();
        for (Iterator<String> it = ads.keys(); it.hasNext(); ) {
            sections.put(it.next());
        }
        return Reply.json(200, new JSONObject().put("video", id).put("session", session).put("updated", true).put("ad_sections", sections));
    }

    // ---------------------------------------------------------------- feed

    private JSONObject doc(String id, JSONObject entry) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("id", id);
        for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = entry.get(k);
            if (!k.equals("token") && (v instanceof String || v instanceof Number || v instanceof Boolean)) {
                d.put(k, v instanceof String ? expandString((String) v) : v);
            }
        }
        return d;
    }

    private Reply feed(Map<String, List<String>> q) throws Exception {
        int start = Integer.parseInt(orDefault(first(q, "start"), "0"));
        int count = Integer.parseInt(orDefault(first(q, "count"), "100"));
        String keyword = first(q, "q");
        List<JSONObject> docs = new ArrayList<>();
        JSONObject videos = catalog.getJSONObject("videos");
        for (Iterator<String> it = videos.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject d = doc(id, videos.getJSONObject(id));
            boolean keep = keyword == null || d.optString("title").toLowerCase(Locale.US).contains(keyword.toLowerCase(Locale.US));
            List<String> filters = q.get("filters[]");
            if (filters != null) {
                for (String f : filters) {
                    int c = f.indexOf(':');
                    if (c < 0) {
                        throw new Refusal(400, 400, "Filter must be field:clause: " + f);
                    }
                    keep = keep && clauseMatches(d.opt(f.substring(0, c)), f.substring(c + 1));
                }
            }
            if (keep) {
                docs.add(d);
            }
        }
        String sort = first(q, "sort");
        if (sort != null) {
            String[] s = sort.split("[+ ]");
            final String field = s[0];
            final int dir = s.length > 1 && s[1].equalsIgnoreCase("desc") ? -1 : 1;
            docs.sort((a, b) -> dir * compareValues(a.opt(field), b.opt(field)));
        }
        JSONArray page = new JSONArray();
        for (int i = start; i < docs.size() && i < start + count; i++) {
            page.put(docs.get(i));
        }
        return Reply.json(200, new JSONObject().put("docs", page).put("numFound", docs.size()).put("start", start));
    }

    /** "[l TO h]" (either end may be *) is a numeric range; anything else is an exact value. */
    private static boolean clauseMatches(Object value, String clause) {
        if (value == null) {
            return false;
        }
        if (clause.startsWith("[") && clause.endsWith("]") && clause.contains(" TO ")) {
            String[] lh = clause.substring(1, clause.length() - 1).split(" TO ");
            double v;
            try {
                v = Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return false;
            }
            return (lh[0].trim().equals("*") || v >= Double.parseDouble(lh[0].trim()))
                    && (lh[1].trim().equals("*") || v <= Double.parseDouble(lh[1].trim()));
        }
        return value.toString().equalsIgnoreCase(clause);
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }

    // ---------------------------------------------------------------- media

    private Reply media(String rel) throws Exception {
        if (mediaDir == null) {
            throw new Refusal(404, 404, "No media here");
        }
        File f = new File(mediaDir, rel).getCanonicalFile();
        if (!f.getPath().startsWith(mediaDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String n = f.getName();
        String type = n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : n.endsWith(".ts") ? "video/mp2t"
                : n.endsWith(".mpd") ? "application/dash+xml" : n.endsWith(".mp4") || n.endsWith(".m4s") ? "video/mp4"
                : n.endsWith(".xml") ? "application/xml" : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f.toPath()));
    }

    // ---------------------------------------------------------------- helpers

    /** Deep copy of catalog JSON with {{BASE}} replaced by this server's base URL. */
    private Object expand(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JSONObject out = new JSONObject();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                out.put(k, expand(o.get(k)));
            }
            return out;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            JSONArray out = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                out.put(expand(a.get(i)));
            }
            return out;
        }
        return v instanceof String ? expandString((String) v) : v;
    }

    private String expandString(String s) {
        return s.replace("{{BASE}}", getBaseUrl());
    }

    private static JSONObject exception(int code, String desc) {
        try {
            return new JSONObject().put("exception", new JSONObject().put("code", code).put("desc", desc).put("user_msg", desc));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, List<String>> parseQuery(String raw) throws IOException {
        Map<String, List<String>> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int e = pair.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? pair : pair.substring(0, e), "UTF-8");
            String v = e < 0 ? "" : URLDecoder.decode(pair.substring(e + 1), "UTF-8");
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    private static String first(Map<String, List<String>> q, String k) {
        List<String> l = q.get(k);
        return l == null || l.isEmpty() ? null : l.get(0);
    }

    private static String orDefault(String v, String d) {
        return v == null || v.isEmpty() ? d : v;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
