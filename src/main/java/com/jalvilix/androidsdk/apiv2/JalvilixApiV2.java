/*
 * Builds and sends the SDK's backend requests (video, playback plan, event metadata, TV Everywhere
 * authorization, security keys and time sync) around one shared PostPayload held in static fields.
 * create() must run first, because every static method dereferences the payload and getSessionId
 * reads sessionId, both set only by the constructor. Before a request, each public request method
 * syncs the clock once through syncTime, so the payload carries a server time offset. Setter
 * helpers write video id, stream token and user auth values into that shared payload. Those values
 * persist across later calls, except in getPlan, which posts a modified copy.
 */
package com.jalvilix.androidsdk.apiv2;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member that holds state is static, so each instance shares one payload, offset and session
 * id. The two listener callbacks are the only instance behaviour.
 */
public class JalvilixApiV2 implements SdkInfo.EventListener, JalvilixGlobals.JalvilixDataEventListener {
    private static final String TAG = JalvilixApiV2.class.getSimpleName();
    /**
     * Seconds to add to device time to get server time, computed as server minus device. It stays
     * 1 until a sync succeeds.
     */
    private static int timeOffset;
    /**
     * The single request body shared by all calls. Each new instance replaces it.
     */
    private static PostPayload post;
    /**
     * Leading character of every session id built by getSessionId.
     */
    private static String sessionPrefix = "a";
    /**
     * Cached session id: empty until the first getSessionId call, then reused for every request
     * URL.
     */
    private static String sessionId;

    /**
     * Rebuilding the payload and clearing sessionId here means a second create() starts a new
     * session and drops any parameters set earlier.
     */
    private JalvilixApiV2(Context context) throws JalvilixSDKException {
        try {
            post = new PostPayload(context);
        } catch (Exception e) {
            // Wrapping any payload construction failure lets create() catch a single exception
            // type.
            throw new JalvilixSDKException("Unable to initialize JalvilixApiV2: " + e.getMessage());
        }
        timeOffset = 1;
        sessionId = new String();
    }

    /**
     * Returns null instead of throwing when the payload cannot be built. Callers must check for
     * null, and the static methods stay unusable in that case.
     */
    public static JalvilixApiV2 create(Context context) {
        JalvilixApiV2 anvApi = null;
        try {
            anvApi = new JalvilixApiV2(context);
        } catch (JalvilixSDKException e) {
            AnvtLog.e(TAG, "Error while creating 'Jalvilix Api(v2)' object");
        }

        return anvApi;
    }

    /**
     * Round-trips the payload through its JSON text to get an independent JSONObject. Returns null
     * if there is no payload or the text does not parse.
     */
    private static JSONObject copyPostData() {
        if (post == null) {
            AnvtLog.e(TAG, "Post object is null???");
            return null;
        }

        try {
            JSONObject postObj = new JSONObject(post.toString());
            return postObj;
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Post object could not be copied. Has failed");
            return null;
        }
    }

    /**
     * Builds the id once as prefix, the last seven characters of the device string, and 24
     * requested random characters. That gives 1 + 7 + 24 = 32 characters, which are then cached.
     */
    private static String getSessionId() {
        if (sessionId.length() > 0) {
            return sessionId;
        }

        String deviceId = "5ca7d2e93c70b5c1ba117a1b34951902e2d9ba50";
        if (deviceId.length() < 7) { // A|session-id-with-7-hex-chars|random-generated-string-of-length-24
            deviceId = String.format("%1s", deviceId);
        }
        if (deviceId.length() > 7) {// Strip down to hex chars of len 7
            deviceId = deviceId.substring(deviceId.length() - 7);
        }

        // The random part is drawn only on the first call; later calls return the cached value
        // above.
        String randomStr = UtilityFunctions.getRandomString(24);
        sessionId = sessionPrefix+deviceId+randomStr;

        return sessionId;
    }

    /**
     * Video request for the given id, using the shared payload as the body.
     */
    public static JSONObject getVideo(String anvp, String anvstk2, String pal_nonce) {
        // Sync on a synchronize call to produce accurate timing...
        if (!post.hasTimeOffset()) {
            syncTime();
        }
        // Passing the static payload as the post argument means the setters inside requestVideo
        // and the body they send act on the same object.
        return requestVideo(anvp, anvstk2, pal_nonce, post);
    }

    public static JSONObject getVideoWithOptions (String anvp, String anvstk2, String pal_nonce, JalvilixPlaybackOptions playbackOptions) {
        // Sync on a synchronize call to produce accurate timing...
        if (!post.hasTimeOffset()) {
            syncTime();
        }
        return requestVideoWithOptions(anvp, anvstk2, pal_nonce, post, playbackOptions);
    }

    /**
     * Fills the shared payload with the video id, an optional stream token and stored user auth
     * values, then POSTs it to the video endpoint with rtyp=fp. The setters always write to the
     * static payload, not to the post argument. The argument is only the body that gets sent and
     * the target for the nonce.
     */
    public static JSONObject requestVideo(String anvp, String anvstk2, String pal_nonce, JSONObject post) {
        String apiStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.video.toString());
        String url = apiStr.replace("{{VIDEO_ID}}", anvp).replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        // Each call appends the session id, so every request from one instance carries the same
        // tracking id.
        url += "&anvtrid=" + getSessionId();
        url += "&rtyp=fp";

        // Insert the jalvilixVideoId into post data using contentKey
        try {
            setPostParam(PostPayload.ContentKey.mcp_video_id, anvp);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to modify post user object.");
            // A failure writing the video id aborts the request. Failures writing the auth values
            // below are only logged, and the request still goes out.
            return null;
        }

        // If a non null and non empty stream token was passed in then put it into the post data.
        if (anvstk2 != null) {
            if (anvstk2.length() > 0) {
                try {
                    setParam("anvstk2", anvstk2);
                } catch (Exception e) {
                    AnvtLog.e(TAG, "Unable to modify post API object.");
                    return null;
                }
            }
        }

        // If the singleton holds an mvpd string then use it.
        String mvpd = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
        // Only non-null stored values are written, so values set by an earlier call or event stay
        // in place when the config has none.
        if (mvpd != null) {
            try {
                setAdobePassParam(PostPayload.AuthParam.MVPD, mvpd);
            } catch (Exception e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // If the singleton holds an mvpdToken string then use it.
        String mvpdToken = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdToken);
        if (mvpdToken != null) {
            try {
                setAdobePassParam(PostPayload.AuthParam.SHORT_TOKEN, mvpdToken);
            } catch (Exception e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        // The nonce is set only when the body is a PostPayload; a plain JSONObject argument gets
        // no nonce.
        if (post instanceof PostPayload) {
            if (pal_nonce != null) {
                ((PostPayload) post).setPalNonce(pal_nonce);
            }
        }
        return postJson(url, post.toString());
    }

    /**
     * Same flow as requestVideo, plus a start event id taken from the playback options.
     */
    public static JSONObject requestVideoWithOptions(String anvp, String anvstk2, String pal_nonce, JSONObject post, JalvilixPlaybackOptions playbackOptions) {
        String apiStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.video.toString());
        String url = apiStr.replace("{{VIDEO_ID}}", anvp).replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        url += "&anvtrid=" + getSessionId();
        url += "&rtyp=fp";

        // Insert the jalvilixVideoId into post data using contentKey
        try {
            setPostParam(PostPayload.ContentKey.mcp_video_id, anvp);
        } catch (Exception e) {
            AnvtLog.e(TAG, "Unable to modify post user object.");
            return null;
        }

        // If a non null and non empty stream token was passed in then put it into the post data.
        if (anvstk2 != null) {
            if (anvstk2.length() > 0) {
                try {
                    setParam("anvstk2", anvstk2);
                } catch (Exception e) {
                    AnvtLog.e(TAG, "Unable to modify post API object.");
                    return null;
                }
            }
        }

        // If the singleton holds an mvpd string then use it.
        String mvpd = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
        if (mvpd != null) {
            try {
                setAdobePassParam(PostPayload.AuthParam.MVPD, mvpd);
            } catch (Exception e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        // If the singleton holds an mvpdToken string then use it.
        String mvpdToken = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdToken);
        if (mvpdToken != null) {
            try {
                setAdobePassParam(PostPayload.AuthParam.SHORT_TOKEN, mvpdToken);
            } catch (Exception e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }

        if (post instanceof PostPayload) {
            if (pal_nonce != null) {
                ((PostPayload) post).setPalNonce(pal_nonce);
            }
            // An empty startFromEventId leaves the payload's event unchanged. A non-empty one is
            // written and stays in the shared payload for later requests.
            if (!playbackOptions.videoInfo.startFromEventId.isEmpty()) {
                ((PostPayload) post).setEvent(playbackOptions.videoInfo.startFromEventId); // set event info for this run.
            }
        }
        return postJson(url, post.toString());
    }

    /**
     * Requests a playback plan for an external stream URL. The url, video_format and isVod entries
     * are read, then removed from params. Every other param entry, including isClip, is copied
     * into the content section of a copy of the payload.
     */
    public static JSONObject getPlan(JSONObject params, String stk2) {

        // Sync on a synchronize call to produce accurate timing...
        if (!post.hasTimeOffset()) {
            syncTime();
        }

        String xurl = params.optString("url", null);
        if (xurl == null) {
            AnvtLog.e(TAG, "'url' in video info cannot be null.");
            return null;
        }
        // Removing the key here keeps it from being copied a second time by the loop over params
        // below.
        params.remove("url");

        // validate url by performing a create on the url string, it should not blow an exception.
        try {
            new URL(xurl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "Invalid URL");
            return null;
        }

        String videoFormat = params.optString("video_format", null);
        if (videoFormat == null) {
            AnvtLog.e(TAG, "'video_format' in video info cannot be null.");
            return null;
        }
        params.remove("video_format");

        // Both flags default to false when missing, so params without isVod are treated as live.
        Boolean isVod = params.optBoolean("isVod", false);
        Boolean isClip = params.optBoolean("isClip", false);

        // "0" = vod, "1" = clip, "2" = live
        String videoType;
        // Example: isVod true and isClip false gives "0", isVod true and isClip true gives "1",
        // and isVod false gives "2" whatever isClip is.
        if (isVod) {
            if (isClip) {
                videoType = "1";
            } else {
                videoType = "0";
            }
        } else {
            videoType = "2";
        }
        params.remove("isVod");

        // Get added post items, but copy so changes will not affect the original post data in APIv2
        JSONObject postObj = copyPostData();
        // The copy keeps the entries added below out of the shared payload used by later requests.
        if (postObj == null) {
            AnvtLog.e(TAG, "Internal error while creating post data.");
            return null;
        }

        try {
            JSONObject content = postObj.getJSONObject("content");
            if (content == null) {
                AnvtLog.e(TAG, "Internal error while creating post data.");
                return null;
            }

            // Add the additional post items
            content.put("xurl", xurl);
            content.put("video_format", videoFormat);
            content.put("video_type", videoType);

            // put the params in the post object
            Iterator<String> iter = params.keys();
            // A param whose key matches xurl, video_format or video_type overwrites the value just
            // written, because the copy loop runs after those puts.
            while (iter.hasNext()) {
                String key = iter.next();
                Object value = params.get(key);
                content.put(key, value);
            }

            // Note that a 'xurl' was inserted into the api into the video url. the 'xurl' will
            // be added as for 'VIDEO_ID'
            String apiStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.video.toString());
            // The literal text xurl stands in for the video id in the path; the real URL travels
            // in the body.
            String url = apiStr.replace("{{VIDEO_ID}}", "xurl").replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
            url += "&anvtrid=" + getSessionId();
            // rtyp=plan here, in place of the fp used for the video requests.
            url += "&rtyp=plan";

            // If a non null and non empty stream token was passed in then it replaces the signed api fields.
            if (stk2 != null) {
                // With a non-empty token, the copy's api section holds only anvstk2 in place of
                // anvrid, anvts and anvstk. The shared payload keeps its own values.
                if (stk2.length() > 0) {
                    JSONObject api = postObj.getJSONObject("api");
                    api.put("anvstk2", stk2);
                    api.remove("anvrid");
                    api.remove("anvts");
                    api.remove("anvstk");
                }
            }
            // Any JSONException while editing the copy falls to the catch below and yields null.
            return postJson(url, postObj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "Internal error while creating post data.");
            return null;
        }
    }

    /**
     * Requests a video by id with no stream token and no nonce; any token already in the shared
     * payload stays there.
     */
    public static JSONObject getVideoById(String videoId) {
        if (!post.hasTimeOffset()) {
            syncTime();
        }

        return requestVideo(videoId, null, null, post);
    }

    /**
     * POSTs JSON and parses the reply. A network failure and an unparseable reply both return
     * null, so callers cannot tell them apart.
     */
    private static JSONObject postJson(String urlStr, String data) {
        String contentType = "application/json; charset=utf-8";
        String resp = JalvilixNetwork.wpostString(urlStr, data, contentType);
        if (resp == null) {
            return null;
        }

        // Response needs to be processed if this returned a JSON wrapped in a JavaScript function,
        // that is if the value was 'jalvilixVideoJSONLoaded(' + json + ')'
        String json = resp;
        // Example: a reply of jalvilixVideoJSONLoaded({"a":1}) is cut between the first '(' and
        // the last ')', leaving {"a":1} for parsing.
        if (resp.startsWith("jalvilixVideoJSONLoaded(")) {
            int i1 = resp.indexOf('(');
            int i2 = resp.lastIndexOf(')');
            json = resp.substring(i1+1, i2);
        }

        try {
            return new JSONObject(json);

        } catch (JSONException e) {
            // The parse error is dropped without logging.
            return null;
        }
    }

    /**
     * POSTs the shared payload to the event metadata endpoint chosen by is_mcpEventId and returns
     * the raw reply text, or null.
     */
    public static String getEventMetadata(boolean is_mcpEventId, String mcpEventId_or_upid, String known_mcp_channel_id, String pal_nonce) {
        String url;

        if (!post.hasTimeOffset()) {
            syncTime();
        }

        // Changes to the shared post made here (nonce, channel, event id or upid) remain for later
        // requests. A call with the other id kind replaces the first.
        if (pal_nonce != null) {
            post.setPalNonce(pal_nonce);
        }
        // The channel and id are written before the endpoint URL is checked, so the payload
        // changes even when this method returns null for a missing URL.
        post.setContentParam(PostPayload.ContentKey.mcp_channel_id, known_mcp_channel_id);

        // The same id argument fills either the MCP_EVENT_ID or the UPID placeholder, depending on
        // this flag.
        if (is_mcpEventId) {
            post.setContentParam(PostPayload.ContentKey.mcp_event_id, mcpEventId_or_upid + "");
            url = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.event_metadata_by_mcpeventid.toString());
            if (url == null || url.isEmpty()) {
                AnvtLog.e(TAG,"Unable to fetch metadata from event_metadata_by_mcpeventid API, URI is not set!");
                return null;
            }
            url = url.replace("{{MCP_EVENT_ID}}",mcpEventId_or_upid + "");

        } else {
            post.setContentParam(PostPayload.ContentKey.mcp_upid, mcpEventId_or_upid + "");
            url = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.event_metadata_by_upid.toString());
            if (url == null || url.isEmpty()) {
                AnvtLog.e(TAG,"Unable to fetch metadata from event_metadata_by_upid API, URI is not set!");
                return null;
            }
            url = url.replace("{{UPID}}",mcpEventId_or_upid+"");
        }
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);

        String contentType = "application/json; charset=utf-8";
        // The session id is appended after the placeholders are filled, so it comes after any
        // query already in the configured URL.
        return JalvilixNetwork.wpostString(url + "&anvtrid=" + getSessionId(), post.toString(), contentType);
    }

    /**
     * Asks the TVE endpoint whether the user is authorized. It returns the flag together with the
     * response text, a parse error message, or null after a network failure.
     */
    public static Duple<Boolean, String> checkTveAuthorization() {
        if (!post.hasTimeOffset()) {
            syncTime();
        }

        String apiStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.tve.toString());
        String url = apiStr.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        url += "&anvtrid=" + getSessionId();

        // If the singleton holds an mvpd string then use it.
        String mvpd = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
        // Only the stored provider id is written here. The short token is added only by the video
        // requests.
        if (mvpd != null) {
            try {
                setAdobePassParam(PostPayload.AuthParam.MVPD, mvpd);
            } catch (Exception e) {
                e.printStackTrace();
                AnvtLog.e(TAG, "Unable to update Adobe Pass MVPD with custom value.");
            }
        }

        String contentType = "application/json; charset=utf-8";
        String responseText = JalvilixNetwork.wpostString(url, post.toString(), contentType);
        // A network failure gives (false, null), which callers can tell apart from a reply that
        // parsed but denied access.
        if (responseText == null) {
            return new Duple<>(false, null);
        }

        try {
            JSONObject resp = new JSONObject(responseText);

            boolean authorized;
            try {
                JSONObject user = resp.getJSONObject("user");
                // A missing user object or tve-authorized field counts as not authorized, and the
                // response text is still returned.
                authorized = user.getBoolean("tve-authorized");
            }
            catch (Exception e) {
                authorized = false;
            }

            return new Duple<>(authorized, resp.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // When the body is not JSON, the second value holds an error message in place of the
            // response.
            return new Duple<>(false, "Unable to parse response: " + e.getMessage());
        }
    }

    /**
     * Fetches server_time from the time endpoint and stores server seconds minus device seconds in
     * timeOffset and the payload. Example: server_time 1000 and a device clock of 990 s gives 10.
     */
    private static void syncTime() {
        timeOffset = 1; // For those api calls that might be done before timeOffset is detected and set.
        String urlStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.time.toString());
        // Returning here skips post.setTimeOffset, so the payload gets no offset from this call.
        if (urlStr == null) {
            AnvtLog.e(TAG,"Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }

        urlStr = urlStr.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        urlStr += "&anvtrid=" + getSessionId();

        // A null reply returns early, the same way as a missing URL above.
        String responseText = JalvilixNetwork.wgetText(urlStr, 3);
        if (responseText == null) {
            AnvtLog.e(TAG,"Unable to synchronized time with the sync-api, unable to connect.");
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(responseText);
            // Integer division of milliseconds by 1000 truncates the device time to whole seconds
            // before the subtraction.
            timeOffset = Integer.parseInt(jsonObject.getString("server_time"))
                    - (int) (System.currentTimeMillis() / 1000L);

        } catch (JSONException e) {
            AnvtLog.e(TAG,"Unable to synchronized time with the sync-api, unable parse response.");
        }

        // Runs after a JSON parse failure too, in which case the payload receives the default of 1
        // set at the top.
        post.setTimeOffset(timeOffset);
    }

    /**
     * POSTs the shared payload to the security key endpoint for keyRef and returns the raw reply,
     * or null when the endpoint URL is not configured.
     */
    public static String getSecKey(String keyRef) {
        if (!post.hasTimeOffset()) {
            syncTime();
        }

        String urlStr = JalvilixConfig.getInstance().api.getParam(JalvilixConfig.ApiParam.seckey.toString());
        if (urlStr == null || urlStr.isEmpty()) {
            AnvtLog.e(TAG,"Unable to get sec key. Server url is not set!");
            return null;
        }
        try {
            // The key reference is URL-encoded before it goes into the URL, so reserved characters
            // in it cannot break the query.
            urlStr = urlStr.replace("{{KEYREF}}", URLEncoder.encode(keyRef, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this catch is not expected to
            // run. If it did, the placeholder would stay in the URL.
            e.printStackTrace();
        }
        urlStr = urlStr.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        urlStr += "&anvtrid=" + getSessionId();

        String contentType = "application/json; charset=utf-8";
        return JalvilixNetwork.wpostString(urlStr, post.toString(), contentType);
    }

    /**
     * Writes into the user section of the shared payload.
     */
    public static void setAdobePassParam(PostPayload.AuthParam key, String val) {
        post.setUserParam(key, val);
    }

    /**
     * Writes into the content section of the shared payload.
     */
    public static void setPostParam(PostPayload.ContentKey key, String val) {
        post.setContentParam(key, val);
    }

    /**
     * Writes into the token section of the shared payload under a free-form key.
     */
    public static void setParam(String key, String val) {
        post.setTokenParam(key, val);
    }

    /**
     * Handles only config commands named updateAdobeParameters, compared without case. From such a
     * command it copies the error message, if any, into the user section of the shared payload.
     */
    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle data) {
        if (event == SdkInfo.PlayerEvent.HANDLE_CONFIG_COMMAND){
            String cmd = data.getString("command");
            if (cmd == null){
                return false;
            }

            if (cmd.equalsIgnoreCase("updateAdobeParameters")) {
                Bundle innerBundle = data.getBundle("commandExtra");
                if (innerBundle == null) {
                    return false;
                }

                // Only ERR_MSG is read from the extra bundle; other keys in it are ignored.
                String error = innerBundle.getString(PostPayload.AuthParam.ERR_MSG.toString());
                if (error != null) {
                    setAdobePassParam(PostPayload.AuthParam.ERR_MSG, error);
                }
            }
        }

        // Every path returns false, whether or not the command was handled.
        return false;
    }

    /**
     * Data events are not handled; the method returns false for every event.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle extra) {
        return false;
    }
}
