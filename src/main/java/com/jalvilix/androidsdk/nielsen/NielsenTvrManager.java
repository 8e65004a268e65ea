/*
 * Reports playback to the Nielsen AppSdk, which the constructor creates from the global Nielsen
 * TVR settings. Load and new-program data events build two JSON strings in the inner metadata
 * holder: channel info naming the asset, and channel metadata built from the configured mapping,
 * filled with derived values and expanded macros. startNielsen sends both to the SDK and
 * stopNielsen stops it, with sessionActive making each act once. Video events decide when they
 * run, and playhead positions and Nielsen ID3 payloads are forwarded only during a session.
 * Commands read or set the user's opt-out URL, and release closes the SDK.
 */
package com.jalvilix.androidsdk.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.AnalyticsPluginCommand;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenTvrManager extends JalvilixEventListener implements IAppNotifier {

    private static final String TAG = NielsenTvrManager.class.getSimpleName();

    /**
     * Held weakly and read only while the SDK is created during construction.
     */
    private final WeakReference<Context> contextRef;
    private NielsenMetadata metadata = new NielsenMetadata();
    /**
     * Time of the last load success; it is zero until then, so before any load the first playhead
     * event already counts as past the lookup timeout.
     */
    private long videoLoadTime;
    /**
     * True between a play call and the next stop; it blocks repeated play and stop calls and gates
     * ID3 and playhead forwarding.
     */
    private boolean sessionActive = false;
    private AppSdk appSdk;


    public NielsenTvrManager(Context context) {
        this.contextRef = new WeakReference<>(context);
        initSdk();
    }

    private void initSdk() {
        // Without a context no SDK is created, appSdk stays null, and the null checks in the other
        // methods skip every SDK call.
        if (contextRef == null || contextRef.get() == null) {
            AnvtLog.e(TAG, "Invalid context has been passed!");
            return;
        }

        Context context = contextRef.get();

        // Build appSdkConfig with info from JalvilixConfig and initialize the AppSDK
        try {
            // Four configured parameters map to the keys appid, appname, sfcode and appVersion.
            JSONObject appSdkConfig = new JSONObject()
                    .put("appid", JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenTVRParam.app_id.toString()))
                    .put("appname", JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenTVRParam.app_name.toString()))
                    .put("sfcode", JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenTVRParam.sf_code.toString()))
                    .put("appVersion", JalvilixConfig.getInstance().nielsenTVR.getParam(JalvilixConfig.NielsenTVRParam.app_version.toString()));
            appSdk = new AppSdk(context, appSdkConfig, this);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Couldn\u2019t prepare JSONObject for appSdkConfig");
        }

        // An invalid SDK is only logged; the field keeps the instance, and later code checks only
        // for null.
        if (!appSdk.isValid()) {
            AnvtLog.e(TAG, "Failed in creating the App SDK framework");
            return;
        }
        AnvtLog.d(TAG, "Nielsen TVR configured and initialized successfully.");
    }

    /**
     * Nielsen IAppNotifier events
     */
    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {
    }

    @Override
    public void release() {
        super.release();
        // Nulling the field makes later handlers skip all SDK calls.
        if (appSdk != null) {
            appSdk.close();
            appSdk = null;
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String extra0, Bundle extra1) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // Marks the start of the metadata lookup window that playhead events measure against.
            videoLoadTime = System.currentTimeMillis();
            // The mcpid value becomes the channel name; a missing value is written as the text
            // null.
            metadata.buildChannelInfo(extra1.getString("mcpid"));
            if (extra1.getString("videoJson") != null) {
                metadata.applyDerivedMetadata(extra1.getString("videoJson"));
            } else {
                // still build the channel metadata from the mapping even if there is no video JSON
                metadata.applyDerivedMetadata(null);
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            // close out the current session before loading the new program metadata
            stopNielsen();
            // If the JSON cannot be parsed before the channel info is rebuilt, the session
            // restarts with the previous program's info.
            try {
                JSONObject metadataJson = new JSONObject(extra1.getString("metaDataString"));
                // Program data sits under the event key; its upload_id becomes the channel name,
                // and the whole object feeds the derived metadata.
                JSONObject videoJson = metadataJson.getJSONObject("event");

                metadata.buildChannelInfo(videoJson.getString("upload_id"));
                metadata.applyDerivedMetadata(videoJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startNielsen();
        }
        // Always returns false, as the other handlers here do.
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle extra) {
        // ID3 payloads are forwarded only during an active session with an SDK present.
        if (event == SdkInfo.PlayerEvent.EVENT_NEW_METADATA &&
                sessionActive &&
                appSdk != null) {
            byte[] metadata = extra.getByteArray("metadata");

            if (metadata != null) {
                String metadataString = new String(metadata);
                if (metadataString.startsWith("www.nielsen.com")) {
                    AnvtLog.d(TAG, "Nielsen ID3 data is " + metadataString);
                    appSdk.sendID3(metadataString);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra1) {
        // Resume starts a session; end, playlist completion, pause and playback error stop it.
        if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            startNielsen();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED
                || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED
                || event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED
                || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stopNielsen();
        }
        else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            if (sessionActive && appSdk != null){
                long playheadTime;
                // ots is preferred over ts when present; a missing key reads as 0.
                if (extra1.containsKey("ots")) {
                    playheadTime = extra1.getLong("ots");
                }
                else {
                    playheadTime = extra1.getLong("ts");
                }
                // Integer division by 1000 drops the remainder, so 125400 becomes 125.
                appSdk.setPlayheadPosition(playheadTime / 1000);
            } else {
                // With no active session, a playhead event after the lookup timeout starts one;
                // for example, 4000 after a load success with a timeout of 3000. It also restarts
                // a session stopped by a pause if playhead events keep arriving.
                if (System.currentTimeMillis() - videoLoadTime > JalvilixConfig.getInstance().video.metadataLookupTimeout) {
                    // If the metadata lookup has timed out, go ahead and start Nielsen
                    startNielsen();
                }
            }
        }
        return false;
    }

    @Override
    public JSONObject handleCommand(AnalyticsPluginCommand.Command command, JSONObject args) {
        if (command == AnalyticsPluginCommand.Command.NIELSEN_GET_OPT_OUT_URL) {
            // Get the opt-out URL
            String optOutURLString = appSdk != null ? appSdk.userOptOutURLString() : null;
            if (optOutURLString == null) {
                return null;
            }
            // Return the opt-out URL
            JSONObject result = new JSONObject();
            try {
                result.put("optOutUrl", optOutURLString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        } else if (command == AnalyticsPluginCommand.Command.NIELSEN_SET_OPT_OUT_URL
                && args.has("optOutUrl") && appSdk != null) {
            try {
                String optOutUrlStr = args.getString("optOutUrl");
                appSdk.userOptOut(optOutUrlStr);
                // When the URL equals this literal, the current channel metadata is loaded into
                // the SDK again after the opt-out call.
                if (optOutUrlStr.equals("nielsenappsdk://0")) {
                    AnvtLog.d(TAG, "channelMetadata: " + metadata.channelMetadata);
                    JSONObject metadataJson = new JSONObject(metadata.channelMetadata);
                    appSdk.loadMetadata(metadataJson);
                }
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Couldn't set channel metadata to load metadata call.");
                e.printStackTrace();
            }
        }
        return null;
    }

    private void startNielsen() {
        // Only the first start after a stop reaches the SDK; the channel info goes to play before
        // the metadata is loaded.
        if (!sessionActive && appSdk != null) {
            AnvtLog.d(TAG, "Nielsen starting! channelInfo:" + metadata.channelInfo + " channelMetadata:" + metadata.channelMetadata);
            try {
                JSONObject channelInfoJson = new JSONObject(metadata.channelInfo);
                JSONObject channelMetadataJson = new JSONObject(metadata.channelMetadata);
                appSdk.play(channelInfoJson);
                appSdk.loadMetadata(channelMetadataJson);
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Couldnt set channel info/metadata to nielsen start call.");
                e.printStackTrace();
            }
            // The flag is set even if parsing threw and play was never called, for example while
            // channelInfo is still empty, so later starts do nothing until a stop runs.
            sessionActive = true;
        }
    }

    private void stopNielsen() {
        if (appSdk == null) {
            return;
        }
        if (sessionActive) {
            AnvtLog.d(TAG, "Nielsen stopping! channelInfo:" + metadata.channelInfo + " channelMetadata:" + metadata.channelMetadata);
            appSdk.stop(); //only issue a stop if we're actually playing
        }
        sessionActive = false;
    }

    /**
     * Holds the two JSON strings that startNielsen parses: channelInfo for play and
     * channelMetadata for loadMetadata. Both start empty.
     */
    private class NielsenMetadata {
        private String channelInfo = "";
        private String channelMetadata = "";
        //This function builds the channel info object
        private void buildChannelInfo(String assetId) {
            // Built by concatenation, so the asset id abc gives an object with the single field
            // channelName set to abc.
            this.channelInfo = "{ " +
                    "\"channelName\" : \"" + assetId + "\"" +
                    " }";
        }
        //This function applies the derived metadata values to the configured mapping
        private void applyDerivedMetadata(String videoData) {
            try {
                // With video data, the metadata is rebuilt only if the data has a derived_metadata
                // object and a mapping is configured; otherwise the previous channelMetadata is
                // kept.
                if (videoData != null && !videoData.isEmpty()) {
                    JSONObject mJsonObject = new JSONObject(videoData);
                    JSONObject derivedMetadata = mJsonObject.optJSONObject("derived_metadata");
                    //we have a mapping configuration and derived metadata
                    if (derivedMetadata != null && JalvilixConfig.getInstance().nielsenTVR.mMappingData != null) {
                        this.buildChannelMetadata(derivedMetadata, JalvilixConfig.getInstance().nielsenTVR.mMappingData);
                    }
                }
                else {
                    // Covers the case where videoData is null or empty
                    if (JalvilixConfig.getInstance().nielsenTVR.mMappingData != null) {
                        this.buildChannelMetadata(null, JalvilixConfig.getInstance().nielsenTVR.mMappingData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each mapping value names a derived-metadata tag. A mapping of program to show_title,
         * with derived show_title set to News, yields program set to the macro-expanded News;
         * without a derived value, the tag text itself is macro-expanded.
         */
        private void buildChannelMetadata(JSONObject derivedMetadata, JSONObject dmtJsonObject) {
            Iterator<String> dmtKeys;
            JSONObject mNewDerivedMetaData = new JSONObject();
            MacroManager sMacroMgr = MacroManager.getInstance();
            dmtKeys = dmtJsonObject.keys();

            // If the macro manager is unavailable, channelMetadata keeps its previous value.
            if (sMacroMgr == null) {
                AnvtLog.e(TAG, "MacroManager is null");
                return;
            }

            while (dmtKeys.hasNext()) {
                String nielsenKey = dmtKeys.next();
                // default tag, used to fill in static values or macro tags
                String nielsenTagStr = dmtJsonObject.optString(nielsenKey);
                // if no nielsenTagStr then it doesn't make sense to continue
                if (nielsenTagStr == null || nielsenTagStr.isEmpty())
                    continue;

                String targetTag = nielsenTagStr;
                // Check if there are any derivedMetadata values available
                if (derivedMetadata != null){
                    // targetTag is now the data in the derivedMetadata, or just macro tags if not found/applicable
                    String derivedValue = derivedMetadata.optString(nielsenTagStr);
                    if (derivedValue != null && !derivedValue.isEmpty()) {
                        targetTag = derivedValue;
                    }
                }

                try {
                    // process any macro tags and insert the values
                    mNewDerivedMetaData.put(nielsenKey, sMacroMgr.replaceMacros(targetTag));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result replaces the stored metadata as a whole; mapping keys with empty values
            // are left out of it.
            this.channelMetadata = mNewDerivedMetaData.toString();
            AnvtLog.d(TAG, "Nielsen DTVR metadataInfo is:" + channelMetadata);
        }

    }


}
