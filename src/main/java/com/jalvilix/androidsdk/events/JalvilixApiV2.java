/*
 * Turns backend video descriptions into Playable objects and an ordered playlist for the player,
 * and reports load and authorization failures as SDK data events. The public entry points either
 * fetch the video JSON through the apiv2 class of the same simple name, which is why that class is
 * always written with its full package, or parse JSON handed in by the caller. buildVideoResult or
 * loadPlayable then picks one published URL, creates the main Playable with a backup-URL fallback,
 * and fills its extras bundle. Ad playables from the plugin and ads configuration go ahead of the
 * main content, so a returned playlist ends with the main Playable, which is also returned on its
 * own. No instance state exists; the methods share only the JalvilixConfig singleton and the
 * JalvilixPlaybackOptions passed in or fetched, and buildVideoResult may write a restart offset
 * back into those options.
 */
package com.jalvilix.androidsdk.events;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.apiv2.PostPayload;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.ExoPlaybackController;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.PlaylistLoader;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.AnvtProfiler;
import com.jalvilix.androidsdk.util.Duple;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class without an instance; the constructor holds no
 * state.
 */
public class JalvilixApiV2 {
    private static final String LOG_TAG = JalvilixApiV2.class.getSimpleName();
    public JalvilixApiV2() {
    }

    /**
     * Builds one VOD Playable for mcpId with the shared JalvilixPlaybackOptions instance, with no
     * authorization check, no ads and no failure events; each failure path returns null. Unlike
     * buildVideoResult it swaps in the backup URL whenever one exists. It then fetches the session
     * document from the play URL and points the Playable at the master_m3u8 URL it names,
     * resolving an MPD location first for DASH.
     */
    public static Playable loadPlayable(String mcpId) {
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();

        // An empty cookie token and a null PAL nonce are passed, so this path never carries
        // either.
        JSONObject jObj = com.jalvilix.androidsdk.apiv2.JalvilixApiV2.getVideoWithOptions(mcpId, "", null, options);

        // A missing response and a backend exception are treated alike here: the caller only sees
        // null.
        if (jObj == null || jObj.has("exception")) {
            return null;
        }

        // video_type 2 marks a live video
        boolean isVod = !jObj.has("video_type");
        // A missing video_type counts as VOD; when present only the value 2 makes it live, so 1 or
        // 3 stay VOD.
        if(!isVod){
            isVod = jObj.optInt("video_type") != 2;
        }

        Playable mainPlayable = null;

        // These hold the fields of the best published_urls entry found so far; the loop below
        // overwrites all of them together so they always come from one entry.
        String uri = null, format = null, backupUri = null;
        String licenseUrl = null;
        String updateUrl = null;
        JSONArray urlArray = jObj.optJSONArray("published_urls");
        if(urlArray == null || urlArray.length() < 1) {
            // No play URL. Can't play without play URL
            return null;
        }

        // Entries that are not objects or lack a format key are skipped. The first usable entry is
        // taken, and a later one replaces it only when comparePlayableFormats(current, candidate)
        // is negative; zero or positive keeps the earlier entry, so ties go to the first one.
        for(int i=0; i<urlArray.length(); i++) {
            JSONObject tempObj = urlArray.optJSONObject(i);
            if(tempObj != null && tempObj.has("format")){
                String tempFormat = tempObj.optString("format");

                if(uri == null || Playable.comparePlayableFormats(format, tempFormat) < 0){
                    uri = tempObj.optString("embed_url", null);
                    backupUri = tempObj.optString("backup_url", null);
                    format = tempFormat;
                    // Each entry without its own license_url falls back to the DRM license URL
                    // from the global video config.
                    licenseUrl = tempObj.optString("license_url", JalvilixConfig.getInstance().video.drmLicenseUrl);
                    updateUrl = tempObj.optString("update_url", "");
                }
            }
        }

        // Here the backup URL becomes the primary whenever present, and the original embed URL is
        // kept as the backup so it can still be tried or registered for failover below.
        if(backupUri != null){
            // swap the back up with the main stream
            String swap = backupUri;
            backupUri = uri;
            uri = swap;
        }

        // Try to create Playable object
        mainPlayable = Playable.createNew(uri, format, isVod, options);
        // When the first URL cannot become a Playable, the backup is tried once with the same
        // format and VOD flag; backupUri is then cleared so the same URL is not added again as a
        // failover entry.
        if(mainPlayable == null) {
            if(backupUri == null){
                return null;
            }
            // Try the backup URL
            uri = backupUri;
            backupUri = null;
            mainPlayable = Playable.createNew(uri, format, isVod, options);
            if(mainPlayable == null) {
                return  null;
            }
        }


        // Only Replay / On-Demand videos are supported here.
        // If we got video content other than VOD, quit from here
        if(!mainPlayable.isVod()){
            // The check uses the Playable's own isVod, after creation, so a live result is dropped
            // even though a Playable was built.
            return null;
        }

        // Set update URL and DRM information to the playable
        mainPlayable.setUpdateUrl(updateUrl);
        // The license type always comes from the config, while the URL comes from the chosen entry
        // or its config fallback.
        mainPlayable.setLicenseInformation(new Duple<>(JalvilixConfig.getInstance().video.drmLicenseType, licenseUrl));

        // Get and add caption
        if(jObj.has("captions")){
            JSONArray captions = jObj.optJSONArray("captions");
            if(captions != null){
                // The first SMPTE-TT entry wins and the loop stops; an entry that is not an object
                // or lacks url throws inside the try and is skipped silently, so later entries are
                // still checked.
                for (int i = 0; i < captions.length(); i++) {
                    try {
                        JSONObject caption = captions.getJSONObject(i);
                        if(caption.optString("format").equalsIgnoreCase("SMPTE-TT")) {
                            // Currently we support only SMPTE-TT captions
                            mainPlayable.setCaptionUrl(caption.getString("url"));
                            break; // Found the caption. No need to continue further
                        }
                    } catch (JSONException e) {

                    }
                }
            }
        }


        // The start offset is stored in milliseconds: startFromInSec 90 becomes seekTo 90000.
        mainPlayable.getExtraInfo().putLong("seekTo", options.videoInfo.startFromInSec*1000);
        mainPlayable.getExtraInfo().putString("seekToEventId", options.videoInfo.startFromEventId);
        mainPlayable.getExtraInfo().putString("mcpId", mcpId);


        // Missing upload_id, def_title or xurl are stored as empty strings rather than left
        // absent.
        mainPlayable.getExtraInfo().putString("upload_id", jObj.optString("upload_id", ""));
        mainPlayable.getExtraInfo().putString("def_title", jObj.optString("def_title", ""));
        mainPlayable.getExtraInfo().putString("xurl", jObj.optString("xurl", ""));

        // After the swap above this is the original embed URL, registered as the Playable's
        // failover URL.
        if(backupUri != null){
            mainPlayable.addBackupPlayURL(backupUri);
        }


        // Fetches the document at the current play URL; when nothing comes back the Playable is
        // discarded and null returned.
        String urlToLoad = mainPlayable.getCurrentPlayURL().toString();
        String result = JalvilixAsyncUtil.asyncWget(urlToLoad, 10000);
        if (result == null) {
            return null;
        }

        // The session response carries the master_m3u8 URL to play
        try {
            // The session JSON is stored on the Playable; on a parse failure urlToLoad keeps the
            // current play URL and the session JSON is not set.
            jObj = new JSONObject(result);
            urlToLoad = jObj.optString("master_m3u8");
            mainPlayable.setJalvilixVideoSessionJson(jObj);
        } catch (JSONException e) {
            // Keep the current play URL
        }

        // For DASH the URL is handed to an MpdLocationResolver task and get() waits for its
        // result; on any listed exception the error is printed and urlToLoad stays as it was.
        if(mainPlayable.getFormat() == Playable.MediaFormat.DASH) {
            try {
                URL[] mpdUrl = new ExoPlaybackController.MpdLocationResolver().execute(new URL(urlToLoad)).get();
                urlToLoad = mpdUrl[0].toString();
            } catch (InterruptedException | ExecutionException | MalformedURLException e) {
                e.printStackTrace();
            }
        }
        try {
            // A malformed final URL is only printed, leaving the Playable on its previous current
            // play URL.
            mainPlayable.setCurrentPlayUrl(new URL(urlToLoad));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }



        return mainPlayable;
    }

    /**
     * Runs the authorization gate first; when it fails null is returned before any backend
     * request, and its failure events come from checkAuthorization. The profiler brackets only the
     * backend request, not the result building.
     */
    public static Duple<ArrayList<Playable>,Playable> getVideo(String mcpId, boolean isForceTV, JalvilixPlaybackOptions options, String cookieToken, String palNonce){
        if(!checkAuthorization())
            return null;

        AnvtProfiler.startMethodTracking("JalvilixApiV2.getVideo");
        // The response may be null or carry an exception object; buildVideoResult turns both into
        // failure events.
        JSONObject res = com.jalvilix.androidsdk.apiv2.JalvilixApiV2.getVideoWithOptions(mcpId, cookieToken,palNonce,options);
        AnvtProfiler.stopMethodTracking("JalvilixApiV2.getVideo");
        return buildVideoResult(res,mcpId,isForceTV,options,palNonce);
    }

    /**
     * Skips authorization and the network fetch of the video JSON: the caller's JSON and token go
     * to getPlan, and the result is built like a normal load. Malformed input JSON returns null
     * with only a printed stack trace and no failure event.
     */
    public static Duple<ArrayList<Playable>,Playable> getVideoFromJson(String videoJson, boolean isForceTV, JalvilixPlaybackOptions options, String videoToken){
        JSONObject res;
        try {
            JSONObject jObj = new JSONObject(videoJson);
            res = com.jalvilix.androidsdk.apiv2.JalvilixApiV2.getPlan(jObj,videoToken);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if(res == null){
            AnvtLog.e(LOG_TAG, "Unable to load video. Network issue???");
            return null;
        }

        // The literal "xurl" is passed as mcpId, so the extras and the success event carry that
        // string instead of an MCP id.
        return buildVideoResult(res, "xurl", isForceTV, options, null);
    }

    /**
     * Builds a playlist from a caller-supplied JSON with a direct play URL, without any backend
     * call. url, isVod and video_format are read with throwing getters, so a missing key aborts
     * the rest of the parse in the catch and leaves the defaults; for example a JSON without isVod
     * keeps isVod true and format null, since the format assignment is never reached.
     */
    public static Duple<ArrayList<Playable>,Playable> loadDirectUrlVideo(String videoJson, JalvilixPlaybackOptions options) {

        String format = null;
        String licenseUrl = null;
        boolean isVod = true;
        String upload_id = "", def_title = "";
        String url = null;
        JSONObject linearVideoObj = null;
        int linearVideoDuration = 0;
        try {
            JSONObject videoObj = new JSONObject(videoJson);
            url = videoObj.getString("url");
            licenseUrl = videoObj.optString("license_url", JalvilixConfig.getInstance().video.drmLicenseUrl);
            isVod = videoObj.getBoolean("isVod");
            // m3u8-variant is the default; video_format mp4 maps to mp4, hls to m3u8-variant and
            // mpd to dash, case-insensitively. Any other value reports a DEVELOPER failure but
            // loading continues with the default.
            format = "m3u8-variant";
            if (videoObj.getString("video_format") != null) {
                if (videoObj.getString("video_format").equalsIgnoreCase("mp4")) {
                    format = "mp4";
                } else if (videoObj.getString("video_format").equalsIgnoreCase("hls")) {
                    format = "m3u8-variant";
                } else if (videoObj.getString("video_format").equalsIgnoreCase("mpd")) {
                    format = "dash";
                } else {
                    reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Illegal format provided to SDK. Format :: " + videoObj.getString("video_format"));
                }
            } else {
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "No format provided to SDK." +
                        "Format is required.");
            }
            if (videoObj.has("def_title")) {
                def_title = videoObj.getString("def_title");
            }
            if (videoObj.has("upload_id")) {
                upload_id = videoObj.getString("upload_id");
            }
            if (videoObj.has("videoJson")) {
                linearVideoObj = videoObj.getJSONObject("videoJson");
                // The nested videoJson is tagged with video_type 1 for VOD or 2 for live, the same
                // encoding the backend responses use, before it is forwarded in the success event.
                linearVideoObj.put("video_type", isVod ? 1 : 2);
            }
            if (videoObj.has("duration")) {
                // Duration stays 0 when the key is absent.
                linearVideoDuration = videoObj.optInt("duration");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A URL shorter than five characters is treated as malformed, as is a missing one.
        if (url == null || url.length() < 5) {
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find / Malformed play URL");
            return null;
        }
        //Try to create Playable object
        ArrayList<Playable> playlist = new ArrayList<>();
        // No backup URL exists on this path, so a null here ends the load after a DEVELOPER
        // failure event.
        Playable mainPlayable = Playable.createNew(url, format, isVod, options);

        if (mainPlayable == null) {
            AnvtLog.e(LOG_TAG, "Couldn't create playable with the provided URL : " + url);
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + url);
            return null;
        }

        // Set license info
        if (licenseUrl != null && !licenseUrl.isEmpty()) {
            mainPlayable.setLicenseInformation(new Duple<>(JalvilixConfig.getInstance().video.drmLicenseType, licenseUrl));
        }

        mainPlayable.getExtraInfo().putLong("seekTo", options.videoInfo.startFromInSec * 1000);
        mainPlayable.getExtraInfo().putString("seekToEventId", options.videoInfo.startFromEventId);
        // With no MCP id available, the play URL itself is stored under both mcpId and xurl.
        mainPlayable.getExtraInfo().putString("mcpId", url);
        mainPlayable.getExtraInfo().putString("upload_id", upload_id);
        mainPlayable.getExtraInfo().putString("def_title", def_title);
        mainPlayable.getExtraInfo().putString("xurl", url);

        // The success event is published before the ad playlists are fetched, so an ad failure
        // later does not withdraw it.
        Bundle videoBundle = new Bundle();
        videoBundle.putString("playURL",   mainPlayable.getPlayURL(0).toString());
        videoBundle.putString("mcpid", url);
        videoBundle.putString("upload_id", upload_id);
        videoBundle.putString("def_title", def_title);
        videoBundle.putLong("seekTo", options.videoInfo.startFromInSec * 1000);
        videoBundle.putBoolean("isVod", isVod);
        if(linearVideoObj != null)
            videoBundle.putString("videoJson", linearVideoObj.toString());
        videoBundle.putInt("duration", linearVideoDuration);
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "Direct URL play back start", videoBundle);

        // Add the ad playables first, in order.
        playlist.addAll(getAdPlayables(options, null, null));
        // Finally add main content playable here and return.
        playlist.add(mainPlayable);
        return new Duple<>(playlist, mainPlayable);

    }

    /**
     * Shared by getVideo and getVideoFromJson: validates the backend response, selects and creates
     * the main Playable, publishes VIDEO_LOAD_SUCCESS and appends it after the ad playables. Every
     * failure publishes a VIDEO_LOAD_FAILURE event and returns null.
     */
    private static Duple<ArrayList<Playable>,Playable> buildVideoResult(JSONObject jObj, String mcpId, boolean isForceTV, JalvilixPlaybackOptions options, String palNonce){


        // A null response means the backend could not be reached.
        if(jObj == null) {
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");
            return null;
        }
        // With a code of 103, an AuthZ error is published and the code then falls through to the
        // generic report below, so two events go out. Other codes are reported once with
        // BACKEND_ERROR type. An exception without code is reported with -999, and one that is not
        // an object lands in the catch and is reported as the unknown case.
        if(jObj.has("exception")) {
            try {
                JSONObject exception = jObj.getJSONObject("exception");
                if (exception.has("code")) {
                    int code = exception.getInt("code");
                    Bundle b = new Bundle();
                    b.putInt("errorCode", code);
                    if (code == 103) {
                        // TVE auth error
                        publishAuthZError("Tve AuthZ error", JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, b);
                    } else {
                        // Do generic error reporting for other codes
                        reportLoadFailureOfType(code, exception.optString("desc", exception.optString("user_msg", "Video load error.")),
                                JalvilixGlobals.VideoLoadFailureType.BACKEND_ERROR);
                        return null;
                    }
                }
                // Report the error
                reportLoadFailure(exception.optInt("code", -999), exception.optString("user_msg", "Jalvilix entitlement error"));
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // unknown error
            Bundle b = new Bundle();
            b.putString("videojson", jObj.toString());
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
            return null;
        }
        // The user field is only logged.
        if (jObj.has("user")) {
            AnvtLog.i(LOG_TAG, "User: " + jObj.optString("user"));
        }

        // Same rule as loadPlayable: only video_type 2 makes the video live.
        boolean isVod = true;
        if(jObj.has("video_type")){
            isVod = jObj.optInt("video_type") != 2;
        }

        String uri = null, format = null, backupUri = null, backupUpdateUrl= null, updateUrl= null ;
        String licenseUrl = null;
        JSONArray urlArray = jObj.optJSONArray("published_urls");
        if(urlArray == null || urlArray.length() < 1) {
            // No play URL. Can't play without play URL
            Bundle b = new Bundle();
            b.putString("videojson", jObj.toString());
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
            return null;
        }

        // Same entry selection as loadPlayable, except backup_update_url is also taken from the
        // chosen entry.
        for(int i=0; i<urlArray.length(); i++) {
            JSONObject tempObj = urlArray.optJSONObject(i);
            if(tempObj != null && tempObj.has("format")){
                String tempFormat = tempObj.optString("format");

                if(uri == null || Playable.comparePlayableFormats(format, tempFormat) < 0){
                    uri = tempObj.optString("embed_url", null);
                    backupUri = tempObj.optString("backup_url", null);
                    format = tempFormat;
                    licenseUrl = tempObj.optString("license_url", JalvilixConfig.getInstance().video.drmLicenseUrl);
                    updateUrl = tempObj.optString("update_url", "");
                    backupUpdateUrl = tempObj.optString("backup_update_url", "");
                }
            }
        }

        // Only a forced-TV load plays the backup stream first. The update URL chosen above
        // follows the same swap.
        if(isForceTV) {
            if (backupUri != null) {
                // swap the back up with the main stream
                String swap = backupUri;
                backupUri = uri;
                uri = swap;
                updateUrl = backupUpdateUrl;
            }
        }

        // uri is null when no entry had a format key or the chosen entry had no embed_url; after a
        // forced-TV swap it cannot be null here, since the swap needs a non-null backup.
        if(uri == null){
            // Without a play URL no playable can be created; report it as an error.
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
            return null;
        }

        String failoverMcp = null;
        // Save the failover MCPID here.
        if (jObj.has("failover_channel")) {
            failoverMcp = jObj.optString("failover_channel", null);
            AnvtLog.d(LOG_TAG, "Got failover channel : " + failoverMcp);
        }
        if(jObj.has("rstv")) {
            AnvtLog.d(LOG_TAG, "Restart Rights detected.");
            // Writes the restart begin offset into the caller's options, so the seekTo values
            // stored below and in the success event use it; a missing begin gives 0.
            options.videoInfo.startFromInSec = jObj.optJSONObject("rstv").optLong("begin");
        }

        //Try to create Playable object
        ArrayList<Playable> playlist = new ArrayList<>();
        // Same fallback as loadPlayable: one retry with the backup URL, which is then cleared so
        // it is not also registered as failover.
        Playable mainPlayable = Playable.createNew(uri, format, isVod, options);

        if(mainPlayable == null) {
            AnvtLog.e(LOG_TAG, "Malformed play url: " + uri);
            // Try to create backup playable
            if(backupUri == null){
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + uri);
                return null;
            }
            // Try the backup URL
            AnvtLog.d(LOG_TAG, "Trying backup url for playable: " + backupUri);
            uri = backupUri;
            backupUri = null;
            mainPlayable = Playable.createNew(uri, format, isVod, options);

            if(mainPlayable == null) {
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + uri);
                return null;
            }
        }

        // After a forced-TV swap, updateUrl holds backup_update_url so it matches the swapped primary stream.
        mainPlayable.setUpdateUrl(updateUrl);
        mainPlayable.setLicenseInformation(new Duple<>(JalvilixConfig.getInstance().video.drmLicenseType, licenseUrl));

        // Read back later under the key mcpFailoverChannel; null when no failover channel was
        // sent.
        mainPlayable.getExtraInfo().putString("mcpFailoverChannel", failoverMcp);


        // Get external captions if available
        if(jObj.has("captions")){
            JSONArray captions = jObj.optJSONArray("captions");
            if(captions != null){
                for (int i = 0; i < captions.length(); i++) {
                    try {
                        JSONObject caption = captions.getJSONObject(i);
                        String currentFormat = caption.optString("format");
                        // Same first-SMPTE-TT rule as loadPlayable, but a bad entry is logged
                        // before moving on.
                        if(currentFormat != null && currentFormat.equalsIgnoreCase("SMPTE-TT")) {
                            // Currently we support only SMPTE-TT captions
                            mainPlayable.setCaptionUrl(caption.getString("url"));
                            break; // Found the caption. No need to continue further
                        }
                    } catch (JSONException e) {
                        AnvtLog.d(LOG_TAG, "Problem occurred during external caption flow.");
                    }
                }
            }
        }



        // If rstv was present this is its begin value in milliseconds, for example begin 120
        // becomes 120000.
        mainPlayable.getExtraInfo().putLong("seekTo", options.videoInfo.startFromInSec*1000);
        mainPlayable.getExtraInfo().putString("seekToEventId", options.videoInfo.startFromEventId);
        mainPlayable.getExtraInfo().putString("mcpId", mcpId);


        mainPlayable.getExtraInfo().putString("upload_id", jObj.optString("upload_id", ""));
        mainPlayable.getExtraInfo().putString("def_title", jObj.optString("def_title", ""));
        mainPlayable.getExtraInfo().putString("xurl", jObj.optString("xurl", ""));

        // Without a forced-TV swap this is the entry's backup_url; after one it is the original
        // embed URL.
        if(backupUri != null){
            AnvtLog.d(LOG_TAG, "Stream failover back url set to " + backupUri);
            mainPlayable.addBackupPlayURL(backupUri);
        }

        // The success event carries the full response JSON and the retry and go-to-live flags from
        // the options, so listeners can tell a retry or live switch from a first load.
        Bundle videoBundle = new Bundle();
        videoBundle.putString("playURL",   mainPlayable.getPlayURL(0).toString());
        videoBundle.putString("mcpid",     mcpId);
        videoBundle.putString("ownerId",   jObj.optString("owner_id"));
        videoBundle.putLong("seekTo", options.videoInfo.startFromInSec * 1000);
        videoBundle.putString("videoJson", jObj.toString());
        videoBundle.putBoolean("isRetrying", options.isRetrying());
        videoBundle.putBoolean("isGoingToLive", options.isGoingToLive());
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", videoBundle);


        // Index 0 is read before any backup URL could be in use, so this is the primary URL chosen
        // above.
        String urlToLoad = mainPlayable.getPlayURL(0).toString();
        // Prefetch the master playlist content for VOD playback
        if(mainPlayable.isVod()) {
            // Only VOD playables get their master playlist prefetched; the result is stored as
            // returned, including null on failure.
            String masterContent = JalvilixAsyncUtil.asyncWget(urlToLoad, 10000);
            mainPlayable.masterUrlContent = masterContent;
        }

        // Add the ad playables first, in order.
        playlist.addAll(getAdPlayables(options, jObj,palNonce));
        // Finally add main content playable here and return.
        playlist.add(mainPlayable);
        return new Duple<>(playlist, mainPlayable);
    }


    /**
     * Reports with GENERIC type, which lets reportLoadFailureOfType classify the code into a
     * restriction type.
     */
    private static void reportLoadFailure(int errorCode, String errorMessge){
        reportLoadFailureOfType(errorCode, errorMessge, JalvilixGlobals.VideoLoadFailureType.GENERIC);
    }

    /**
     * Publishes VIDEO_LOAD_FAILURE with message, code and a type derived from the code. A code
     * equal to the NETWORK_FAILURE or DEVELOPER enum value forces that type, which is how callers
     * passing those values get the right type. Only a type still GENERIC is then matched against
     * the restriction lists in order channel, geo zip, home zip, MVPD, device; each later check
     * needs GENERIC, so the first match wins. For example code 327 becomes
     * JALVILIX_GEOZIP_RESTRICTION and 345 becomes JALVILIX_MVPD_RESTRICTION, while a BACKEND_ERROR
     * type keeps its type whatever the code.
     */
    private static void reportLoadFailureOfType(int errorCode, String errorMessage, JalvilixGlobals.VideoLoadFailureType type){
        if(errorMessage == null){
            errorMessage = "Video load has failed.";
        }

        // Backend error codes grouped by restriction type
        final int[] JALVILIX_CHANNEL_RESTRICTION = new int[]{342, 346, 356};
        final int[] JALVILIX_GEOZIP_RESTRICTION = new int[]{305, 327,321,324,325,338};
        final int[] JALVILIX_HOMEZIP_RESTRICTION = new int[]{303,300,301,302,304,341};
        final int[] JALVILIX_MVPD_RESTRICTION = new int[]{308,339,340,343,345,347,351,353,354,355,357,360};
        final int[] JALVILIX_DEVICE_RESTRICTION = new int[]{380,381};
        // If type is default, lets check the error code and update actual type
        if (errorCode == JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue() ) {
            type = JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE;
        } else if (errorCode == JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue()) {
            type = JalvilixGlobals.VideoLoadFailureType.DEVELOPER;
        }

        if (type == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int code: JALVILIX_CHANNEL_RESTRICTION ) {
                if (code == errorCode) {
                    type = JalvilixGlobals.VideoLoadFailureType.JALVILIX_CHANNEL_RESTRICTION;
                }
            }
        }

        if (type == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int code: JALVILIX_GEOZIP_RESTRICTION ) {
                if (code == errorCode) {
                    type = JalvilixGlobals.VideoLoadFailureType.JALVILIX_GEOZIP_RESTRICTION;
                }
            }
        }

        if (type == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int code: JALVILIX_HOMEZIP_RESTRICTION ) {
                if (code == errorCode) {
                    type = JalvilixGlobals.VideoLoadFailureType.JALVILIX_HOMEZIP_RESTRICTION;
                }
            }
        }

        if (type == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int code: JALVILIX_MVPD_RESTRICTION ) {
                if (code == errorCode) {
                    type = JalvilixGlobals.VideoLoadFailureType.JALVILIX_MVPD_RESTRICTION;
                }
            }
        }

        if (type == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int code: JALVILIX_DEVICE_RESTRICTION ) {
                if (code == errorCode) {
                    type = JalvilixGlobals.VideoLoadFailureType.JALVILIX_DEVICE_RESTRICTION;
                }
            }
        }

        // errorType is the numeric value of the final type, not its ordinal.
        Bundle videoBundle = new Bundle();
        videoBundle.putString("message",   errorMessage);
        videoBundle.putInt("errorType",   type.getValue());
        videoBundle.putInt("errorCode",   errorCode);
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE, errorMessage , videoBundle);
    }

    /**
     * Publishes AUTHZ_ERROR with the AuthZError ordinal under authZErrorID, so reordering that
     * enum changes the IDs listeners receive. A null bundle is replaced; a supplied bundle is
     * modified in place.
     */
    private static void publishAuthZError(String errMsg, JalvilixGlobals.AuthZError authZError, Bundle bundle){
        if(bundle == null) {
            bundle = new Bundle();
        }
        bundle.putInt("authZErrorID", authZError.ordinal());
        JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.AUTHZ_ERROR, errMsg, bundle);
    }

    /**
     * Collects ad playables in the order they will play: the ad tag from the video JSON or else
     * the DFP config preroll, never both, then VPAID ads, then the live-only preroll. Each
     * collected Playable gets the caller's playback options.
     */
    private static ArrayList<Playable> getAdPlayables(JalvilixPlaybackOptions options, JSONObject jsonObject, String palNonce){
        // Start adding ads playables
        ArrayList<Playable> playableList = new ArrayList<>();

        boolean isClientSide = true;
        String adTagUrl = null;
        // plugins.dfp.clientSide as an object supplies adTagUrl; as a plain value it is read as a
        // boolean for isClientSide, which defaults to true, so only an explicit false turns the
        // config DFP path off.
        if(jsonObject != null && jsonObject.optJSONObject("plugins") != null){
            JSONObject dfp = jsonObject.optJSONObject("plugins").optJSONObject("dfp");
            if(dfp != null){
                if(dfp.optJSONObject("clientSide") != null){
                    adTagUrl = dfp.optJSONObject("clientSide").optString("adTagUrl");
                } else {
                    isClientSide = dfp.optBoolean("clientSide", true); // defaults to true when not provided
                }
            }
        }
        // The config DFP path needs the dfp plugin active, the IMA SDK disabled and the video not
        // marked server-side.
        boolean isDfpActive = JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && !JalvilixConfig.getInstance().video.isImaSdkEnabled;
        if(isDfpActive) {
            isDfpActive = isClientSide;
        }

        // If the video JSON has its own ad tag, use that
        if(adTagUrl != null && !adTagUrl.isEmpty()) {
            ArrayList<Playable> adsPlayables = loadAdPlaylist(adTagUrl);
            playableList.addAll(adsPlayables);

        } else if (isDfpActive) {
            ArrayList<Playable> adsPlayables = getDfpPrerollPlayables();
            playableList.addAll(adsPlayables);
        }

        // VPAID ads need both the vpaid plugin active and an adUrl parameter configured.
        boolean isVpaidActive = JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.vpaid) &&
                JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.adUrl.toString()) != null;
        if(isVpaidActive){
            ArrayList<Playable> vpaidPlayables = getVpaidPlayables();
            playableList.addAll(vpaidPlayables);
        }

        // optString returns a number as its text, so video_type 2 stored as a number still matches
        // "2"; with a null JSON, as on the direct-URL path, this preroll never loads.
        boolean isPrerollAdsActive = JalvilixConfig.getInstance().ads.isActive() &&
                JalvilixConfig.getInstance().ads.prerollAdTagUrl != null &&
                jsonObject != null && jsonObject.optString("video_type", "").equals("2");  // Only for live videos (video_type 2)
        if(isPrerollAdsActive){
            ArrayList<Playable> adsPlayables = getPrerollAdPlayables(palNonce);
            playableList.addAll(adsPlayables);
        }

        // Ads get the same options object as the main content, not a copy made here.
        for (Playable playable : playableList) {
            playable.setJalvilixPlaybackOptions(options);
        }

        return playableList;
    }

    /*
    Get pre-roll ad playables from the configured DFP tag, if there is one.
     */
    private static ArrayList<Playable> getDfpPrerollPlayables() {
        ArrayList<Playable> adPlayables = new ArrayList<>();
        // Get the ad URLs here
        String adUrls = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl);
        // The client adTagUrl wins; the server prerollAdTag parameter is the fallback, and with
        // neither an empty list is returned.
        if(adUrls == null || adUrls.equalsIgnoreCase("")) {
            adUrls = JalvilixConfig.getInstance().dfp.getParam(JalvilixConfig.DFPParam.prerollAdTag.toString());
        }
        if(adUrls == null || adUrls.equalsIgnoreCase(""))
            return adPlayables;

        // Supports only one tag at the moment.

        Uri mainUri = Uri.parse(adUrls);
        // The query is cleared and rebuilt key by key, so each key appears once with its first
        // value, since getQueryParameter returns only the first.
        Uri.Builder uriBuilder = mainUri.buildUpon();
        // Rebuild the query param by param: new correlator, custom params collected separately.
        uriBuilder.clearQuery();
        Set<String> keys = mainUri.getQueryParameterNames();
        HashMap<String, String> customParamMap = new HashMap<>();
        for(String key: keys) {
            if(key.equalsIgnoreCase("correlator")) {
                // Generate random correlator here
                int randomCorrelator = (int) (100000 + Math.random() * 100000);
                uriBuilder.appendQueryParameter(key, randomCorrelator+"");
            } else if(key.equalsIgnoreCase("cust_params")) {
                // Custom params of the tag, merged with the client config below
                customParamMap = parseCustomParams(mainUri.getQueryParameter(key));
            } else {
                // Rest of the parameters
                uriBuilder.appendQueryParameter(key, mainUri.getQueryParameter(key));
            }
        }

        // Merge the custom params from the DFP client config
        try {
            // Config custom params are a JSON object whose non-empty values override tag entries
            // with the same key; for tag cust_params a=1&b=2 and config {"b":"3"} the map becomes
            // a=1, b=3.
            String customParamString = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.customParams);
            // Strings of two characters or fewer, such as {}, are skipped without parsing.
            if(customParamString != null && customParamString.length() > 2){
                JSONObject customParam = new JSONObject(customParamString);
                Iterator<String> keysIter = customParam.keys();
                while (keysIter.hasNext()){
                    String currentKey = keysIter.next();
                    String value = customParam.optString(currentKey);
                    if(value != null && !value.isEmpty()){
                        customParamMap.put(currentKey, value);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(!customParamMap.isEmpty()){
            // Join the custom params with their macros replaced
            String value = "";
            keys = customParamMap.keySet();
            // The joined order follows HashMap iteration, not the original tag order.
            for(String currentKey: keys){
                String macroValue = MacroManager.getInstance().replaceMacros(customParamMap.get(currentKey));

                // Entries whose macro replacement yields null or empty text are dropped rather
                // than sent with an empty value.
                if(macroValue != null && !macroValue.isEmpty()){
                    value = value + currentKey + "=" + macroValue + "&";
                }
            }
            if(!value.isEmpty()){
                // Strips the trailing ampersand; appendQueryParameter then percent-encodes the
                // whole joined string as one cust_params value.
                value = value.substring(0, value.length()-1);
                uriBuilder.appendQueryParameter("cust_params", value);
            }
        }
        String finalUrl = uriBuilder.build().toString();
        // Fetch the ad URL and generate playables
        ArrayList<Playable> adsPlayables = PlaylistLoader.loadPlaylist(finalUrl, true);
        if(adsPlayables == null)
            adsPlayables = new ArrayList<>();

        return adsPlayables;
    }

    /*
    Get pre-roll ad playables from the ads config tag, filling bracketed macros from the ad params.
     */
    private static ArrayList<Playable> getPrerollAdPlayables(String palNonce){
        // Only query values written fully in brackets are replaced; others are copied unchanged.
        // For ageRating=[rating] with adParams {"rating":"TV-14"} the result is ageRating=TV-14,
        // and without a rating entry the value stays [rating].
        ArrayList<Playable> adPlayables = new ArrayList<>();

        // Get the ad URLs here
        String adUrls = JalvilixConfig.getInstance().ads.prerollAdTagUrl;

        if(adUrls == null || adUrls.equalsIgnoreCase(""))
            return adPlayables;

        Uri mainUri = Uri.parse(adUrls);
        // Go through each query param one by one and replace all the macros
        // After replacing all the macros, build the URI again and send that URI for the playback.
        Uri.Builder uriBuilder = mainUri.buildUpon();
        // As in the DFP path, the query is rebuilt with one value per key and a fresh correlator.
        uriBuilder.clearQuery();

        JSONObject adParams = JalvilixConfig.getInstance().ads.adParams;
        Set<String> keys = mainUri.getQueryParameterNames();
        HashMap<String, String> customParamMap = new HashMap<>();
        for(String key: keys) {
            if(key.equalsIgnoreCase("correlator")) {
                // Generate random correlator here
                int randomCorrelator = (int) (100000 + Math.random() * 100000);
                uriBuilder.appendQueryParameter(key, randomCorrelator+"");
            } else {
                // Rest of the parameters
                String currentParamValue = mainUri.getQueryParameter(key);
                if (currentParamValue.matches("^\\[.*\\]$")) {
                    // If the query param matches /^\[.*\]$/ pattern, then
                    // replace the param bracket "[param]" with the KV value at
                    // passed in options.adParams Object, ex:
                    //   ageRating=[rating] => ageRating={value}
                    if ((palNonce != null) && currentParamValue.equals("[pal_nonce]") && JalvilixConfig.getInstance().pal.isActive()) {
                        uriBuilder.appendQueryParameter(key, palNonce);
                    } else {
                        // Every bracket is removed before the lookup, so [rating] looks up rating.
                        String value = adParams.optString(currentParamValue.replaceAll("\\[", "").replaceAll("\\]", ""));
                        if (!value.isEmpty()) {
                            uriBuilder.appendQueryParameter(key, value);
                        } else {
                            uriBuilder.appendQueryParameter(key, mainUri.getQueryParameter(key));
                        }
                    }
                } else {
                    uriBuilder.appendQueryParameter(key, mainUri.getQueryParameter(key));
                }
            }
        }

        Iterator<String> keysIter = adParams.keys();
        while (keysIter.hasNext()){
            String currentKey = keysIter.next();
            String value = adParams.optString(currentKey);
            if(! value.isEmpty()){
                customParamMap.put(currentKey, value);
            }
        }
        String finalUrl = uriBuilder.build().toString();
        // Fetch the ad URL and generate playables
        ArrayList<Playable> adsPlayables = PlaylistLoader.loadPlaylist(finalUrl, true);
        if(adsPlayables == null)
            adsPlayables = new ArrayList<>();

        return adsPlayables;
    }


    /**
     * Splits a decoded cust_params string on & and then on =, keeping only pieces with exactly one
     * =; a later duplicate key overwrites an earlier one. For a=1&b&c=2=3 only a=1 is kept.
     */
    private static HashMap<String, String> parseCustomParams(String params){
        HashMap<String, String> outMap = new HashMap<>();
        String[] stringArray = params.split("&");
        for (String s : stringArray) {
            String[] valArray = s.split("=");

            if(valArray.length == 2) {
                outMap.put(valArray[0], valArray[1]);
            }
        }
        return outMap;
    }

    /**
     * Loads the ad playlist for a tag taken from the video JSON; a null result becomes an empty
     * list.
     */
    private static ArrayList<Playable> loadAdPlaylist(String adTagUrl){
        ArrayList<Playable> adPlayables = PlaylistLoader.loadPlaylist(adTagUrl, true);
        if(adPlayables == null){
            adPlayables = new ArrayList<>();
        }
        return adPlayables;
    }
    private static ArrayList<Playable> getVpaidPlayables(){
        // The caller has already checked that this adUrl is non-null.
        String adUrl = JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.adUrl.toString());

        ArrayList<Playable> adPlayables = PlaylistLoader.loadPlaylist(adUrl, true);
        if(adPlayables == null){
            adPlayables = new ArrayList<>();
        }
        return adPlayables;
    }

    /**
     * Runs the configured authorization checks in order, MVPD first and TVE second; with neither
     * enabled it returns true. Any failing check returns false, and the failure events are
     * published by the check itself.
     */
    private static boolean checkAuthorization(){
        boolean isAdobeAuthorizationEnabled = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd);
        boolean isTveAuthorizationEnabled = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve);
        String maxRating = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.maxRating);

        // With MVPD enabled, a false result from updateAdobeParameters ends the check before TVE
        // is considered.
        if(isAdobeAuthorizationEnabled){
            boolean result = updateAdobeParameters(maxRating);
            if(!result)
                return false;
        }
        if(isTveAuthorizationEnabled){

            // Skip the TVE auth call when MVPD authentication is already done
            if(JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd)){
                String mvpdId = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId);
                if(mvpdId != null){
                    // Authentication happened.
                    return true;
                }
            }

            boolean result = checkTveAuthorization();
            if(!result)
                return false;
        }
        return true;
    }

    /**
     * Publishes an updateAdobeParameters config command whose extras carry an empty error message
     * under the ERR_MSG key. The returned flag is the local authorized value as initialised;
     * maxRating is not read in this body.
     */
    protected static boolean updateAdobeParameters(String maxRating){
        String metadata = "";
        JSONObject jObj = null;
        String errMsg = null;
        String token = null;
        boolean authorized = false;
        Bundle b = null;

        errMsg = "";
        b = new Bundle();
        b.putString(PostPayload.AuthParam.ERR_MSG.toString(), errMsg);
        publishConfigCommand("updateAdobeParameters", b);

        return authorized;
    }


    // Calls the TVE authorization check and publishes an AuthZ error when the user is not authorized.
    private static boolean checkTveAuthorization() {
        // The arrays hold region prefixes, the error code divided by ten, not full codes.
        final int[] ADOBE_TVE_HOMEZIP_REGION = new int[]{30, 34}; // codes 30x, 34x
        final int[] ADOBE_TVE_GEOZIP_REGION = new int[]{32, 33, 35};
        final int[] ADOBE_DEVICE_REGION = new int[]{31};
        AnvtLog.d(LOG_TAG, "Entering TVE Check");
        AnvtLog.d(LOG_TAG, "MVPDID is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) +
                " while homezip is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId));

        AnvtLog.d(LOG_TAG, "Doing TVE AuthZ check call");
        // The result pairs a Boolean with the response body text; only the body decides the
        // outcome below.
        Duple<Boolean, String> authzResult = com.jalvilix.androidsdk.apiv2.JalvilixApiV2.checkTveAuthorization();
        Bundle payloadB = new Bundle();
        payloadB.putBoolean("f1", authzResult.f1);
        payloadB.putString("f2", authzResult.f2);
        // resp carries the same two values read back from the bundle.
        Duple<Boolean, String> resp = new Duple<>(payloadB.getBoolean("f1", authzResult.f1), payloadB.getString("f2", authzResult.f2));

        try {
            // A null body means the backend could not be reached: a NETWORK_FAILURE load failure
            // and a backend AuthZ error are both published.
            if (resp.f2 == null) {
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");
                publishAuthZError("Unable to access server", JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                return false;
            }
            // A missing not_authorized_code leaves -1 and the user is authorized; any code of 0 or
            // more is a refusal.
            JSONObject user = new JSONObject(resp.f2).getJSONObject("user");
            int code = -1;
            if (user.has("not_authorized_code")) {
                code = user.getInt("not_authorized_code");
            }
            if (code < 0) {
                return true;
            }
            String reason = "TVE authorization has failed.";
            // The load failure event goes out only when the backend gives a reason; the AuthZ
            // error below is published in every refusal.
            if (user.has("not_authorized_reason")) {
                reason = user.getString("not_authorized_reason");
                reportLoadFailure(code, reason);
            }
            // Integer division drops the last digit, so code 345 gives region 34 and code 312
            // gives region 31. The regions are then matched against the home zip, geo zip and
            // device groups in that order.
            int region = code / 10;
            for (int regionCode : ADOBE_TVE_HOMEZIP_REGION) {
                if (regionCode == region) {
                    publishAuthZError(reason, JalvilixGlobals.AuthZError.AUTHZ_TVE_HOME_ZIP, new Bundle());
                    return false;
                }
            }
            for (int regionCode : ADOBE_TVE_GEOZIP_REGION) {
                if (regionCode == region) {
                    publishAuthZError(reason, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    return false;
                }
            }
            for (int regionCode : ADOBE_DEVICE_REGION) {
                if (regionCode == region) {
                    publishAuthZError(reason, JalvilixGlobals.AuthZError.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                    return false;
                }
            }
            // A region in none of the groups, for example code 5 giving region 0, is reported as a
            // geo zip error.
            publishAuthZError(reason, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
            return false;
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, "resp.f2 is not construct JSON");
            publishAuthZError("TVE Authorization has failed parsing error: " + e.getMessage(),
                    JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
            e.printStackTrace();
            return false;
        }

    }



    /**
     * Wraps the command name and its extras into a HANDLE_CONFIG_COMMAND internal event; the
     * listener that acts on it is not in this class.
     */
    private static void publishConfigCommand(String event, Bundle extra){
        Bundle b = new Bundle();
        b.putString("command", event);
        b.putBundle("commandExtra", extra);
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.HANDLE_CONFIG_COMMAND, b);
    }


    /**
     * Fetches metadata for a linear program, publishes NEW_PROGRAM_WILL_START and then
     * NEW_PROGRAM_METADATA with the same bundle, and decides whether the new program needs
     * authorization. The MVPD and TVE flags start from the config and the metadata can only keep
     * or clear them; when either stays set checkAuthorization runs again. Null or empty metadata
     * is only logged.
     */
    public static void handleLinearMetadata(String eventIdOrUpid, String channelId, boolean isMcpEventId, String palNonce) {
        String metadataStr = com.jalvilix.androidsdk.apiv2.JalvilixApiV2.getEventMetadata(isMcpEventId, eventIdOrUpid, channelId, palNonce);
        if(metadataStr != null && !metadataStr.isEmpty()){
            Bundle b = new Bundle();
            b.putString("metaDataString", metadataStr);
            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_WILL_START, "Linear metadata: " + metadataStr , b);

            boolean adobeAuthEnabledOnConfig = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd);
            boolean tveAuthEnabledOnConfig = JalvilixConfig.getInstance().access.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve);

            JalvilixSDK.publishDataEvent(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + metadataStr, b);

            Bundle metaBundle = new Bundle();
            JSONObject jObj;
            boolean isParseError = false;
            Exception parseException = null;
            try {
                jObj = new JSONObject(metadataStr);
                // A backend exception is published as an AuthZ error and the rest of the handling
                // stops; the metadata events above have already gone out.
                if(jObj.has("exception")) {
                    String errorMsg = "TVE authorization has failed.";
                    if (jObj.getJSONObject("exception").has("user_msg")) {
                        errorMsg = jObj.getJSONObject("exception").getString("user_msg");
                    }
                    publishAuthZError(errorMsg, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                    return;
                }
                // A missing event or custom_metadata_map makes getJSONObject throw, which lands in
                // the catch below.
                JSONObject customMetaData = jObj.getJSONObject("event").getJSONObject("custom_metadata_map");
                if (customMetaData == null) {
                    publishAuthZError("Invalid response from backend: " + customMetaData, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                    return;
                }
                if(customMetaData.has("rovi_tv_rating")){
                    metaBundle.putString("rating", customMetaData.getString("rovi_tv_rating"));
                }
                if (adobeAuthEnabledOnConfig && customMetaData.has("authenticated")) {
                    // Only an authenticated value of yes, in any case, keeps MVPD on; no or any
                    // other value turns it off for this program.
                    adobeAuthEnabledOnConfig = customMetaData.getString("authenticated").equalsIgnoreCase("yes");
                }
                if(tveAuthEnabledOnConfig){
                    if (customMetaData.has("tveauthorized")) {
                        // Only tveauthorized yes keeps TVE on; a config with TVE off is never
                        // turned on by the metadata.
                        tveAuthEnabledOnConfig = customMetaData.getString("tveauthorized").equalsIgnoreCase("yes");
                    }
                }
                if (adobeAuthEnabledOnConfig || tveAuthEnabledOnConfig) {
                    metaBundle.putBoolean("mvpd", adobeAuthEnabledOnConfig);
                    metaBundle.putBoolean("tve", tveAuthEnabledOnConfig);
                    // checkAuthorization publishes its own failure events.
                    checkAuthorization();
                }

            } catch (JSONException e) {
                parseException = e;
                isParseError = true;
            }

            // A parse failure becomes an AuthZ error only when a flag is still set; if it happened
            // at the first parse, both flags still hold their config values.
            if(isParseError && (adobeAuthEnabledOnConfig || tveAuthEnabledOnConfig)) {
                publishAuthZError("Unable to parse metadata JSON:" + metadataStr + "\t" + parseException.getMessage(),
                        JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
            }
        } else {
            // Nothing is published when metadata is missing, so listeners see no program change.
            AnvtLog.e(LOG_TAG, "Unable to fetch metadata from backend.");
        }
    }

}
