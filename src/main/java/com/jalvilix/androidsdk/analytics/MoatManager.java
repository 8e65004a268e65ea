/*
 * Reports ad playback to the Moat video tracker. Player callbacks update ad state and post
 * messages tagged with a MoatMessage ordinal to a handler on the main looper. The handler creates
 * the tracker, starts and stops ad tracking and dispatches ad events in posting order. An ad start
 * creates a fresh tracker, loads the mapping data and starts tracking against the surface view
 * from attachUi. Playhead ticks keep the position within the ad, which pause, resume, quartile,
 * end and complete messages carry. Volume changes are forwarded whether or not an ad is playing.
 */
package com.jalvilix.androidsdk.analytics;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.MoatParam;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.JalvilixSurfaceView;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.moat.analytics.mobile.nbz.MoatAdEvent;
import com.moat.analytics.mobile.nbz.MoatAdEventType;
import com.moat.analytics.mobile.nbz.MoatFactory;
import com.moat.analytics.mobile.nbz.ReactiveVideoTracker;
import com.moat.analytics.mobile.nbz.ReactiveVideoTrackerPlugin;

import java.util.HashMap;

public class MoatManager extends JalvilixEventListener {

	private static final String TAG = "MoatManager";

	private final MacroManager mapper;
	/**
	 * Created on the main thread by InitializeTracker and replaced on each ad start; null until
	 * the first one.
	 */
	private ReactiveVideoTracker videoTracker;
	private MoatMappingHolder adMapping = new MoatMappingHolder();
	private String partnerCode;
	private Handler handler;
	/**
	 * Set by attachUi and passed to trackVideoAd.
	 */
	private JalvilixSurfaceView surfaceView;

	private boolean inAd = false;
	private boolean adStartReported = false;
	/**
	 * Playhead at the first tick of the current ad; subtracted from later ticks to get
	 * adPlayheadMs.
	 */
	private long adStartPosition = 0;
	private long adPlayheadMs = 0;
	/**
	 * Ad length in ms, compared with adPlayheadMs to tell a completed ad from a stopped one; not
	 * cleared by resetAdState but rewritten on every ad start.
	 */
	private int adDurationMs = 0;

	private enum MoatMessage {
		InitializeTracker, // create the tracker;
		StartAdTracking, AdVideoFirstQuartile, // 25% reached
		AdVideoMidpoint, // 50% reached
		AdVideoThirdQuartile, // 75% reached
		AdVideoComplete, // video complete
		AdPaused, // video paused
		AdPlaying, // video resumed after previous pause
		AdVideoStart, // video started for the first time
		AdStopped, // video viewed, but not full
		StopAdTracking,
		MuteVolume, UnmuteVolume, SetVolume;

		/**
		 * Messages are tagged with ordinal() when posted and matched here, so both sides agree
		 * even if constants are reordered.
		 */
		public boolean matches(int msg) {
			return this.ordinal() == msg;
		}
	}

	private class MoatMappingHolder {
		private HashMap<String, String> mappingData;

		public void loadMapping() {
			// If config has no mapping, any earlier mapping is kept; an empty map is used only
			// when none was resolved or resolution returned null.
			if (JalvilixConfig.getInstance().moat.mMappingData != null) {
				mappingData = mapper.resolveMacros(JalvilixConfig.getInstance().moat.mMappingData);
			}
			if (mappingData == null) {
				mappingData = new HashMap<String, String>();
			}
		}
	}

	public MoatManager() {
		// Read once; every tracker created later uses this partner code.
		partnerCode = JalvilixConfig.getInstance().moat.getParam(MoatParam.partnerCode.toString());
		mapper = MacroManager.getInstance();
		initHandler();
	}

	/**
	 * Runs on each video load; adDurationMs is left alone, since the next ad start overwrites it.
	 */
	private void resetAdState() {
		inAd = false;
		adStartPosition = 0;
		adPlayheadMs = 0;
		adStartReported = false;
	}

	@Override
	public void attachUi(JalvilixPlayerUI ui) {
		surfaceView = ui.player.getSurfaceView();
	}

	private void initHandler() {
		// Bound to the main looper, so all tracker creation and calls happen on the main thread,
		// one message at a time in posting order.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				int messageType = msg.what;
				Bundle data = null;
				// Only some messages carry a Bundle; every sender of a type whose branch reads
				// data attaches one.
				if (msg.obj != null) {
					data = (Bundle) msg.obj;
				}
				if (MoatMessage.InitializeTracker.matches(messageType)) {
					final MoatFactory factory = MoatFactory.create();
					videoTracker = (ReactiveVideoTracker) factory
							.createCustomTracker(new ReactiveVideoTrackerPlugin(partnerCode));

				} else if (MoatMessage.StartAdTracking.matches(messageType)) {
					int adDuration = data.getInt("adDurationInMS");
					if (videoTracker != null) {
						// mappingData was loaded by onVideoEvent before this message was posted.
						videoTracker.trackVideoAd(adMapping.mappingData, adDuration, surfaceView);
					}
				} else if (MoatMessage.StopAdTracking.matches(messageType)) {
					if (videoTracker != null) {
						videoTracker.stopTracking();
					}
				} else if (MoatMessage.AdVideoFirstQuartile.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_FIRST_QUARTILE);
				} else if (MoatMessage.AdVideoMidpoint.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_MID_POINT);
				} else if (MoatMessage.AdVideoThirdQuartile.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_THIRD_QUARTILE);
				} else if (MoatMessage.AdVideoComplete.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_COMPLETE);
				} else if (MoatMessage.AdPaused.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_PAUSED);
				} else if (MoatMessage.AdPlaying.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_PLAYING);
				} else if (MoatMessage.AdVideoStart.matches(messageType)) {
					// Start is always reported at position 0.
					dispatchAdEvent(0, MoatAdEventType.AD_EVT_START);
				} else if (MoatMessage.AdStopped.matches(messageType)) {
					int adPosition = data.getInt("adPositionMS");
					dispatchAdEvent(adPosition, MoatAdEventType.AD_EVT_STOPPED);
				} else if (MoatMessage.MuteVolume.matches(messageType)) {
					if (videoTracker != null) {
						videoTracker.setPlayerVolume(MoatAdEvent.VOLUME_MUTED);
					}
				} else if (MoatMessage.UnmuteVolume.matches(messageType)) {
					if (videoTracker != null) {
						videoTracker.setPlayerVolume(MoatAdEvent.VOLUME_UNMUTED);
					}
				} else if (MoatMessage.SetVolume.matches(messageType)) {
					if (videoTracker != null) {
						// The Bundle holds a float; the tracker takes a double.
						videoTracker.setPlayerVolume((double) data.getFloat("volume"));
					}
				}
			}
		};
	}

	/**
	 * Wraps the event with its position, or without one when adPosition is -1, as sent for a
	 * completion far from the ad's end; nothing is dispatched without a tracker.
	 */
	private void dispatchAdEvent(int adPosition, MoatAdEventType eventType) {
		AnvtLog.d(TAG, "Tracking MoatAdEvent: " + eventType.toString() + " at " + adPosition + "ms");
		MoatAdEvent adEvent = null;
		if (adPosition == -1) {
			adEvent = new MoatAdEvent(eventType);
		} else {
			adEvent = new MoatAdEvent(eventType, adPosition);
		}
		if (videoTracker != null) {
			videoTracker.dispatchEvent(adEvent);
		}
	}

	@Override
	public boolean onVideoEvent(VideoEvent eventType, Bundle data) {
		if (eventType == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
			adPlayheadMs = 0;
			// "duration" is in seconds. For example, 15 becomes 15000 ms.
			adDurationMs = (int) (data.getDouble("duration") * 1000);
			// The base position is taken from the first playhead tick after this.
			adStartReported = false;
			// Posted before StartAdTracking and AdVideoStart so, with the handler's ordering, the
			// new tracker exists when they run.
			handler.obtainMessage(MoatMessage.InitializeTracker.ordinal()).sendToTarget();
			// Loaded on the calling thread before StartAdTracking is posted, so the handler sees
			// the new mapping.
			adMapping.loadMapping();
			Bundle adDurationData = new Bundle();
			adDurationData.putInt("adDurationInMS", adDurationMs);
			handler.obtainMessage(MoatMessage.StartAdTracking.ordinal(), adDurationData).sendToTarget();
			handler.obtainMessage(MoatMessage.AdVideoStart.ordinal()).sendToTarget();
			inAd = true;
		} else if (eventType == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
			inAd = false;
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
			long playheadTs;
			// ots, when present, is preferred over ts as the playhead in ms.
			if (data.containsKey("ots")) {
				playheadTs = data.getLong("ots");
			} else {
				playheadTs = data.getLong("ts");
			}
			// The first tick of the ad fixes the base: an ad starting at ts 120000 and a later
			// tick at 125000 give adPlayheadMs 5000.
			if (inAd && !adStartReported) {
				adStartPosition = playheadTs;
				adStartReported = true;
			}
			// Updated on every tick, content included; only ad messages read it.
			adPlayheadMs = playheadTs - adStartPosition;
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
			if (inAd) {
				Bundle adPlaybackTimeBundle = new Bundle();
				adPlaybackTimeBundle.putInt("adPositionMS", (int) adPlayheadMs);
				handler.obtainMessage(MoatMessage.AdPaused.ordinal(), adPlaybackTimeBundle).sendToTarget();
			}
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
			if (inAd) {
				Bundle adPlaybackTimeBundle = new Bundle();
				adPlaybackTimeBundle.putInt("adPositionMS", (int) adPlayheadMs);
				handler.obtainMessage(MoatMessage.AdPlaying.ordinal(), adPlaybackTimeBundle).sendToTarget();
			}
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
			// if inAd, report the ad as complete or stopped depending on its position
			if (inAd) {
				Bundle adPlaybackTimeBundle = new Bundle();
				adPlaybackTimeBundle.putInt("adPositionMS", (int) adPlayheadMs);
				// Within 200 ms of the ad length counts as complete: for a 15000 ms ad, 14850 is
				// complete and 12000 is stopped.
				if (Math.abs(adPlayheadMs - adDurationMs) <= 200) {
					handler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), adPlaybackTimeBundle).sendToTarget();
				} else {
					handler.obtainMessage(MoatMessage.AdStopped.ordinal(), adPlaybackTimeBundle).sendToTarget();
				}
				// Posted after the outcome, so the handler reports complete or stopped before
				// tracking stops.
				handler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
			}
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_MUTED) {
			// Volume messages are posted whether or not an ad is playing.
			handler.obtainMessage(MoatMessage.MuteVolume.ordinal()).sendToTarget();
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_UNMUTED) {
			handler.obtainMessage(MoatMessage.UnmuteVolume.ordinal()).sendToTarget();
		} else if (eventType == JalvilixGlobals.VideoEvent.VIDEO_VOLUME_CHANGED) {
			if (data.containsKey("volume")) {
				Bundle adVolumeBundle = new Bundle();
				adVolumeBundle.putFloat("volume", data.getFloat("volume"));
				handler.obtainMessage(MoatMessage.SetVolume.ordinal(), adVolumeBundle).sendToTarget();
			}
		}
		return false;
	}

	@Override
	public boolean onDataEvent(DataEvent id, String url, Bundle data) {
		if (id == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
			// A new video clears ad state so no earlier ad's base position or flags carry over.
			resetAdState();
		}
		return false;
	}

	@Override
	public boolean onEvent(PlayerEvent type, Bundle data) {
		if (type == PlayerEvent.EVENT_AD_25_PERCENT) {
			Bundle adFirstQuartileBundle = new Bundle();
			adFirstQuartileBundle.putInt("adPositionMS", (int) adPlayheadMs);
			handler.obtainMessage(MoatMessage.AdVideoFirstQuartile.ordinal(), adFirstQuartileBundle).sendToTarget();
		} else if (type == PlayerEvent.EVENT_AD_50_PERCENT) {
			Bundle adMidpointBundle = new Bundle();
			adMidpointBundle.putInt("adPositionMS", (int) adPlayheadMs);
			handler.obtainMessage(MoatMessage.AdVideoMidpoint.ordinal(), adMidpointBundle).sendToTarget();
		} else if (type == PlayerEvent.EVENT_AD_75_PERCENT) {
			Bundle adThirdQuartileBundle = new Bundle();
			adThirdQuartileBundle.putInt("adPositionMS", (int) adPlayheadMs);
			handler.obtainMessage(MoatMessage.AdVideoThirdQuartile.ordinal(), adThirdQuartileBundle).sendToTarget();
		} else if (type == PlayerEvent.EVENT_AD_COMPLETE) {
			Bundle adCompleteBundle = new Bundle();
			if (Math.abs(adPlayheadMs - adDurationMs) <= 200) {
				adCompleteBundle.putInt("adPositionMS", (int) adPlayheadMs);
			} else {
				// -1 makes dispatchAdEvent send the completion without a position.
				adCompleteBundle.putInt("adPositionMS", -1);
			}
			AnvtLog.d(TAG, "AdVideoComplete is reached, currentAdPosition is " + adPlayheadMs);
			handler.obtainMessage(MoatMessage.AdVideoComplete.ordinal(), adCompleteBundle).sendToTarget();
			// The completion is reported before tracking stops, since the handler runs messages in
			// order.
			handler.obtainMessage(MoatMessage.StopAdTracking.ordinal()).sendToTarget();
		}
		return false;
	}
}
