/*
 * Turns timed metadata byte arrays delivered with EVENT_NEW_METADATA into internal SDK events.
 * onEvent validates the bundle, stores its timestamp in lastTimestamp, and hands the bytes to
 * parseMetadata. parseMetadata reads them as ampersand-separated key=value pairs and dispatches on
 * "type": captions become EVENT_INCOMING_CC_TEXT, cue tags become ad-break events or id changes,
 * and beacons carry JSON that becomes EVENT_STREAM_BEACON and EVENT_STREAM_TIME. publishIdChange
 * keeps currentUpid, currentEventId and changeState across calls to decide when EVENT_NEW_EVENT
 * goes out. Once closed, onEvent, parseMetadata and reset only log.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;
import com.jalvilix.androidsdk.util.UriParser;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MetadataManager extends PlayerLifecycle implements SdkInfo.EventListener
{
    // Class members
    private static String logTag = "MetadataManager";

    /**
     * Records which of the two id sources has changed while the other has not yet followed: a cue
     * cid id (is_mcpid false) or a beacon event_id (is_mcpid true).
     */
    private enum ChangeState
    {
        WAITING_BEACON_CHANGE,
        WAITING_UPID_CHANGE,
        NO_CHANGE
    };

    // Object members
    private String currentUpid;
    /**
     * Last id taken from a cue cid tag (its upid or dtmf value); compared by publishIdChange when
     * is_mcpid is false.
     */
    private String currentEventId;
    private long lastTimestamp;
    /**
     * Wall-clock milliseconds of the last change to currentUpid; with upidPeriod it delays
     * publishing a beacon id until the id has held steady.
     */
    private long lastUpidChangeTime = 0;
    private ChangeState changeState = ChangeState.NO_CHANGE;

    // Constructor
    public MetadataManager()
    {
        currentUpid = "0";
        currentEventId = "0";
        // When reset runs fully it replaces both "0" values with empty strings, which the beacon
        // branch treats as no event seen yet.
        this.reset();
    }

    /**
     * Every path returns false, whether the metadata was handled or rejected.
     */
    @Override
    public boolean onEvent(SdkInfo.PlayerEvent eventId, Bundle bundle)
    {
        if (isClosed())
        {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return false;
        }

        if( eventId == SdkInfo.PlayerEvent.EVENT_NEW_METADATA)
        {
            byte[] metadata = bundle.getByteArray("metadata");

            if( metadata == null )
            {
                AnvtLog.e(logTag, "Null received in metadata");
                return false;
            }

            // Checked explicitly because Bundle.getLong returns 0 for a missing key, which would
            // look like a real timestamp.
            if (!bundle.containsKey("timestamp")) {
                AnvtLog.e(logTag, "No timestamp in the metadata." );
                return false;
            }
            this.lastTimestamp = bundle.getLong("timestamp");

            // Passes the same value in two ways: as the time argument, and in lastTimestamp, which
            // the caption branch reads.
            parseMetadata(metadata, this.lastTimestamp);
        }

        return false;
    }

    private void parseMetadata(byte[] metadata, long time)
    {
        if (isClosed())
        {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return;
        }

        // Decodes with the platform default charset; only the values, not the keys, are
        // URL-decoded afterwards.
        String str = new String(metadata);


        try {
            Map<String, String> metadataMap = new HashMap<String, String>();
            // The array is empty only when the string is nothing but '&' characters; for example
            // "" yields one empty element and falls through with no type.
            String[] metadataArray = str.split("&");
            if (metadataArray.length == 0) {
                AnvtLog.e(logTag, "Unable to parse metadata " + str);
                return;
            }
            for (String data: metadataArray) {
                // Pairs must split into exactly two parts, so "a=" and "a=b=c" are dropped; a
                // repeated key keeps its last value. For example "type=caption&payload=text%3Dhi"
                // gives type "caption" and payload "text=hi".
                String[] keyValue = data.split("=");
                if (keyValue.length == 2) {
                    metadataMap.put(keyValue[0], URLDecoder.decode(keyValue[1],"UTF-8"));
                }
            }
            String type = metadataMap.get("type");
            String payload = metadataMap.get("payload");
            String instream = metadataMap.get("instream");
            String tsAbs = metadataMap.get("ts_abs");

            if (type != null && payload != null && type.equalsIgnoreCase("caption")) {
                Map<String, String> captionMap = UriParser.parsingUrl2Map(payload);
                String caption = captionMap.get("text");

                // Uses lastTimestamp rather than the time argument; from onEvent the two are
                // equal.
                TimedEvent cc = new TimedEvent(lastTimestamp, TimedEvent.MetadataType.EVENT_CC);
                cc.addString("caption", caption);
                Bundle b = new Bundle();
                b.putLong("ts", cc.getTime());
                b.putBundle("bundle", cc.getBundle());
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_CC_TEXT, b );
            }
            else if ((type != null && payload != null && type.equalsIgnoreCase("cue"))) {
                Map<String, String> cueMap = UriParser.parsingUrl2Map(payload);
                // A cue payload without its own "type" key is logged and dropped without any
                // event.
                if (cueMap.get("type") == null) {
                    AnvtLog.e(logTag, "Metadata type is not set??? " + payload + " ts:" + time);
                    return;
                }
                if (cueMap.get("type").equalsIgnoreCase("cid")) {
                    String upid = "";
                    AnvtLog.d(logTag, "CID tag: " + cueMap.toString());
                    boolean valid = false;

                    // An upid key takes precedence over dtmf; with neither, no id change is
                    // published.
                    if (cueMap.containsKey("upid")) {
                        upid = cueMap.get("upid");
                        valid = true;
                    } else if (cueMap.containsKey("dtmf")) {
                        upid = cueMap.get("dtmf");
                        valid = true;
                    } else {
                        AnvtLog.e(logTag, "Unknown CID tag: " + cueMap.toString());
                    }
                    if (valid) {
                        publishIdChange(upid, false);
                    }
                } else if (!(instream != null) || !instream.equalsIgnoreCase("1")) {
                    if ("ret".equals(cueMap.get("type"))) {
                        Bundle b = new Bundle();
                        b.putString("type", "ret");
                        b.putLong("ts", time);
                        // Create and publish the new ad break event
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_BROADCAST_AD, b);

                    }
                    else if ("lad".equals(cueMap.get("type"))) {
                        // A missing or non-numeric dur throws here; the outer catch logs it and no
                        // ad event is published.
                        int adDur = Integer.parseInt(cueMap.get("dur"));

                        // Create and publish the new ad break event
                        Bundle b = new Bundle();
                        b.putString("type", "lad");
                        b.putInt("seq", 1);
                        b.putDouble("duration", adDur);
                        b.putInt("podDur", adDur);
                        b.putInt("numAds", 1);
                        b.putLong("ts", time);
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_BROADCAST_AD, b);

                    } else if ("nad".equals(cueMap.get("type"))) {
                        // Builds the same single-ad bundle as "lad", where the ad duration equals
                        // the pod duration, and differs only in type.
                        int adDur = Integer.parseInt(cueMap.get("dur"));

                        // Create and publish the new ad break event
                        Bundle b = new Bundle();
                        b.putString("type", "nad");
                        b.putInt("seq", 1);
                        b.putDouble("duration", adDur);
                        b.putInt("podDur", adDur);
                        b.putInt("numAds", 1);
                        b.putLong("ts", time);
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_BROADCAST_AD, b);

                    }

                }
            } else if (type != null && payload != null && type.equalsIgnoreCase("scte")) {
                // Ignored
            } else if ((type != null && type.equalsIgnoreCase("cue_end"))) {
                // Ignored
            } else if ((type != null && type.equalsIgnoreCase("beacon"))) {
                AnvtLog.d(logTag, "Beacon payload: " + payload);
                // Built outside the inner try, so malformed beacon JSON is handled by the outer
                // catch.
                JSONObject pl = new JSONObject(payload);

                try {
                    Bundle b = new Bundle();
                    b.putString("json", payload);
                    // Grab the stream id from the beacon
                    if (pl.has("event_id")) {
                        String tmpUpid = pl.getString("event_id");
                        // Compared before publishIdChange, which overwrites currentUpid. A changed
                        // id sets newEvent to true unless currentUpid is empty (first beacon after
                        // reset, key left unset); an unchanged id sets it to false.
                        if (!tmpUpid.equals(currentUpid)) {
                            if (!currentUpid.equals("")) {
                                b.putBoolean("newEvent", true);
                                AnvtLog.d(logTag, "EVENT HAS CHANGED!!!");
                            }
                        } else {
                            b.putBoolean("newEvent", false);
                        }

                        publishIdChange(tmpUpid, true);

                        b.putString("event_id", tmpUpid);
                    } else {
                        // An empty event_id is sent when the beacon carries none, so receivers
                        // always find the key.
                        b.putString("event_id", "");
                    }
                    if (pl.has("external_id")) {
                        String external_id = pl.getString("external_id");
                        b.putString("external_id", external_id);
                    }
                    if (pl.has("title")) {
                        String title = pl.getString("title");
                        b.putString("title", title);
                    }
                    // Duration is ts_end minus ts_start in the beacon's own units; for example
                    // 1000 and 4600 give 3600.0. A parse failure skips only the duration.
                    if (pl.has("ts_start") && pl.has("ts_end")) {
                        try {
                            long start = pl.getLong("ts_start");
                            long end = pl.getLong("ts_end");
                            double diff = ((double) end) - start;
                            b.putDouble("duration", diff);
                        } catch (Exception e) {
                            AnvtLog.e(logTag, "Exception while calculating duration");
                        }
                    }
                    // Send the current event beacon
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_STREAM_BEACON, b);

                    // ts_abs comes from the outer key=value pairs, not from the beacon JSON.
                    if (tsAbs != null) {
                        // Send the time beacon
                        Bundle b2 = new Bundle();
                        b2.putString("timestamp", tsAbs);
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_STREAM_TIME, b2);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AnvtLog.e(logTag, "Exception while parsing metadata");
                }
            } else if ((type != null && type.equalsIgnoreCase("black_input"))) {
                // Ignored
            } else {
                // unhandled metadata event.
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnvtLog.e("Exception", "Metadataexception: " + e.getMessage());
        }

    }

    // Tracks MCPID and UPID changes and publishes them to the client
    private synchronized void publishIdChange(String newUpid, boolean is_mcpid) {

        // Set in only two cases: a changed cue id, or a beacon id that has stayed the same for
        // longer than upid_period while waiting.
        boolean publish_changes = false;
        // upidPeriod is scaled to milliseconds to match currentTimeMillis; for example 2.5 becomes
        // 2500.
        double upid_period = JalvilixConfig.getInstance().video.upidPeriod * 1000.0;
        long current_time = System.currentTimeMillis();

        if (is_mcpid == false) {
            // Any change in the cue id is published at once as "upid". If the beacon id had
            // already changed first, the state returns to NO_CHANGE; otherwise it waits for the
            // beacon to follow.
            if (!newUpid.equals(currentEventId)) {
                publish_changes = true;
                //Either no change has been seen or beacon is waiting
                if (changeState == ChangeState.NO_CHANGE) {
                    changeState = ChangeState.WAITING_BEACON_CHANGE;
                } else if (changeState == ChangeState.WAITING_UPID_CHANGE) {
                    changeState = ChangeState.NO_CHANGE;
                } else {
                    //Stays in waiting for beacon change
                    changeState = ChangeState.WAITING_BEACON_CHANGE;
                }
            }

            currentEventId = newUpid;
        } else {

            // A changed beacon id never publishes by itself. It stamps the change time and either
            // waits, or, if a cue change was already pending, settles to NO_CHANGE, so that id is
            // never published as "mcpid".
            if (!newUpid.equals(currentUpid)) {
                lastUpidChangeTime = current_time;
                //Either no change has been seen or upid is waiting
                if (changeState == ChangeState.NO_CHANGE) {
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                } else if (changeState == ChangeState.WAITING_BEACON_CHANGE) {
                    changeState = ChangeState.NO_CHANGE;
                    //Already waiting for beacon change
                } else {
                    //Stays in waiting for upid change.
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                }
            } else if (current_time - lastUpidChangeTime > upid_period) {
                if (changeState == ChangeState.WAITING_UPID_CHANGE) {
                    publish_changes = true;
                    changeState = ChangeState.NO_CHANGE;
                }
            }

            currentUpid = newUpid;
        }

        if (publish_changes) {

            Bundle b = new Bundle();
            b.putString("id", newUpid);
            if (is_mcpid) {
                b.putString("type", "mcpid");
            } else {
                b.putString("type", "upid");
            }
            AnvtLog.e(logTag, " <<<  <<< <<< NEW EVENT >>> >>> >>>  " + b.getString("type") + " " + newUpid);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_EVENT, b);
        }
    }

    @Override
    public void close()
    {
        // reset must run before super.close, because reset returns early once the object reports
        // closed.
        this.reset();
        super.close();
    }

    @Override
    public void reset()
    {
        if (isClosed())
        {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return;
        }

        // Empty strings mark no event seen; the beacon branch relies on this to leave newEvent
        // unset for the first id.
        this.currentUpid = "";
        this.currentEventId = "";
        this.lastTimestamp = 0;
    }
}
