/*
 * Reports video playback to Google Analytics as event hits, driven by the player's data, user and
 * video callbacks. A successful video load resets per-video state, reads the title and type, and
 * decides whether hits go out at once. VOD hits go out at once; other types wait until program
 * metadata arrives or the metadata lookup timeout passes on a playhead tick. Until then sendEvent
 * queues each hit, and flushPendingEvents later sends them with the latest title. Custom
 * dimensions come from config macros merged with user data and are set on the shared tracker
 * before queued hits are flushed. Playhead ticks count whole seconds of content viewed and, for
 * VOD, fire the 10-second and quarter checkpoints.
 */
package com.jalvilix.androidsdk.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.GoogleAnalyticsCustomDimensionFields;
import com.jalvilix.androidsdk.integration.JalvilixConfig.GoogleAnalyticsCustomMetricFields;
import com.jalvilix.androidsdk.integration.JalvilixConfig.GoogleAnalyticsParam;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAnalyticsManager extends JalvilixEventListener {

	private static final String TAG = "GoogleAnalyticsManager";
	private final MacroManager dataMapper;
	private CustomDimensions dimensions = new CustomDimensions();
	/**
	 * Static, so every instance shares one tracker and each newly constructed manager replaces it
	 * with its own.
	 */
	private static Tracker tracker;
	/**
	 * Hits built while metadata was not ready; sent and cleared by flushPendingEvents.
	 */
	private List<EventBuilder> pendingEvents = new ArrayList<HitBuilders.EventBuilder>();
	/**
	 * The googleanalytics object from user data; its entries are merged into the dimensions on the
	 * next loadDimensions call.
	 */
	private JSONObject userConfig;

	private boolean tenSecondsViewed = false;
	private boolean view25Reached = false;
	private boolean view50Reached = false;
	private boolean view75Reached = false;
	private boolean isVod = false;
	/**
	 * Set by VIDEO_STARTED and VIDEO_RESUMED, cleared by pause and end; gates the start hit and ad
	 * start reporting.
	 */
	private boolean isAdPlaying = false;
	/**
	 * True from an ad start until a content start while isAdPlaying is set; pauses second counting
	 * and checkpoints.
	 */
	private boolean isAdStarted = false;
	private String videoTitle = "videoTitle";
	/**
	 * Whole-second playhead last seen; secondsViewed grows only when the playhead advances by
	 * exactly one from here.
	 */
	private long lastSecond = 0;
	private long secondsViewed = 0;
	private boolean metadataReady = false;
	/**
	 * Wall-clock time of the video load, used by the playhead handler to time out the metadata
	 * wait.
	 */
	private long startTime;

	public GoogleAnalyticsManager(Context context) {
		tracker = GoogleAnalytics.getInstance(context).newTracker(
				JalvilixConfig.getInstance().googleAnalytics.getParam(GoogleAnalyticsParam.tracker_id.toString()));
		dataMapper = MacroManager.getInstance();
	}

	/**
	 * Clears per-video flags and counters and unsets the previous video's dimensions on the
	 * tracker; the title, isVod and the pending queue are left as they are.
	 */
	private void resetState() {
		tenSecondsViewed = false;
		view25Reached = false;
		view50Reached = false;
		view75Reached = false;
		isAdPlaying = false;
		isAdStarted = false;
		secondsViewed = 0;
		lastSecond = 0;
		metadataReady = false;
		clearCustomDimensions();
	}

	private void clearCustomDimensions() {
		if (dimensions.customDimensions != null) {
			for (String key : dimensions.customDimensions.keySet()) {
				// Setting the &cd-prefixed parameter to null removes it, so it no longer rides on
				// later hits.
				tracker.set("&cd" + key, null);
			}
		}

	}
	
	/**
	 * Builds an event hit carrying the current secondsViewed as a custom dimension plus the given
	 * metric, then sends or queues it. Queued hits keep the secondsViewed taken here; only their
	 * label is replaced at flush time.
	 */
	private void sendEvent(String category, String action, String label, int metricKey, int metricValue, boolean isMetadataReady)
	{
		EventBuilder hit = new HitBuilders.EventBuilder()
		.setCategory(category)
		.setAction(action)
		.setLabel(label)
		.setCustomDimension(
				JalvilixConfig.getInstance().googleAnalytics
						.getCustomDimensionKey(GoogleAnalyticsCustomDimensionFields.videoSecondsViewed, 37),
				String.valueOf(secondsViewed)).setCustomMetric(metricKey, metricValue);
		
		if (isMetadataReady) {
			tracker.send(hit.build());
			AnvtLog.d(TAG, "GA: " + action + " is firing");
		} else {
			pendingEvents.add(hit);
			AnvtLog.d(TAG, "GA: adding " + action + " to the queue");
		}
	}
	
	private void setCustomDimensions() {		
		if (dimensions.customDimensions != null) {
			for (String key : dimensions.customDimensions.keySet()) {
				// A value set on the tracker is carried by every later hit it sends.
				tracker.set("&cd" + key, dimensions.customDimensions.get(key));
			}
		}	
	}
	
	private void flushPendingEvents() {		
		if (!pendingEvents.isEmpty()) {
			for (EventBuilder hit : pendingEvents) { // Flush all pending events
				// Relabels with the title known now, since queued hits were built before live
				// metadata supplied one.
				hit.setLabel(videoTitle);
				tracker.send(hit.build());
			}
			pendingEvents.clear();
			AnvtLog.d(TAG, "GA: release event builds");
		}
	}

	/**
	 * Takes the title from the event object's def_title, falling back to videotitle when it lacks
	 * one; with no event object, or if parsing throws, the title stays unchanged.
	 */
	private void parseTitle(String metaDataString) {
		try {
			JSONObject metaData = new JSONObject(metaDataString).optJSONObject("event");
			if (metaData != null) {
				videoTitle = metaData.optString("def_title", "videotitle");
			}
		} catch (JSONException | NullPointerException e) {
			AnvtLog.e(TAG, "Can't get metadata for Live");
			e.printStackTrace();
		}
	}

	@Override
	public boolean onDataEvent(DataEvent eventType, String urlString, Bundle data) {
		if (eventType == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
			String videoJsonString = data.getString("videoJson");
			if (videoJsonString == null) {
				return false;
			}
			// Reset before parsing so the previous video's flags and dimensions never leak into
			// this video's hits.
			resetState();
			try {
				JSONObject videoJson = new JSONObject(data.getString("videoJson"));
				String videoType = videoJson.optString("video_type");
				if (videoJson.has("def_title")) {
					videoTitle = videoJson.getString("def_title");
				}
				// Only video_type 2 counts as non-VOD; an absent type gives an empty string and so
				// VOD.
				isVod = !videoType.equalsIgnoreCase("2");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// VOD needs no program metadata, so dimensions are set and hits go out at once; other
			// types leave metadataReady false and queue their hits.
			if (isVod) {
				dimensions.loadDimensions();
				setCustomDimensions();
				AnvtLog.d(TAG, "GA: trackCustomDimension for VOD!");
				metadataReady = true;
			}
			// For non-VOD this load hit is queued and later carries the title from program
			// metadata.
			sendEvent("video", "video: player load", videoTitle, JalvilixConfig.getInstance().googleAnalytics
					.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoPlayerLoad, 30), 1, metadataReady);
			
			startTime = System.currentTimeMillis();
		} else if (eventType == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
			// Unset the previous program's dimensions first so keys missing from the new set are
			// not left on the tracker.
			if (metadataReady) {
				clearCustomDimensions();
			}
			String metaDataString = data.getString("metaDataString");
			parseTitle(metaDataString);
			metadataReady = true;
			dimensions.loadDimensions();
			setCustomDimensions();
			AnvtLog.d(TAG, "GA: trackCustomDimension for Live!");
			// Dimensions are set before flushing so the queued hits carry them.
			flushPendingEvents();
		}
		
		return false;
	}

	@Override
	public boolean onEvent(PlayerEvent type, Bundle data) {
		if (type == PlayerEvent.EVENT_USER_DATA) {
			String userJsonString = data.getString("userData");
			if (userJsonString != null) {
				try {
					// Stored only; it takes effect when loadDimensions next runs.
					userConfig = new JSONObject(userJsonString).optJSONObject("googleanalytics");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	@Override
	public boolean onVideoEvent(VideoEvent eventType, Bundle data) {
		if (eventType == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
			// Already playing, so a repeated start goes to the base class and sends no second
			// start hit; a pause or end re-arms it.
			if (isAdPlaying) {
				return super.onVideoEvent(eventType, data);
			}

			sendEvent("video", "video:start", videoTitle, JalvilixConfig.getInstance().googleAnalytics
					.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoStart, 31), 1, metadataReady);

			isAdPlaying = true;

		} else if (eventType == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
			// An ad that was running ends when content starts, so its completion is reported
			// before the content start hit.
			if (isAdStarted && isAdPlaying) {
				isAdStarted = false;

				sendEvent("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalytics
						.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoAdComplete, 41), 1, metadataReady);
			}

			sendEvent("video", "video: content start", videoTitle, JalvilixConfig.getInstance().googleAnalytics
					.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoContentPlay, 32), 1, metadataReady);

		} else if (eventType == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
			if (isAdPlaying) {
				// Back-to-back ads: a new ad start completes the previous one first.
				if (isAdStarted) {
					sendEvent("video", "video: ad complete", videoTitle, JalvilixConfig.getInstance().googleAnalytics
							.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoAdComplete, 41), 1, metadataReady);
				}
				
				sendEvent("video", "video: ad start", videoTitle, JalvilixConfig.getInstance().googleAnalytics
						.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoAdStart, 40), 1, metadataReady);
			} 
			isAdStarted = true;
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
			sendEvent("video", "video: pause", videoTitle, JalvilixConfig.getInstance().googleAnalytics
					.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoPause, 34), 1, metadataReady);
			isAdPlaying = false;
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
			isAdPlaying = true;
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
			isAdPlaying = false;
			// isStopped true means playback was stopped rather than run to the end, so no complete
			// hit is sent.
			boolean isOld = data.getBoolean("isStopped", false);
			if (!isOld) {
				sendEvent("video", "video: complete", videoTitle, JalvilixConfig.getInstance().googleAnalytics
						.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoComplete, 33), 1, metadataReady);
			}
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
			
			if (!metadataReady) {
				// After the configured timeout since startTime, stop waiting for program metadata
				// and send queued hits with whatever config and user data give.
				if (System.currentTimeMillis() - startTime > JalvilixConfig.getInstance().video.metadataLookupTimeout) {
					metadataReady = true;
					if (dimensions.customDimensions != null) { // metadata lookup timed out, rebuild dimensions from scratch
						// Emptied first so that, if the config context is absent and
						// loadDimensions does nothing, no earlier entries are reapplied.
						dimensions.customDimensions.clear();
					}
					dimensions.loadDimensions();
					setCustomDimensions();
					flushPendingEvents();
				}
			}
			long playheadInSeconds = 0;
			// A tick without ts counts as playhead 0.
			if (data.containsKey("ts")) {
				long currentPlayheadInMS = data.getLong("ts");
				playheadInSeconds = currentPlayheadInMS / 1000;
			}
			if (!isAdStarted) {
				long delta = playheadInSeconds - lastSecond;
				// Counts a second only on a one-second step: from lastSecond 5, ts 6000 adds one;
				// a jump to 30 or back to 2 just resyncs lastSecond; another 5 does nothing.
				if (delta == 1) {
					lastSecond++;
					secondsViewed++;
				} else if (delta < 0 || delta > 1) {
					lastSecond = playheadInSeconds;
				}
			}
			if (isVod && !isAdStarted) {
				long duration = data.getLong("duration");
				// duration is in milliseconds: 200000 gives 50, so the checkpoints fire at
				// playhead 50, 100 and 150 seconds.
				long quarterOfDuration = (duration / 1000) / 4;
				// Exact whole-second matches, at most one checkpoint per tick; each flag limits
				// its checkpoint to one hit per video.
				if (!tenSecondsViewed && playheadInSeconds == 10) {
					tenSecondsViewed = true;

					sendEvent("video", "video: 10sec content viewed", videoTitle, JalvilixConfig.getInstance().googleAnalytics
							.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoView10SecondsCheckPoint, 35), 1, metadataReady);
				} else if (!view25Reached && playheadInSeconds == quarterOfDuration) {
					view25Reached = true;

					sendEvent("video", "video: 25% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalytics
							.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoView25CheckPoint, 36), 1, metadataReady);
				} else if (!view50Reached && playheadInSeconds == quarterOfDuration * 2) {
					view50Reached = true;

					sendEvent("video", "video: 50% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalytics
							.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoView50CheckPoint, 37), 1, metadataReady);
				} else if (!view75Reached && playheadInSeconds == quarterOfDuration * 3) {
					view75Reached = true;

					sendEvent("video", "video: 75% viewed", videoTitle, JalvilixConfig.getInstance().googleAnalytics
							.getCustomMetricKey(GoogleAnalyticsCustomMetricFields.videoView75CheckPoint, 38), 1, metadataReady);
				}
			}
		}
		return false;
	}

	/**
	 * Holds the custom dimension map, built from config macros resolved by the MacroManager and
	 * then overlaid with user data.
	 */
	private class CustomDimensions {

		private Map<String, String> customDimensions;

		private void loadDimensions() {
			// With no config context the map keeps its current contents and user data is not
			// merged.
			if (JalvilixConfig.getInstance().googleAnalytics.mVideoCustomDimensionContext != null) {
				customDimensions = dataMapper
						.resolveMacros(JalvilixConfig.getInstance().googleAnalytics.mVideoCustomDimensionContext);
				mergeUserData();
			}
		}

		private void mergeUserData() {
			if (customDimensions == null) {
				customDimensions = new HashMap<String, String>();
			}
			if (userConfig != null) {
				Iterator<String> keys = userConfig.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					// User entries overwrite resolved entries with the same key; optString turns
					// each value into text.
					customDimensions.put(key, userConfig.optString(key));
				}
			}
		}
	}
}
