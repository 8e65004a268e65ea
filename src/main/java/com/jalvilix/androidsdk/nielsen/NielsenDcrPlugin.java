/*
 * Drives a Nielsen DCR AppSdk measurement session from player callbacks. The constructor creates
 * the AppSdk from four DCR config parameters. Data events set the live flag and rebuild the
 * JSON-string metadata in MetadataHolder. Video events start and stop the session, feed playhead
 * seconds, and switch between content and ad metadata as stream-info events mark ad breaks.
 * dcrRunning, inAdBreak and the playhead fields are shared across callbacks. startDcr and stopDcr
 * guard on dcrRunning so that repeated events neither restart nor double-stop the session, and
 * playheads are reported only while it runs.
 */
package com.jalvilix.androidsdk.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.AnalyticsPluginCommand;
import com.jalvilix.androidsdk.analytics.JalvilixEventListener;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NielsenDcrPlugin extends JalvilixEventListener implements IAppNotifier {

    private final static String TAG = NielsenDcrPlugin.class.getSimpleName();

    /**
     * The context is held weakly. If it is already gone when the constructor runs, appSdk stays
     * null, and the guarded paths below do nothing.
     */
    private final WeakReference<Context> contextRef;

    private AppSdk appSdk;
    private MetadataHolder metadataHolder = new MetadataHolder();
    /**
     * True only between appSdk.play in startDcr and appSdk.stop in stopDcr.
     */
    private boolean dcrRunning = false;
    private boolean isLive = false;
    private boolean inAdBreak = false;
    /**
     * Last content playhead in whole seconds, used to skip reports while the second has not
     * changed.
     */
    private long lastPlayheadPosition = 0;
    /**
     * Both values are in seconds on the original timeline. An adPlayheadOffset of 0 means no ad
     * playhead has been reported yet in the current break.
     */
    private long adBreakStartTime = 0;
    private long adPlayheadOffset = 0;
    private final MacroManager macroManager;

    public NielsenDcrPlugin(Context context) {
        contextRef = new WeakReference<>(context);
        macroManager = MacroManager.getInstance();
        // initAppSdk runs only here, so a failed creation is not retried later.
        initAppSdk();
    }

    private void initAppSdk() {
        if (contextRef == null || contextRef.get() == null) {
            AnvtLog.e(TAG, "Invalid context has been passed!");
            return;
        }
        final Context context = contextRef.get();
        // The app config is a JSON object string built from the appname, appversion, sfcode and
        // appid values in the DCR config.
        String appConfig = "{\"appname\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_name.toString())
                + "\",\"appversion\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_version.toString())
                + "\",\"sfcode\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.sf_code.toString())
                + "\",\"appid\":\"" + JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.app_id.toString())
                + "\"}";

        AnvtLog.d(TAG, "Nielsen DCR Config: " + appConfig);

        // Create the AppSdk object
        appSdk = new AppSdk(context, appConfig, this);

        // Instantiation successful?

        if (!appSdk.isValid()) {
            // An invalid appSdk is only logged. It is still kept and used by later calls.
            AnvtLog.e(TAG, "Failed in creating the App SDK framework");
        }
    }

    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {

    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String message, Bundle bundle) {
        if (dataEvent == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            if (bundle.getString("videoJson") == null) {
                AnvtLog.e(TAG, "No video JSON found. Aborting");
                return false;
            }
            //Set live
            try {
                JSONObject config = new JSONObject(bundle.getString("videoJson"));
                // Any video_type other than "2" counts as live, including a missing one, because
                // optString then returns "".
                isLive = !config.optString("video_type").equalsIgnoreCase("2");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            //Set channel
            metadataHolder.setChannelName(JalvilixConfig.getInstance().nielsenDCR.getParam(JalvilixConfig.NielsenDCRParam.channel.toString()));
            // The channel name is set only on video load, so a program-metadata restart reuses it.
            metadataHolder.buildContentMetadata();
            metadataHolder.buildAdMetadata();
        } else if (dataEvent == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            // new program metadata
            //restart the dcr with the new metadata collected
            stopDcr();
            // The session is stopped before the rebuild and started again afterwards. The start
            // happens even if the session was not running before this event.
            metadataHolder.buildContentMetadata();
            metadataHolder.buildAdMetadata();
            startDcr();
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, final Bundle bundle) {
        if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // Non-live streams do not start on VIDEO_STARTED. Their session begins at a
            // VIDEO_RESUMED event or a program-metadata restart.
            if (isLive) {
                //Start the dcr right away only for live streams
                startDcr();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            startDcr();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED
                || event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED || event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stopDcr();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            if (dcrRunning && appSdk != null) {
                long playheadPosition = 0;
                long originalPlayheadPosition = 0;
                if (bundle.containsKey("ts")) {
                    // ts arrives in milliseconds and is truncated to seconds. For example, 12345
                    // becomes 12.
                    playheadPosition = bundle.getLong("ts") / 1000;
                }
                if (bundle.containsKey("ots")) {
                    originalPlayheadPosition =  bundle.getLong("ots") / 1000;
                } else {
                    // Without ots, the original position equals ts.
                    originalPlayheadPosition =  bundle.getLong("ts") / 1000;
                }

                // Content playheads are reported only outside ad breaks and only when the
                // whole-second ts has changed.
                if (!inAdBreak && playheadPosition != lastPlayheadPosition) {
                    //normal video player behaviors
                    if (isLive) {
                        //report the stream position in seconds
                        long playhead = bundle.getLong("ts") / 1000;
                        appSdk.setPlayheadPosition(playhead);
                    } else {
                        //report the current wall-clock time in seconds
                        long millisCurrentTime = Calendar.getInstance().getTimeInMillis();
                        // Non-live streams report wall-clock epoch seconds instead of the stream
                        // position, but are still gated by changes in ts.
                        appSdk.setPlayheadPosition(millisCurrentTime / 1000);
                    }
                    lastPlayheadPosition = playheadPosition;
                } else if (inAdBreak) {
                    //ad pod player behavior
                    if (adPlayheadOffset == 0) {
                        adBreakStartTime = originalPlayheadPosition;
                        appSdk.setPlayheadPosition(0);
                    }
                    long prevPlayheadOffset = adPlayheadOffset;
                    // Example: with a start of 100 and ots at 103 seconds, the offset becomes 4. A
                    // later tick in the same second gives the same offset and is not re-sent.
                    adPlayheadOffset = originalPlayheadPosition - adBreakStartTime + 1; // ads play from 1 sec and not 0
                    if (adPlayheadOffset != prevPlayheadOffset) {
                        appSdk.setPlayheadPosition(adPlayheadOffset);
                    }
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            if (inAdBreak) {
                // Content metadata is reloaded only when an ad break is ending. Content starts
                // outside a break change nothing.
                inAdBreak = false; // Ads is over
                if (dcrRunning && appSdk != null) {
                    appSdk.loadMetadata(metadataHolder.contentMetadata);
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            //new ad metadata
            metadataHolder.buildAdMetadata();
            // The flag is set even when no session is running, so a later startDcr loads the ad
            // metadata instead of the content metadata.
            inAdBreak = true; // Playhead is within Ads

            if (dcrRunning && appSdk != null) {
                AnvtLog.d(TAG, "adMetadata: " + metadataHolder.adMetadata);
                appSdk.loadMetadata(metadataHolder.adMetadata);
            }

            // ots is the original timestamp of the main content at which the ad break is inserted.
            // Remember it at the start of the ad break so that the ad playhead starts at 0.
            if (bundle.containsKey("ots")) {
                // This records the break start, and the offset reset below makes the next playhead
                // tick re-anchor the start and report 0.
                adBreakStartTime =  bundle.getLong("ots") / 1000;
            } else {
                adBreakStartTime = bundle.getLong("ts") / 1000;
            }
            adPlayheadOffset = 0; // ad just started
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_SLATE_STARTED) {
            // A slate during an ad break marks the end of the ads and the return to content.
            if (inAdBreak) {
                inAdBreak = false; // Ads is over

                if (dcrRunning && appSdk != null) {
                    appSdk.loadMetadata(metadataHolder.contentMetadata);
                }
            }
        }
        return false;
    }

    @Override
    public JSONObject handleCommand(AnalyticsPluginCommand.Command command, JSONObject params) {
        if (command == AnalyticsPluginCommand.Command.NIELSEN_GET_OPT_OUT_URL) {
            // Returns a response only when the SDK supplies a URL. Otherwise control falls through
            // to return null.
            String optOutUrl = this.appSdk.userOptOutURLString();
            if (optOutUrl != null) {
                JSONObject responseObject = new JSONObject();
                try {
                    responseObject.put("optOutUrl", optOutUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return responseObject;
            }
        } else if(command == AnalyticsPluginCommand.Command.NIELSEN_SET_OPT_OUT_URL) {
            if (params.has("optOutUrl")) {
                try {
                    String optOutUrl = params.getString("optOutUrl");
                    this.appSdk.userOptOut(optOutUrl);
                    // Content metadata is reloaded only when the opt-out string equals this exact
                    // value.
                    if (optOutUrl.equals("nielsenappsdk://0")) {
                        AnvtLog.d(TAG, "channelMetadata: " + metadataHolder.contentMetadata);
                        this.appSdk.loadMetadata(metadataHolder.contentMetadata);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Every command except a successful opt-out URL request returns null.
        return null;
    }

    private void startDcr() {
        if (!dcrRunning && appSdk != null) {
            AnvtLog.d(TAG, "Nielsen DCR starting!" +
                    " channelInfo:" + metadataHolder.channelInfo +
                    " channelMetadata:" + metadataHolder.contentMetadata);

            // Channel info goes to play first, and then the metadata matching the current ad-break
            // state is loaded.
            appSdk.play(metadataHolder.channelInfo);
            if (!inAdBreak) {
                appSdk.loadMetadata(metadataHolder.contentMetadata);
            } else {
                appSdk.loadMetadata(metadataHolder.adMetadata);
            }
            dcrRunning = true;
        }
    }

    private void stopDcr() {
        if (appSdk == null)
            return;

        if (dcrRunning) {
            AnvtLog.d(TAG, "Nielsen DCR stopping!" +
                    " channelInfo:" + metadataHolder.channelInfo +
                    " channelMetadata:" + metadataHolder.contentMetadata);

            appSdk.stop();
        }
        // Cleared even when no session was running, so the state always ends stopped.
        dcrRunning = false;
    }

    /**
     * Holds the three metadata payloads as JSON strings, empty until built. Builders leave a
     * string unchanged when its config is null.
     */
    private class MetadataHolder {
        private String channelInfo = "";
        private String contentMetadata = "";
        private String adMetadata = "";

        // Create the channel information JSON
        private void setChannelName (String channelName) {
            // For example, "News" becomes { "channelName" : "News" }. The name is inserted as it
            // is.
            this.channelInfo = "{ \"channelName\" : \"" + channelName + "\" }";
        }

        private void buildContentMetadata() {
            //Get metadata info keys from configs
            if (JalvilixConfig.getInstance().nielsenDCR.mContentContextData != null) {
                // The config map is macro-replaced through the macroManager captured at
                // construction and then serialized into a JSON object string.
                HashMap<String, String> contentData = macroManager.resolveMacros(JalvilixConfig.getInstance().nielsenDCR.mContentContextData);
                this.contentMetadata = (new JSONObject(contentData)).toString();
            }
        }

        private void buildAdMetadata() {
            if (JalvilixConfig.getInstance().nielsenDCR.mAdContextData != null) {
                HashMap<String, String> adData = macroManager.resolveMacros(JalvilixConfig.getInstance().nielsenDCR.mAdContextData);
                this.adMetadata = (new JSONObject(adData)).toString();
            }
        }
    }
}
