/*
 * Holds timed metadata, broadcast-ad markers and captions until playback reaches their timestamps,
 * then publishes them. onEvent wraps incoming events as TimedEvent entries in metadataQueue or
 * captionQueue. Each VIDEO_PLAYHEAD video event calls dispatchMetadata and dispatchCaptions with
 * the playhead time, and each queue is only touched while holding its own lock. 608 and TTML
 * captions exclude each other through cc608Started and the external-captions flag, and reset and
 * close empty both queues.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.util.ArrayList;

public class TimedMetadataHandler extends PlayerLifecycle implements SdkInfo.EventListener, JalvilixGlobals.JalvilixVideoEventListener {

    private final static String TAG = TimedMetadataHandler.class.getSimpleName();

    /**
     * Both queues are kept in ascending time order; the adders clear a queue rather than insert an
     * earlier entry.
     */
    final private ArrayList<TimedEvent> metadataQueue;
    final private ArrayList<TimedEvent> captionQueue;
    /**
     * Set by the first 608 caption and cleared by reset; while set, TTML captions are ignored
     * unless external captions are active.
     */
    private boolean cc608Started = false;
    /**
     * Last TTML text published, used to avoid republishing the same text on every playhead tick.
     */
    private String lastCaption = null;

    protected TimedMetadataHandler() {
        this.metadataQueue = new ArrayList<>();
        this.captionQueue = new ArrayList<>();
    }


    /**
     * Pops entries from the head while their time is at or before ts and publishes each outside
     * the lock; with times 1000, 2000 and 5000 queued, ts 2500 publishes the first two and leaves
     * 5000.
     */
    private void dispatchMetadata(long ts) {

        int index = 0;

        while (true) {

            TimedEvent e;

            synchronized (metadataQueue) {
                e = metadataQueue.size() <= index ? null : metadataQueue.get(index);
                if (e == null || ts < e.getTime()) {
                    break;
                }

                e = metadataQueue.remove(index);
            }

            if(e.getType() == TimedEvent.MetadataType.EVENT_METADATA){
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_METADATA,
                        e.getBundle());
            }else if(e.getType() == TimedEvent.MetadataType.EVENT_AD){
                Bundle podEventData = new Bundle();
                // Broadcast ads are published as a one-ad pod whose duration is the event's "podDur"
                // value.
                podEventData.putInt("podDur",e.getInteger("podDur"));
                podEventData.putInt("numAds",1);
                podEventData.putBoolean("isInStream",true);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, podEventData);

                Bundle adEventData = new Bundle();
                adEventData.putInt("seq",1);
                // The single ad lasts the whole pod, so duration and podDur carry the same value.
                adEventData.putDouble("duration",e.getInteger("podDur"));
                adEventData.putInt("podDur",e.getInteger("podDur"));
                adEventData.putInt("numAds",1);
                adEventData.putBoolean("isInStream",true);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, adEventData);


            }else if(e.getType() == TimedEvent.MetadataType.EVENT_AD_FINISHED){
                // A "ret" marker ends the broadcast break by announcing content.
                Bundle contentEventData = new Bundle();
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, contentEventData);
            }

        }
    }


    private void addCC608Data(TimedEvent e) {

        // 608 data is discarded while external captions are active.
        if (JalvilixConfig.getInstance().ui.isExternalCCActive) {
            return;
        }

        // The first 608 caption clears the queue, dropping any TTML collected before it; from then
        // on addTtmlData rejects TTML.
        if (!cc608Started) {
            synchronized (captionQueue) {
                clearCaptions();
            }
        }

        cc608Started = true;

        synchronized (captionQueue) {
            try {
                // An entry earlier than the head means playback jumped back, so old captions are
                // cleared instead of left ahead of the new one.
                if (captionQueue.size() > 0 && captionQueue.get(0).getTime() > e.getTime()) {
                    clearCaptions();
                }
            } catch (NullPointerException npe) {
                AnvtLog.d(TAG, "addCC608Data: buffer" + captionQueue.get(0) + " timedEvent" + e);
            }
            captionQueue.add(e);
        }

    }

    private void addTtmlData(TimedEvent e) {

        // TTML is kept when external captions are active or no 608 caption has arrived; unlike the
        // other adders it appends without an order check.
        if (!(JalvilixConfig.getInstance().ui.isExternalCCActive) && cc608Started) {
            return;
        }

        synchronized (captionQueue) {
            captionQueue.add(e);
        }
    }

    private void dispatchCaptions(long ts, boolean isVod, boolean isAd) {

        String caption = "";
        int index = 0;
        long offsetMs = 0L;

        while (true) {

            final TimedEvent e;
            synchronized (captionQueue) {

                e = captionQueue.size() <= index ? null : captionQueue.get(index);

                if (JalvilixConfig.getInstance().ui.isExternalCCActive) {
                    // The offset is configured in seconds: 1.5 becomes 1500 ms, so captions appear
                    // 1.5 s before their time.
                    offsetMs = (long) (JalvilixConfig.getInstance().ui.externalCCDisplayOffset * 1000);
                }

                if (e == null || ts + offsetMs < e.getTime()) {
                    break;
                }
            }

            if (e.getType() == TimedEvent.MetadataType.EVENT_608) {

                Bundle captionData = new Bundle();
                captionData.putByteArray("caption", e.getBundle().getByteArray("metadata"));
                captionData.putLong("time", e.getTime());
                captionData.putBoolean("is608", true);
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX, captionData);

                synchronized (captionQueue) {
                    // The queue may have been cleared while the lock was released, so the removal
                    // checks the size first.
                    if (captionQueue.size() > index) {
                        captionQueue.remove(index);
                    }
                }

            } else if (e.getType() == TimedEvent.MetadataType.EVENT_TTML) {

                if(isVod && !isAd) {

                    long endTime = e.getBundle().getLong("endTime");
                    if (endTime > ts + offsetMs) {
                        String s = e.getBundle().getString("text");
                        caption = caption + s + '\n';
                    }

                    // TTML entries are not removed, so the index moves past them instead.
                    index++;

                }else{
                    break;
                }

            }

        }

        if (caption.length() > 0) {
            Bundle textData = new Bundle();
            // Drops the newline added after the last line.
            String trimmedCaption = caption.substring(0, caption.length() - 1);
            // Text identical to the last one, ignoring case, is not published again.
            if (lastCaption != null && lastCaption.equalsIgnoreCase(trimmedCaption)) {
                return;
            }
            lastCaption = trimmedCaption;
            textData.putString("caption", trimmedCaption);
            textData.putBoolean("is608", false);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX, textData);
        }

    }

    private void addMetadata(TimedEvent t) {
        synchronized (metadataQueue) {
            // A timestamp earlier than the head means playback restarted or jumped back, so the
            // stale queue is emptied before appending.
            if (metadataQueue.size() > 0 && metadataQueue.get(0).getTime() > t.getTime()) {
                clearMetadataQueue();
            }
            metadataQueue.add(t);
        }

    }

    private void clearMetadataQueue() {
        synchronized (metadataQueue) {
            metadataQueue.clear();
        }
    }

    private void clearCaptions() {
        synchronized (captionQueue) {
            captionQueue.clear();
        }

        // The clear request is published even when the queue was already empty.
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    @Override
    protected synchronized void close() {
        // reset runs first because it does nothing once isClosed reports true.
        reset();
        super.close();
    }

    @Override
    protected void reset() {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        // Clearing the flag lets TTML captions be accepted again.
        this.cc608Started = false;
        clearMetadataQueue();
        clearCaptions();
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        // Video end clears only metadata; captions are cleared only when the playlist completes.
        if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            clearMetadataQueue();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED) {
            clearCaptions();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            boolean isVod = extra.getBoolean("curIsVod");
            boolean isAd = extra.getBoolean("curIsAd");
            // VOD playback uses "ots" when present and "ts" otherwise; both dispatchers get the
            // same time.
            if(isVod && extra.containsKey("ots")) {
                dispatchMetadata(extra.getLong("ots"));
                dispatchCaptions(extra.getLong("ots"), isVod, isAd);
            }else{
                dispatchMetadata(extra.getLong("ts"));
                dispatchCaptions(extra.getLong("ts"), isVod, isAd);
            }
        }
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent event, Bundle extra) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }
        if (event == SdkInfo.PlayerEvent.EVENT_NEW_TIMED_METADATA) {
            TimedEvent t = new TimedEvent(extra.getLong("timestamp"), TimedEvent.MetadataType.EVENT_METADATA, extra);
            addMetadata(t);
        } else if (event == SdkInfo.PlayerEvent.EVENT_NEW_METADATA_608) {
            TimedEvent t = new TimedEvent(extra.getLong("timestamp"), TimedEvent.MetadataType.EVENT_608, extra);
            addCC608Data(t);
        } else if (event == SdkInfo.PlayerEvent.EVENT_NEW_BROADCAST_AD) {
            // Broadcast ads use "ts" as their time key; "nad" and "lad" start an ad, "ret" ends
            // it, and other types are ignored.
            if (extra.getString("type").equalsIgnoreCase("nad") ||
                    extra.getString("type").equalsIgnoreCase("lad")) {
                TimedEvent t = new TimedEvent(extra.getLong("ts"), TimedEvent.MetadataType.EVENT_AD, extra);
                addMetadata(t);
            }else if(extra.getString("type").equalsIgnoreCase("ret")){
                TimedEvent d = new TimedEvent(extra.getLong("ts"), TimedEvent.MetadataType.EVENT_AD_FINISHED, extra);
                addMetadata(d);
            }
        } else if (event == SdkInfo.PlayerEvent.EVENT_NEW_METADATA_TTML) {
            // TTML entries are timed by their begin time; dispatchCaptions reads endTime from the
            // same bundle.
            TimedEvent t = new TimedEvent(extra.getLong("beginTime"), TimedEvent.MetadataType.EVENT_TTML, extra);
            addTtmlData(t);
        }
        return false;
    }

}
