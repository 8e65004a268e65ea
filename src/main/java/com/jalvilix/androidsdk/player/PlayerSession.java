/*
 * Coordinates one playback session: it builds and owns the UI, VAST, VPAID, media player, pinger
 * and metadata components, and sends every video and internal SDK event through them. Public calls
 * and incoming events share one playlist, a current index and a current Playable, and all of them
 * step through the list via playNextItemInPlaylist2 and playNextBlock2. Each event is first tagged
 * with the current playable's status, then offered to the registered listeners in order, and only
 * gets the default handling here when no listener consumes it. Chromecast connect and disconnect
 * swap the media player and replay the current item from its saved position.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.JalvilixVideoEventListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.DataEvent;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixControlBarUI.Mode;
import com.jalvilix.androidsdk.player.chromecast.ChromecastManager;
import com.jalvilix.androidsdk.player.chromecast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.ttml.TtmlMetadataParser;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilitiyChromecastFunctions;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.AdOverlayInfo;
import com.google.android.exoplayer2.ui.AdViewProvider;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a Mediator class and manages the life cycle of the components utilize in the Jalvilix SDK.
 */
public final class PlayerSession extends PlayerLifecycle implements SdkInfo.EventListener, JalvilixGlobals.JalvilixVideoEventListener {

	/**
	 * Taken from the "videoToken" key of LOAD_REQUESTED and may be null; when non-empty it picks
	 * the token-based Chromecast verification payload and becomes the cast player's payload tag.
	 */
	private String videoToken;

	private static final String TAG = PlayerSession.class.getSimpleName();
	/**
	 * Set by playPlaylist, nulled by reset, replaced with an empty list by stopVideo(true), and
	 * trimmed of leading ads on EVENT_AD_FREE_POD; playlistIndex always refers to a position in
	 * it.
	 */
	private ArrayList<Playable> playlist;
	/**
	 * currentPlayable is the item being played and gets cleared by reset; lastPlayable is the
	 * navigation item handed to playPlaylist and survives reset, so restarts and retries pass it
	 * on again.
	 */
	private Playable currentPlayable, lastPlayable;

	/**
	 * Set to -1 by reset so the first increment in playNextItemInPlaylist2 selects index 0;
	 * swapPlayerManager steps it back by one so the same item replays.
	 */
	private int playlistIndex;
	/**
	 * Stamped just before load in playNextBlock2; VIDEO_PREPARED subtracts it from the current
	 * time to report loadingDelay.
	 */
	private long playStartTime = -1;
	/**
	 * Weak references, so the session does not keep the view or the Context alive after the host
	 * releases them.
	 */
	private WeakReference<JalvilixPlayerUI> playerUiRef;
	/**
	 * Listeners are asked in the order they were added, and the first one that returns true ends
	 * the dispatch, so the order of the add calls in the constructor decides who gets first say.
	 */
	private             ArrayList<SdkInfo.EventListener> internalListeners;
	private             ArrayList<PlayerLifecycle>       components;
	private             ArrayList<JalvilixGlobals.JalvilixVideoEventListener> videoEventListeners;
	/**
	 * Set only when pause3 or resume3 succeeds and cleared when a playlist starts with IMA active;
	 * elsewhere it is only logged.
	 */
	private             boolean                        paused;
	private             WeakReference<Context>         contextRef;
	private             PlayerUIManager                playerUIManager;
	private             VastManager                    vastManager;
	private             VpaidManager                   vpaidManager;
	private             ChromecastManager              castManager;
	private             AbstractMediaPlayer            mediaPlayerManager;
	/**
	 * The user's chosen content speed. Ads always play at 1.0, so this value is applied again on
	 * STREAMINFO_CONTENT_STARTED.
	 */
	private             float                          playbackSpeed   = 1.0f;
	/**
	 * While true, onResume does not resume the player, and resume3 and ad starts switch off
	 * looping.
	 */
	private             boolean                        pendingResume   = false;
	/**
	 * Filled from STREAMINFO_AD_STARTED and reported as adInfo by getVideoStatus2; reset replaces
	 * it with a zeroed instance.
	 */
	private             AdStats                        adStats;
	/**
	 * Taken from EVENT_JALVILIX_STREAM_METADATA_CHANGED and nulled by reset.
	 */
	private             String                         sessionId       = null;

	/**
	 * Built only when the dfp plugin and the IMA SDK are both enabled; otherwise it stays null and
	 * no ads loader is given to the media player.
	 */
	private AdsLoader imaAdsLoader = null;
	AdViewProvider    adViewProvider = null;

	//ad pod stats reported in the video status.
	private class AdStats {

		//number of ads in the pod
		int numAds;

		//tells us our current index
		int adIndex;

		//total duration of the pod
		long adPodDur;

	}

	/**
	 * Creates the components in a fixed order; that order is the order in which reset, pause,
	 * resume and close reach them. Throws when playerUI is null. setupChromecast is separate and
	 * must be called afterwards to add casting.
	 */
	public PlayerSession(final Context context, final JalvilixPlayerUI playerUI) throws JalvilixSDKException {
		super();

		if(playerUI == null) {
			throw new JalvilixSDKException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
		}

		// Held weakly; every later use goes through get(), which returns null once the host has
		// let go of the object.
		this.contextRef     = new WeakReference<Context>(context);
		this.playerUiRef    = new WeakReference<JalvilixPlayerUI>(playerUI);
		this.components     = new ArrayList<PlayerLifecycle>();
		this.videoEventListeners = new ArrayList<JalvilixGlobals.JalvilixVideoEventListener>();
		this.internalListeners		= new ArrayList<SdkInfo.EventListener>();

		this.playerUIManager = new PlayerUIManager(context, playerUI);
		components.add(playerUIManager);

		vastManager	= new VastManager();
		components.add(vastManager);

		vpaidManager = new VpaidManager(playerUI.vpaidView);
		components.add(vpaidManager);

		// The VR flag chooses between a VR renderer on the VR view and the ExoPlayer controller on
		// the surface view. Chromecast can later replace either one.
		if(JalvilixConfig.getInstance().ui.isVrPlayerActive) {
			mediaPlayerManager	= new VrVideoPlayer(playerUI.player.getVrView());
		} else {
			mediaPlayerManager	= new ExoPlaybackController(context, playerUI.player.getSurfaceView());
		}
		components.add(mediaPlayerManager);

		HttpPinger httpPinger = new HttpPinger();
		components.add(httpPinger);

		MetadataManager metadataManager = new MetadataManager();
		components.add(metadataManager);

		TimedMetadataHandler timedMetadataHandler = new TimedMetadataHandler();
		components.add(timedMetadataHandler);

		// playerUIManager is registered first in both listener lists, so it can consume an event
		// before the timed metadata, metadata, pinger and VAST listeners see it.
		videoEventListeners.add(playerUIManager);
		internalListeners.add(playerUIManager);

		videoEventListeners.add(timedMetadataHandler);
		internalListeners.add(timedMetadataHandler);

		internalListeners.add(metadataManager);
		internalListeners.add(httpPinger);

		videoEventListeners.add(vastManager);
		internalListeners.add(vastManager);

		// Starts from the cleared state, so playlistIndex is -1 and playStartTime is -1 before any
		// playlist arrives.
		reset();

		//init IMA if dfp plugin is enabled
		if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
			// IMA client-side ads; the loader is built once per session and shared with the media
			// player through setAdsLoader.
			ImaAdsLoader.Builder builder = new ImaAdsLoader.Builder(context);

			//update load timeout
			if(JalvilixConfig.getInstance().dfp.clientSide.vastLoadTimeout != null) {
				// Both timeouts are in milliseconds and are applied only when configured; a null
				// leaves the loader's own default.
				builder.setVastLoadTimeoutMs(JalvilixConfig.getInstance().dfp.clientSide.vastLoadTimeout);
			}

			if(JalvilixConfig.getInstance().dfp.clientSide.loadVideoTimeout != null) {
				builder.setMediaLoadTimeoutMs(JalvilixConfig.getInstance().dfp.clientSide.loadVideoTimeout);
			}

			//config the event listener
			builder.setAdEventListener(new AdEventListenerImpl());
			// IMA errors are turned into AD_FAILURE data events by reportAdError instead of
			// travelling through the video event chain.
			builder.setAdErrorListener(this::reportAdError);

			// Ad breaks start on their own, and the player type, version and debug flag identify
			// this player to IMA.
			ImaSdkSettings googleImaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
			googleImaSdkSettings.setAutoPlayAdBreaks(true);
			googleImaSdkSettings.setPlayerType("jalvilix-android");
			googleImaSdkSettings.setPlayerVersion("6.3.1");
			googleImaSdkSettings.setDebugMode(JalvilixConfig.getInstance().dfp.clientSide.isDebugMode);
			builder.setImaSdkSettings(googleImaSdkSettings);

			//build the component and update the player mgr
			imaAdsLoader = builder.build();

			// config ad view
			ArrayList<View> obstructionViews = JalvilixConfig.getInstance().ui.friendlyObstructionViews;
			// Ads render into the dfpAdContainer view. The configured friendly obstruction views
			// are reported as overlays with PURPOSE_OTHER; if building the list throws, the
			// overlays gathered so far are returned.
			adViewProvider = new AdViewProvider() {
				@Nullable
				@Override
				public ViewGroup getAdViewGroup() {
					return (FrameLayout) playerUI.findViewById(R.id.dfpAdContainer);
				}

				@NonNull
				@Override
				public List<AdOverlayInfo> getAdOverlayInfos() {
					List<AdOverlayInfo> overlayInfoList = new ArrayList<AdOverlayInfo>();
					try {
						for (View view : obstructionViews) {
							overlayInfoList.add(new AdOverlayInfo.Builder(view, AdOverlayInfo.PURPOSE_OTHER).build());
						}
					} catch (Exception e) {}
					return overlayInfoList;
				}
			};

			// Progressive media
			imaAdsLoader.setSupportedContentTypes(new int[]{C.CONTENT_TYPE_OTHER});

			// The provider and the loader must both be set on the media player for IMA ads to play
			// inside it.
			mediaPlayerManager.setAdViewProvider(adViewProvider);
			mediaPlayerManager.setAdsLoader(imaAdsLoader);
		}
	}

	/**
	 * Adds casting only when the chromecast plugin is active: it wires the control bar's route
	 * button, shows it and creates the cast manager. Otherwise castManager stays null and
	 * sendCustomMessage returns false.
	 */
	public void setupChromecast() {
		if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.chromecast)) {
			// The control bar's route button opens the Cast device picker.
			CastButtonFactory.setUpMediaRouteButton(contextRef.get(), playerUiRef.get().controlBar.getMediaRouteButton());
			playerUiRef.get().controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.MEDIA_ROUTE, View.VISIBLE);
			castManager			= new ChromecastManager(contextRef.get());
			components.add(castManager);
		}

		// The cast manager also listens for internal events, after every listener added in the
		// constructor.
		if(castManager != null) {
			internalListeners.add(castManager);
		}
	}

	/**
	 * Publishes an IMA SDK error as an AD_FAILURE data event.
	 */
	private void reportAdError(AdErrorEvent error) {
		// Returns before publishing when the event carries no AdError. The error type is sent as
		// its enum ordinal and the code as its IMA error number. Title and id are "NA" and
		// duration is 0, since IMA gives no ad details here; curIsAd is always true.
		Bundle extra = new Bundle();

		AdError err = error.getError();
		if(err == null) {
			return;
		}

		extra.putString("message", err.getMessage());
		extra.putInt("errorType", err.getErrorType().ordinal());
		extra.putInt("errorCode", err.getErrorCode().getErrorNumber());
		extra.putString("adTitle", "NA");
		extra.putString("adId", "NA");

		extra.putBoolean("curIsAd", true);
		if(currentPlayable != null) {
			extra.putBoolean("curIsVod", currentPlayable.isVod());
			extra.putBundle("extra", currentPlayable.getExtraInfo());
		}

		extra.putDouble("duration", 0);

		JalvilixSDK.publishDataEvent(DataEvent.AD_FAILURE, "", extra);
	}

	/**
	 * Returns true as soon as one listener consumes the event, so later listeners never see it;
	 * onVideoEvent then skips its own default handling.
	 */
	private synchronized boolean dispatchVideoEvent(VideoEvent event, Bundle extra) {

		for(JalvilixVideoEventListener listener : videoEventListeners) {
			if(listener.onVideoEvent(event, extra)) {
				AnvtLog.d(TAG, listener.getClass() + " handled event: " + event);
				return true;
			}
		}

		return false;
	}

	/**
	 * The first loop only logs the list; the second offers the event in order and stops at the
	 * first listener that consumes it.
	 */
	private synchronized boolean dispatchInternalEvent(SdkInfo.PlayerEvent event, Bundle extra) {

		for (int i = 0; i < internalListeners.size(); i++) {
			AnvtLog.d(TAG, "Listeners : " + (i + 1) + "/" + internalListeners.size() + " : " + internalListeners.get(i).getClass().getSimpleName());
		}

		for(SdkInfo.EventListener listener : internalListeners) {
			AnvtLog.d(TAG, listener.getClass().getSimpleName() + " onInternalEvent for : " + event);
			if(listener.onEvent(event, extra)) {
				AnvtLog.d(TAG, listener.getClass() + " handled event: " + event);
				return true;
			}
		}

		return false;
	}

	/**
	 * Resets only the components, while reset clears the session's own playback fields; loading a
	 * new item calls both.
	 */
	private synchronized void resetComponents() {
		for(PlayerLifecycle pl : components) {
			pl.reset();
		}
	}

	/**
	 * Returns false when there is no media player, such as after close; otherwise returns what the
	 * player reports.
	 */
	public synchronized boolean mute() {
		if (mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
			return false;
		}

		return mediaPlayerManager.mute();
	}

	/**
	 * The paused flag changes only when the player confirms the pause, so a failed pause leaves it
	 * as it was.
	 */
	public synchronized boolean pause3() {
		if (mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::pause has failed. Media Player is not created");
			return false;
		} else {
			if (mediaPlayerManager.pause2()) {
				paused = true;
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Plays one MediaItem directly, outside any playlist: both reset steps run, so playlist is
	 * null and playlistIndex is -1 afterwards. The mode is always VOD here.
	 */
	public void playMediaItem(MediaItem item) {

		if(item == null)return;

		resetComponents();

		JalvilixPlaybackOptions pbOpts = JalvilixPlaybackOptions.getInstance();

		reset();

		playerUIManager.setStartPlaying();

		playerUIManager.showSpinningWheel();

		playerUIManager.setPlaybackMode(Mode.VOD);

		// A missing localConfiguration or mime type leaves an empty string, which is passed to
		// Playable.createNew as it is.
		String videoUri="",videoType="";

		if (item.localConfiguration != null){

			videoUri = item.localConfiguration.uri.toString();

			if (item.localConfiguration.mimeType != null){
				videoType = item.localConfiguration.mimeType;
			}

		}

		// When createNew returns null the method returns without handing anything to the player.
		currentPlayable = Playable.createNew(videoUri, videoType, true, pbOpts);
		if(currentPlayable == null) {
			return;
		}

		mediaPlayerManager.onItemChanged(item, currentPlayable);

	}

	/**
	 * reset runs first and clears the old list, then the new list and navigation item are stored;
	 * the return value says whether the first playable entry was started.
	 */
	public synchronized boolean playPlaylist(ArrayList<Playable> playable, Playable lastNav) {

		reset();
		playlist = playable;
		lastPlayable = lastNav;

		//Reset the flags when playlist changed
		if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
			// The paused and pendingResume flags are cleared only when an IMA loader exists, so a
			// new playlist under IMA is not held back by a pause left over from the last one.
			if (imaAdsLoader != null) {
				pendingResume = false;
				paused = false;
			}
		}

		return playNextItemInPlaylist2();
	}

	/**
	 * Shows the message through the title slot of the UI manager.
	 */
	public synchronized void printDebug(String msg) {
		if(playerUIManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
			return;
		}

		playerUIManager.onTitleChanged(msg);
	}

	/**
	 * When a resume is pending and the player is looping, looping is switched off before resuming.
	 * paused is cleared only if the player confirms the resume.
	 */
	public synchronized boolean resume3() {
		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
			return false;
		}

		if(this.pendingResume && mediaPlayerManager.isLooping()){
			mediaPlayerManager.setLooping(false);
		}

		if(mediaPlayerManager.resume2()) {
			paused = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Turns a percentage into milliseconds: 25 percent of a 600000 ms duration gives 150000. The
	 * seek is published as REQUEST_SEEK instead of run here, so it goes through onEvent, where a
	 * listener can consume it before the default seek.
	 */
	public synchronized boolean seekVideoPercent(int percent) {
		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
			return false;
		}

		// Only VOD content can be seeked this way; live items and ads are rejected.
		if(currentPlayable == null || !currentPlayable.isVod() || currentPlayable.isAd()) {
			AnvtLog.e(TAG, "Invalid playable for seek operation.");
			return false;
		}

		float pcnt = percent;

		pcnt = pcnt / 100f;

		float duration  = mediaPlayerManager.getDuration();
		long  jumpToMs = (long)(duration * pcnt);

		Bundle bundle = new Bundle();
		bundle.putLong("seekPosition", jumpToMs);
		JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_SEEK, bundle);

		return true;
	}

	/**
	 * Seeks straight on the player, skipping the REQUEST_SEEK event and the VOD and ad checks that
	 * requestSeek applies.
	 */
	public synchronized boolean seekTo(long millis) {
		if (currentPlayable == null) {
			AnvtLog.e(TAG, "Invalid playable for seek operation.");
			return false;
		}

		mediaPlayerManager.seek(millis);

		return true;
	}

	/**
	 * Same route as seekVideoPercent with an absolute position in milliseconds; the range check
	 * against the duration happens in onEvent's REQUEST_SEEK branch.
	 */
	public synchronized boolean requestSeek(long millis) {
		if(currentPlayable == null || !currentPlayable.isVod() || currentPlayable.isAd()) {
			AnvtLog.e(TAG, "Invalid playable for seek operation.");
			return false;
		}

		Bundle bundle = new Bundle();
		bundle.putLong("seekPosition", millis);
		JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_SEEK, bundle);

		return true;
	}

	public synchronized boolean setVolume(float level) {
		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
			return false;
		}

		return mediaPlayerManager.setVolume(level);
	}

	/**
	 * When the player fails to stop, the method returns false and leaves the playlist alone. With
	 * no player at all it returns true.
	 */
	public synchronized boolean stopVideo(boolean killPlayListPlayback) {
		boolean state = true;
		if(mediaPlayerManager != null) {
			state = mediaPlayerManager.stop2();
			if(state == false) {
				AnvtLog.e(TAG, "Stop video has failed");
				return false;
			}
		}

		//we want to kill the playlist in certain use cases
		if(killPlayListPlayback) {
			// An empty list instead of null: the next advance finds the index past the end and
			// publishes VIDEO_PLAYLIST_COMPLETED.
			playlist = new ArrayList<>();
		}
		return state;
	}

	@Override
	public synchronized void close() {
		AnvtLog.d(TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
		if(components != null) {
			for (PlayerLifecycle pl : components) {
				pl.close();
			}
		}

		videoEventListeners.clear();
		internalListeners.clear();
		components.clear();

		super.close();
		reset();

		playerUIManager    = null;
		mediaPlayerManager = null;
		vpaidManager       = null;
		vastManager        = null;
	}

	@Override
	public synchronized void onPause() {
		if(!(mediaPlayerManager instanceof ChromecastPlayer)) {

			pause3();

			for(PlayerLifecycle pl : components) {
				pl.onPause();
			}
		}
	}

	@Override
	public synchronized void onResume() {
		if(!(mediaPlayerManager instanceof ChromecastPlayer)) {
			if(!this.pendingResume) {
				resume3();
			}

			for (PlayerLifecycle pl : components) {
				pl.onResume();
			}
		}
	}

	/**
	 * Resets the playback state. Called on creation, on close and whenever a new playlist or item is loaded.
	 */
	@Override
	public synchronized void reset() {
		AnvtLog.d(TAG, "VideoSession resetComponent fired");
		this.currentPlayable      = null;
		this.playStartTime        = -1;
		this.playlistIndex        = -1;
		this.playlist             = null;
		this.playbackSpeed        = 1.0f;
		this.adStats              = new AdStats();

		sessionId = null;
	}

	/**
	 * Mirrors mute: false when there is no media player.
	 */
	public synchronized boolean unmute() {
		if (mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
			return false;
		}

		return mediaPlayerManager.unmute();
	}

	/**
	 * Fails with false when setupChromecast did not create a cast manager.
	 */
	public synchronized boolean sendCustomMessage(String msg) {
		if (castManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::sendCustomMessage has failed. CastManager not created");
			return false;
		}

		return castManager.sendCustomMessage2(msg);
	}

	public synchronized Playable getLastPlayable() {
		return this.lastPlayable;
	}

	public synchronized String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Returns null, not an empty array, when no media player exists.
	 */
	public synchronized String[] getClosedCaptionLanguages() {

		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::getClosedCaptionLanguageList has failed. mediaPlayerManager not created");
			return null;
		}

		return mediaPlayerManager.getTracks();
	}

	public synchronized String getPlayerId() {
		return "";
	}

	/**
	 * Builds a status snapshot: type, name, state and diagnostics always; playhead and duration
	 * only for VOD; pod details from adStats only while an ad plays. Any JSONException makes the
	 * whole result null.
	 */
	public synchronized JSONObject getVideoStatus2() {

		JSONObject ret = null;

		try {
			ret = new JSONObject();
			String playerType   = "nativePlayer";
			String playerName   = JalvilixSDK.getSDKVersionLong();

			ret.put("playerType", playerType);
			ret.put("playerName", playerName);
			ret.put("state", mediaPlayerManager.getState());
			ret.put("videoSize", mediaPlayerManager.getDiagnostics());

			if(currentPlayable != null) {
				ret.put("videoType", currentPlayable.isVod() ? "vod" : "live");
				ret.put("isAd", currentPlayable.isAd());

				if(currentPlayable.isVod()) {
					ret.put("playheadTime", mediaPlayerManager.getPosition());
					ret.put("duration", mediaPlayerManager.getDuration());
				}

				if(currentPlayable.isAd()) {
					JSONObject adInfo = new JSONObject();
					adInfo.put("numAds", adStats.numAds);
					adInfo.put("adIndex", adStats.adIndex);
					adInfo.put("adPodDur", adStats.adPodDur);
					ret.put("adInfo", adInfo);
				}
			}
		} catch(JSONException e) {
			AnvtLog.e(TAG, "getVideoStatus() has failed due to " + e.getMessage());
			return null;
		}

		return ret;
	}

	/**
	 * -1 signals that there is no media player; otherwise the player converts the content time in
	 * seconds.
	 */
	public synchronized double getStreamTimeFromContentTime(double contentTimeSeconds) {
		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::getStreamTimeFromContentTime has failed. mediaPlayerManager not created");
			return -1;
		}

		return mediaPlayerManager.toAdjustedTime(contentTimeSeconds);
	}

	/**
	 * -1 signals that there is no media player to ask.
	 */
	public synchronized float getVolume() {
		if(mediaPlayerManager == null) {
			AnvtLog.e(TAG, "JalvilixVideoSession::getVolume has failed. mediaPlayerManager not created");
			return -1;
		}

		return mediaPlayerManager.getVolume();
	}

	/**
	 * Only live items can jump to the live edge; the request is published as REQUEST_GO_LIVE for a
	 * listener to carry out.
	 */
	public synchronized boolean goLive() {

		if(currentPlayable == null || currentPlayable.isVod()) {
			AnvtLog.e(TAG, "Invalid playable for goLive operation.");
			return false;
		}

		JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_GO_LIVE, new Bundle());

		return true;
	}

	/**
	 * Advances to the next playlist entry and starts it. Null entries are skipped by recursion:
	 * with [ad, null, content] and index 0, one call moves to 1, finds null and recurses to 2.
	 * Past the end it publishes VIDEO_PLAYLIST_COMPLETED and returns false. A true result means
	 * loading began, not that playback has started.
	 */
	private boolean playNextItemInPlaylist2() {

		if(this.isClosed()) {
			AnvtLog.e(TAG, "playNextItemInPlaylist() is called after being closed.");
			return false;
		}

		AnvtLog.d(TAG, "playNextItemInPlaylist()");

		// Components are reset before each item, so per-item state such as VAST tracking starts
		// fresh.
		resetComponents();

		playlistIndex++;
		if(playlist != null && playlistIndex < playlist.size()) {
			synchronized(playlist) {
				currentPlayable = playlist.get(playlistIndex);
			}

			if(currentPlayable == null) {
				return playNextItemInPlaylist2();
			}

			//If the playable has only a single play URL then add it as backup URL.
			if(currentPlayable.getNumPlayURLs() == 1) {
				currentPlayable.addBackupPlayURL(currentPlayable.getCurrentPlayURL());
				AnvtLog.d(TAG, "No backup URL. Adding primary URL as backup.");
			}

			URL playURL = currentPlayable.getCurrentPlayURL();
			// No URL left means every backup has failed, so the error is published with canRetry
			// false and the item is not loaded.
			if(playURL == null) {
				// No more backups left, error out.
				Bundle bunny = new Bundle();
				bunny.putString("message", "Failover: All backup URLs has failed.");
				bunny.putBoolean("canRetry", false);
				JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bunny);
				return false;
			}

			//Updates the current play URL in playable object.
			currentPlayable.setCurrentPlayUrl(playURL);

			playerUIManager.setStartPlaying();


			// Load external TTML captions for VOD content.
			if (currentPlayable.isVod() && !currentPlayable.isAd() && JalvilixConfig.getInstance().ui.isExternalCCActive) {
				TtmlMetadataParser.loadTtml(currentPlayable.getCaptionUrl());
			}

			// VPAID ads are handed to the VPAID manager with their VAST data and never reach the
			// media player's load.
			if(currentPlayable.isVpaidAd()) {
				vpaidManager.loadAd(currentPlayable.getVast());
			} else {
				// A VOD item with a saved seekTo position first tries to seek there; only if that
				// seek returns false does it load through playNextBlock2. The position comes from
				// VIDEO_PLAYHEAD or from a Chromecast handover.
				if(currentPlayable.isVod() && currentPlayable.getExtraInfo().getLong("seekTo", 0) > 0) {
					playerUIManager.clearCCText();
					if(!mediaPlayerManager.seek(currentPlayable.getExtraInfo().getLong("seekTo", 0))) {
						playNextBlock2(null);
					}
				} else {
					playNextBlock2(null);
				}
			}
			return true;
		} else {
			Bundle bunny = new Bundle();
			bunny.putString("message", "Playlist is completed.");
			JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYLIST_COMPLETED, bunny);
			AnvtLog.d(TAG, "Playlist finished.");
			return false;
		}
	}

	/**
	 * Loads the current playable on its next play URL. bunny is the error bundle from a failed
	 * attempt, or null on a first load; it is reused so the failed attempt's message goes along
	 * with any final error. A null playable returns false.
	 */
	private boolean playNextBlock2(Bundle bunny) {
		AnvtLog.d(TAG, "playNextBlock()");
		if(currentPlayable == null) {
			AnvtLog.d(TAG, "playNextBlock fails, session closed. Cannot play next segment."+(currentPlayable == null)+" Thread ID "+Thread.currentThread().getId());
			return false;
		} else {
			AnvtLog.d(TAG, "playNextBlock: Is Ad: "+currentPlayable.isAd()+" isVOD: "+currentPlayable.isVod());

			// The Playable picks its next URL index first, so each call after a failure moves on
			// to the next backup. When none is left the error is published with canRetry false and
			// true is returned, since the failure has already been reported.
			currentPlayable.updatePlayURLIndex();
			URL playURL = currentPlayable.getCurrentPlayURL();

			if(playURL == null) {
				if(bunny == null) {
					bunny = new Bundle();
				}

				bunny.putBoolean("canRetry", false);
				JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bunny);
				return true;
			}

			playStartTime = System.currentTimeMillis();
			playerUIManager.showSpinningWheel();

			AnvtLog.d(TAG, "Playing next video: " + playURL+" ");
			// currentPlayable is read again after load because the field can be cleared meanwhile,
			// for example by reset; the live or VOD mode is chosen only after load.
			if(mediaPlayerManager.load(currentPlayable)) {

				if (currentPlayable == null) {
					return false;
				}


				// Check if current playable is VOD at this point since load() has been called.
				if(currentPlayable.isVod()) {
					playerUIManager.setPlaybackMode(Mode.VOD);
				} else {
					playerUIManager.setPlaybackMode(Mode.LIVE);
				}
				return true;
			} else {
				if(bunny == null) {
					bunny = new Bundle();
				}
				// A failed load is reported with canRetry false, and onVideoEvent's error branch
				// then decides from the item type whether to give up or move on.
				bunny.putBoolean("canRetry", false);
				JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bunny);
				return false;
			}
		}
	}

	/*
	 * Returns TRUE if the event is handled here or by one of the registered listeners.
	 */
	@Override
	public synchronized boolean onVideoEvent(VideoEvent event, Bundle bunny) {
		if(this.isClosed()) {
			AnvtLog.e(TAG, this.getClass() + " is called after being closed. " + event);
			return false;
		}

		// Include basic playable status in the event.
		if(currentPlayable != null) {

			// A curIsAd already set by the caller is kept. Otherwise VAST or ad playables report
			// their own flag, and IMA ads inside ExoPlayer are detected through the controller's
			// isAdPlaying.
			if(!bunny.containsKey("curIsAd")){
				if(currentPlayable.isVastAd() || currentPlayable.isAd()){
					bunny.putBoolean("curIsAd", currentPlayable.isAd());
				}else if(mediaPlayerManager instanceof ExoPlaybackController){
					boolean isAdPlaying = ((ExoPlaybackController)mediaPlayerManager).isAdPlaying;
					bunny.putBoolean("curIsAd", isAdPlaying);
				}
			}

			bunny.putBoolean("curIsVod", currentPlayable.isVod());
			bunny.putBundle("extra", currentPlayable.getExtraInfo());
			bunny.putSerializable("uuid", currentPlayable.getID());

			// Append ad ID or real AD ID from VAST response xml.
			if(currentPlayable.getVast() != null) {
				bunny.putString("adID", currentPlayable.getVast().getAdID());

			}
		}

		//pass to registered listeners
		if(this.dispatchVideoEvent(event, bunny)) {
			return true;
		}

		if(event == VideoEvent.VIDEO_PREPARED) {
			//Each Playable carries its own playback options.
			bunny.putLong("duration", mediaPlayerManager.getDuration());
			bunny.putLong("loadingDelay", System.currentTimeMillis() - playStartTime);

			if(currentPlayable != null && currentPlayable.getJalvilixPlaybackOptions().videoInfo.isMute) {
				mediaPlayerManager.mute();
			} else {
				mediaPlayerManager.unmute();
			}

			if(currentPlayable != null && currentPlayable.getJalvilixPlaybackOptions().videoInfo.autoplay) {
				mediaPlayerManager.play();
			} else {
				if(currentPlayable!=null) {
					AnvtLog.e(TAG, "AutoPlay: " + currentPlayable.getJalvilixPlaybackOptions().videoInfo.autoplay);
				}
				AnvtLog.e(TAG,"Pause state:"+paused);

				// Not auto-playing: show the paused state in the UI.
				playerUIManager.setPaused(true);
			}

			// Runs after prepare so the ad events go out once the ad is ready to play.
			notifyVastAdStarted();

		} else if(event == VideoEvent.VIDEO_PAUSED) {
			AnvtLog.d(TAG, "Video paused");

		} else if(event == VideoEvent.VIDEO_STARTED) {
			if(currentPlayable != null) {
				// A start proves the current URL works, so its failed mark is cleared.
				currentPlayable.setPlayURLFailed(false);
			}

			AnvtLog.d(TAG, "Video started");

		} else if(event == VideoEvent.VIDEO_RESUMED) {
			AnvtLog.d(TAG, "Video resumed");

		} else if(event == VideoEvent.VIDEO_PLAYHEAD) {

			// The playhead in "ts" is saved as the item's seekTo only when the event's uuid
			// matches the current playable, so a late event from an earlier item cannot overwrite
			// it; replays, retries and cast swaps resume from this position.
			if(currentPlayable != null && currentPlayable.isVod()) {
				if(bunny.getSerializable("uuid") != null && currentPlayable.getID().compareTo((UUID)bunny.getSerializable("uuid")) == 0) {
					currentPlayable.getExtraInfo().putLong("seekTo", bunny.getLong("ts"));
				}
			}

		} else if(event == VideoEvent.VIDEO_PLAYBACK_ERROR) {

			// With canRetry false, live items and VOD content give up and hide the spinner, while
			// VOD ads fall through to be skipped. Otherwise the URL is marked failed, then: live
			// asks for REQUEST_VIDEO_FAILOVER, a VOD ad moves to the next item, and VOD content
			// retries its next backup URL.
			if(currentPlayable == null) {
				return false;
			}

			String msg = bunny.getString("message");
			AnvtLog.e(TAG, "Media player error has occurred: "+msg);
			AnvtLog.i(TAG, "Media player error has occurred: "+msg);


			if(!bunny.getBoolean("canRetry")) {
				if(!currentPlayable.isVod()) {
					playerUIManager.hideSpinningWheel();
					return false;
				}
				else if(!currentPlayable.isAd()) {
					playerUIManager.hideSpinningWheel();
					return false;
				}
			}

			currentPlayable.setPlayURLFailed(true);

			// Waits 750 ms before failing over; this blocks the calling thread while the session
			// lock is held, so other synchronized calls wait too.
			UtilityFunctions.sleep(750);

			AnvtLog.d(TAG, "Invoking failover scenario!!!");

			if(!currentPlayable.isVod()) {
				// Try failover
				AnvtLog.d(TAG, "Invoking failover scenario for Live.");
				JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_VIDEO_FAILOVER, bunny);
				return true;
			} else if(currentPlayable.isAd() && currentPlayable.isVod()) {
				return playNextItemInPlaylist2();
			} else {
				return playNextBlock2(bunny);
			}

		} else if(event == VideoEvent.CHROMECAST_CONNECTED) {

			// The verification payload carries the video token when LOAD_REQUESTED supplied one,
			// and the configured secKey otherwise.
			if(videoToken != null && videoToken.length() > 0) {
				//Send anvack and video token
				castManager.sendCustomMessage2(UtilitiyChromecastFunctions.getChromecastVerificationPayload(JalvilixConfig.getInstance().anvack, videoToken, true));
			} else {
				//Send anvack and secKey
				castManager.sendCustomMessage2(UtilitiyChromecastFunctions.getChromecastVerificationPayload(JalvilixConfig.getInstance().anvack, JalvilixConfig.getInstance().secKey));
			}
		} else if(event == VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
			// The current position is saved as seekTo before the swap, because swapPlayerManager
			// replays the current item and the load starts from that saved position on the
			// receiver.
			ChromecastPlayer newPlayer = new ChromecastPlayer(contextRef.get());
			newPlayer.setExtraPayload(castManager.getCustomData());

			if(videoToken != null && videoToken.length() > 0) {
				newPlayer.setPayloadTag(videoToken);
			}

			// Sync cast player to be in the same spot as the video currently resides in exo.
			if(currentPlayable != null && mediaPlayerManager != null) {
				currentPlayable.getExtraInfo().putLong("seekTo", mediaPlayerManager.getPosition());
			}

			swapPlayerManager(newPlayer);

		} else if(event == VideoEvent.CHROMECAST_DISCONNECTED) {
			// Posted to the main looper, since the new ExoPlayer controller binds to the surface
			// view and that UI work belongs on the main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					swapPlayerManager(new ExoPlaybackController(contextRef.get(), playerUiRef.get().player.getSurfaceView()));
				}
			});
		} else if(event == VideoEvent.STREAMINFO_AD_STARTED) {

			// Ads always play at normal speed. Pod stats come from the numAds, seq and podDur
			// keys; a missing key reads as 0.
			mediaPlayerManager.setPlaybackSpeed(1.0f);

			adStats.numAds   = bunny.getInt("numAds");
			adStats.adIndex  = bunny.getInt("seq");
			adStats.adPodDur = bunny.getInt("podDur");

			if(this.pendingResume && mediaPlayerManager.isLooping()){
				mediaPlayerManager.setLooping(false);
			}

		} else if(event == VideoEvent.VIDEO_ENDED) {
			// An isStopped end comes from an explicit stop and does not advance. The list is
			// passed to playPlaylist before its reset nulls the field, so a restart replays the
			// same list object from the start.
			if(!bunny.getBoolean("isStopped", false)) {
				if(JalvilixConfig.getInstance().video.restartWhenCompleted && !currentPlayable.isAd()) {
					playPlaylist(this.playlist, lastPlayable);
					return true;
				} else {
					return playNextItemInPlaylist2();
				}
			}

		} else if(event == VideoEvent.VIDEOVIEW_TABBED) {
			// A tap during an ad opens the click-through flow; during content it only toggles the
			// control bar's auto-hide. A null click-through URL ends the handling with true.
			if(currentPlayable != null) {
				if(currentPlayable.isAd() && vastManager != null) {
					String adClickUrl = vastManager.getClickThroughUrl();
					if(adClickUrl == null) {
						AnvtLog.e(TAG, "Vast click through URL is null");
						return true;
					}

					Bundle extra = new Bundle();
					extra.putString("type", "AdClick");
					extra.putString("url", adClickUrl);

					// Let a listener show the click-through dialog, else show the default one.
					if (JalvilixConfig.getInstance().ui.isAdClickPopupActive) {
						// A listener may consume SHOW_CLICKTHROUGH_DIALOG and show its own dialog;
						// otherwise the default yes/no dialog is shown. The type and url keys
						// match those read by onEvent's EVENT_DIALOG_DISMISSED branch.
						if (!dispatchInternalEvent(SdkInfo.PlayerEvent.SHOW_CLICKTHROUGH_DIALOG, extra)) {
							playerUIManager.showYesNoDialog("Would you like to get more information?", extra);
						}
					}


				} else {
					playerUIManager.autoHideControlBar();
				}
			}
		} else if(event == VideoEvent.VIDEOVIEW_AD_ICON_DISAPLAYED) {
			AnvtLog.d(TAG, "VAST Icon displayed. Tracking view...");
			// Published with a null bundle, so this event carries no playable details from here.
			JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_VAST_ICON_DISPLAYED, null);
		}

		// Handled like an ad tap, but with the VAST icon's click-through URL and the type
		// "AdIconClick".
		if(event == VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED) {
			AnvtLog.d(TAG, "VAST Icon click URL: " + vastManager.getIconClickThroughUrl());

			Bundle extra = new Bundle();
			extra.putString("type", "AdIconClick");
			extra.putString("url", vastManager.getIconClickThroughUrl());

			// Let a listener show the click-through dialog, else show the default one.
			if (JalvilixConfig.getInstance().ui.isAdClickPopupActive) {
				if (!dispatchInternalEvent(SdkInfo.PlayerEvent.SHOW_CLICKTHROUGH_DIALOG, extra)) {
					playerUIManager.showYesNoDialog("Would you like to get more information about why you're seeing this ad?", extra);
				}
			}
		} else if(event == VideoEvent.STREAMINFO_CONTENT_STARTED) {

			//Playback speed of an Ad is always reset to 1. Update the playback speed when a Video content is started.
			setPlaybackSpeed(playbackSpeed);

			if(currentPlayable!=null)
			{
				currentPlayable.setAd(false);
			}
		}
		return false;
	}

	@Override
	public synchronized boolean onEvent(SdkInfo.PlayerEvent event, Bundle bunny) {
		if(this.isClosed()) {
			AnvtLog.e(TAG, this.getClass() + " is called after being closed. " + event);
			return false;
		}

		// Include basic playable status in the event.
		if(currentPlayable != null) {
			bunny.putBoolean("curIsAd", currentPlayable.isAd());
			bunny.putBoolean("curIsVod", currentPlayable.isVod());
			bunny.putBundle("extra", currentPlayable.getExtraInfo());
			bunny.putSerializable("uuid", currentPlayable.getID());

			// Append ad ID or real AD ID from VAST response xml.
			if(currentPlayable.getVast() != null) {
				bunny.putString("adID", currentPlayable.getVast().getAdID());
				bunny.putString("adTitle", currentPlayable.getVast().getAdTitle());
				bunny.putString("adDescription", currentPlayable.getVast().getAdDescription());
			}
		}

		handleChromecastEvent(event, bunny);

		if (event == SdkInfo.PlayerEvent.LOAD_REQUESTED){
			// Stored even when null, which clears a token from an earlier load.
			videoToken = bunny.getString("videoToken");

		} else if(event == SdkInfo.PlayerEvent.EVENT_STREAM_BEACON) {
			// Prevent launching events before the stream plays.
			if(mediaPlayerManager.getState() != AbstractMediaPlayer.PlayerState.Playing) {
				return true;
			}

			JalvilixSDK.publishDataEvent(DataEvent.NEW_BEACON_INFO, "Beacon data: " + bunny.toString(), bunny);

		} else if (event == SdkInfo.PlayerEvent.EVENT_STREAM_TIME) {
			// Prevent launching events before the stream plays.
			if(mediaPlayerManager.getState() != AbstractMediaPlayer.PlayerState.Playing) {
				return true;
			}

			JalvilixSDK.publishDataEvent(DataEvent.NEW_STREAM_TIME_INFO, "Current Stream Time: " + bunny.toString(), bunny);

		} else if(event == SdkInfo.PlayerEvent.EVENT_AD_FREE_POD && playlist != null) {
			// Remove the leading ads from the playlist.
			Iterator<Playable> iterator = playlist.iterator();
			int removed = 0;
			while(iterator.hasNext()) {
				if(iterator.next().isAd()) {
					iterator.remove();
					removed++;
				} else {
					break;
				}
			}
			playlistIndex = Math.max(-1, playlistIndex - removed);

		} else if(event == PlayerEvent.EVENT_DIALOG_DISMISSED) {
			// Acts only on a positive YesNo dialog with a type. A null URL or a disabled ad web
			// view returns false before the listeners run; otherwise the click is tracked by event
			// and then the URL is opened.
			String id = bunny.getString("id");
			if(id != null && id.equalsIgnoreCase("YesNo")) {
				String type = bunny.getString("type");
				if(type != null) {
					if(bunny.getBoolean("isPositive")) {
						String url = bunny.getString("url");
						if(url == null || !JalvilixConfig.getInstance().ui.isAdWebViewEnabled) {
							return false;
						}

						if(type.equalsIgnoreCase("AdClick")) {
							JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_VAST_CLICKED, bunny);
						} else if(type.equalsIgnoreCase("AdIconClick")) {
							JalvilixSDK.publishInternalEvent(PlayerEvent.EVENT_VAST_ICON_CLICKED, bunny);
						}

						this.openExternalUrl(url);
					}
				}
			}

		} else if(event == PlayerEvent.UPDATE_PLAY_PAUSE_ICON) {
			playerUIManager.updatePlayIcon(mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerState.Playing);
		} else if(event == PlayerEvent.REQUEST_TOGGLE_PP) {

			// Ignored during ads. After a player error the toggle replays the current item as a
			// one-item playlist with its error record cleared; otherwise it flips between pause
			// and resume based on the player's state.
			if (currentPlayable == null) {
				return false;
			}

			if(currentPlayable.isAd()){
				return false;
			}

			if (mediaPlayerManager.inError) {

				ArrayList<Playable> playlist1 = new ArrayList<Playable>();
				currentPlayable.resetErrorRecord();
				playlist1.add(currentPlayable);
				playPlaylist(playlist1,lastPlayable);

			} else{
				if(mediaPlayerManager.getState() == AbstractMediaPlayer.PlayerState.Playing) {
					mediaPlayerManager.pause2();
				} else {
					mediaPlayerManager.resume2();
				}
			}


		} else if(event == PlayerEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED) {
			sessionId = bunny.getString("jalvilixSessionID", null);
		}

		// Only when no listener consumes the event do the default seek and caption handling below
		// run.
		if(this.dispatchInternalEvent(event, bunny)) {
			return true;
		}

		// The default seek needs a current non-ad playable and a duration of at least 1 ms. A
		// negative position is ignored; one past the end moves to the next item, so 700000 on a
		// 600000 ms item skips ahead.
		if(event == PlayerEvent.REQUEST_SEEK) {
			long jumpToInMillis = bunny.getLong("seekPosition");
			long duration       = mediaPlayerManager.getDuration();

			if(currentPlayable == null || duration < 1 || currentPlayable.isAd()) {
				return false;
			}

			if(duration > 0) {
				if(jumpToInMillis >= 0) {
					if(jumpToInMillis <= duration) {
						mediaPlayerManager.seek(jumpToInMillis);

					} else if(jumpToInMillis > duration) {
						playNextItemInPlaylist2();
					}
				}
			}
		}

		if ( event == PlayerEvent.EVENT_CC_LOADED){
			onCcLoaded();
		}

		if(event == PlayerEvent.EVENT_CC_CHANGE_BY_USER){
			// The track index from the bundle is passed on, read as 0 when the key is missing.
			int selectedTextTrackIndex = bunny.getInt("selectedTextTrackIndex");
			updateCcTrack(selectedTextTrackIndex);
		}


		return false;
	}

	/**
	 * Turns receiver-side cast events into player state changes and the usual VideoEvents, so cast
	 * and local playback reach listeners the same way. The caption, completion and ad-break cases
	 * cast the media player to ChromecastPlayer.
	 */
	private void handleChromecastEvent(SdkInfo.PlayerEvent event, Bundle bunny) {
		try {
			switch(event) {

				case CHROMECAST_CAPTION_STATUS:
					ChromecastPlayer cp = (ChromecastPlayer) mediaPlayerManager;
					cp.requestAvailableCaptions();
					break;

				case CHROMECAST_PLAYING_START:
					mediaPlayerManager.setState(AbstractMediaPlayer.PlayerState.Playing, "start()");
					bunny.putDouble("duration", mediaPlayerManager.getDuration());
					JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_STARTED, bunny);
					break;

				case CHROMECAST_VIDEO_STARTED:
					JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, null);
					break;

				case CHROMECAST_USER_PAUSE:
					mediaPlayerManager.setState(AbstractMediaPlayer.PlayerState.Paused, "pause()");
					JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PAUSED, null);
					break;

				case CHROMECAST_USER_RESUME:
					mediaPlayerManager.setState(AbstractMediaPlayer.PlayerState.Playing, "resume()");
					JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_RESUMED, null);
					break;

				case CHROMECAST_VIDEO_COMPLETED:
					ChromecastPlayer chromecastPlayer = (ChromecastPlayer) mediaPlayerManager;
					chromecastPlayer.checkPlaybackEnd();
					break;

				case CHROMECAST_AD_BREAKS:
					ChromecastPlayer player = ((ChromecastPlayer) mediaPlayerManager);
					player.parseAdBreaks(bunny);
					break;
			}
		} catch(Exception e) {}
	}

	/**
	 * Gives the UI manager the ExoPlayer track selector so it can list the loaded caption tracks.
	 */
	private void onCcLoaded() {
		playerUIManager.showTrackSelection(((ExoPlaybackController)mediaPlayerManager).getTrackSelector());
	}

	/**
	 * Track changes apply only when the player is the ExoPlayer controller; other players ignore
	 * them.
	 */
	private void updateCcTrack(int trackType) {
		if(mediaPlayerManager instanceof ExoPlaybackController) {
			playerUIManager.setSelectedTrackByUser(trackType, ((ExoPlaybackController) mediaPlayerManager).getTrackSelector());
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed because the stored Context may not be an Activity. A
	 * released Context returns false without opening anything.
	 */
	private boolean openExternalUrl(String url) {
		Intent vastIntent = new Intent(Intent.ACTION_VIEW);
		vastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		vastIntent.setData(Uri.parse(url));
		Context ctx = contextRef.get();
		if(ctx == null) {
			AnvtLog.e(TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
			return false;
		}

		ctx.startActivity(vastIntent);
		return true;
	}

	/**
	 * Publishes ad start data for client-side VAST ads only; VPAID ads keep their own VAST
	 * handling. At the first ad of a pod it also publishes STREAMINFO_ADPOD_STARTED.
	 */
	private void notifyVastAdStarted() {
		if(currentPlayable == null || !currentPlayable.isVastAd()) return;

		if(!currentPlayable.isVpaidAd()) {
			vastManager.setVast(currentPlayable.getVast());
		}

		String adId   = currentPlayable.getVast().getAdID();
		String title  = currentPlayable.getVast().getAdTitle();
		String desc   = currentPlayable.getVast().getAdDescription();

		boolean isSkippable = currentPlayable.getVast().isSkippable;
		int		offset		= currentPlayable.getVast().skipOffsetSec;
		int 	bitrate		= currentPlayable.getVast().getBitrate();

		// Check if current ad is preroll, midroll or postroll
		String  type = getAdPositionType();

		JSONArray companionAds	  = currentPlayable.getVast().getCompanionAds();
		JSONArray adVerifications = currentPlayable.getVast().getAdVerifications();

		Bundle bunny = new Bundle();
		if(adId != null) bunny.putString("adID", adId);
		if(title != null) bunny.putString("adTitle", title);
		if(desc != null) bunny.putString("adDescription", desc);

		bunny.putInt("adBitrate", bitrate);

		// Check for start of Ad Pod
		if(playlistIndex == 0 || !playlist.get(playlistIndex - 1).isAd()) {
			Bundle extra = new Bundle();
			int adPodDur = 0;

			ArrayList<Integer> adDurations = new ArrayList<Integer>();
			for(int index = playlistIndex; index < playlist.size() && playlist.get(index).isAd(); index++) {
				adDurations.add(playlist.get(index).getAdDurationInSeconds());
				playlist.get(index).getExtraInfo().putInt("adseq", index - playlistIndex + 1);
				adPodDur += playlist.get(index).getAdDurationInSeconds();
			}

			extra.putString("type", type);
			extra.putInt("numOfAds", adDurations.size());
			extra.putDouble("duration", adPodDur);
			extra.putBoolean("clientside", true);
			extra.putIntegerArrayList("durations", adDurations);
			AnvtLog.d(TAG, "Pod extra is " + extra);

			JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, extra);
		}

		bunny.putString("type", type);
		bunny.putString("companions", (companionAds != null) ? companionAds.toString() : "[]");
		bunny.putString("verifications", (adVerifications != null) ? adVerifications.toString() : "[]");
		bunny.putBoolean("clientside", true);

		bunny.putBoolean("isSkippable", isSkippable);
		bunny.putInt("skipOffset", offset);
		bunny.putInt("seq", currentPlayable.getExtraInfo().getInt("adseq"));
		bunny.putDouble("duration", currentPlayable.getAdDurationInSeconds());

		// Add clickthrough URL to put in the dialog box
		HashMap<String, ArrayList<String>> tracks = currentPlayable.getVast().getTrackers();
		ArrayList<String> clickThroughUrls = tracks.get("clickthrough");
		if(clickThroughUrls != null && clickThroughUrls.size() > 0) {
			bunny.putString("clickThroughURL", clickThroughUrls.get(0));
		}

		// Add clicktracking URLs
		ArrayList<String> clickTrackingURLs = tracks.get("clicktracking");
		if(clickTrackingURLs != null && clickTrackingURLs.size() > 0) {
			bunny.putStringArrayList("clickTrackingURL", clickTrackingURLs);
		}

		// Add ad icons loaded from VAST
		bunny.putString("icons", currentPlayable.getVast().getIconsJsonArrayString());
		JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, bunny);

	}

	/**
	 * Classifies the current ad by the content around it, skipping null entries: no content before
	 * means preroll, content on both sides means midroll, content only before means postroll. For
	 * [content, ad, content] at index 1 the result is midroll.
	 */
	private String getAdPositionType() {
		boolean contentBefore = false, contentAfter = false;
		for(int i = 0; i < playlist.size(); i++) {
			Playable p = playlist.get(i);
			if(p == null || p.isAd()) continue;
			if(i < playlistIndex) contentBefore = true;
			else if(i > playlistIndex) contentAfter = true;
		}
		if(!contentBefore) return "preroll";
		return contentAfter ? "midroll" : "postroll";
	}

	/**
	 * Looks up the track index for the language; only the ExoPlayer controller applies it through
	 * the UI manager. Returns true in every case.
	 */
	public boolean selectCaptionLanguage(String language) {
		int index = this.mediaPlayerManager.getTrackIndex(language);

		if(mediaPlayerManager instanceof ExoPlaybackController) {
			playerUIManager.setSelectedTextTrack(index);
		}

		return true;
	}

	/**
	 * Ignored while there is no playable or an ad plays, so the stored speed stays the last
	 * content choice.
	 */
	public void setPlaybackSpeed(float speed) {
		if (currentPlayable!= null && !currentPlayable.isAd()) {
			this.playbackSpeed = speed;
			this.mediaPlayerManager.setPlaybackSpeed(speed);
		}
	}

	public float getPlaybackRate() {

		if (mediaPlayerManager == null) {
			return -1;
		}

		return mediaPlayerManager.getBitrate();
	}

	/**
	 * Skipping follows the skippableAds setting: "ad" skips one ad, "pod" moves the index past the
	 * remaining adjacent ads. With [ad, ad, ad, content] at index 0, pod moves the index to 2 and
	 * the next advance plays the content at 3. A black screen covers the view while the next item
	 * loads.
	 */
	public boolean skipAd(){
		String skippableType = JalvilixConfig.getInstance().video.skippableAds;

		if(playlist != null && playlist.size() > 1){
			Playable curPlayable = playlist.get(playlistIndex);
			if(curPlayable != null && curPlayable.isVastAd()){
				if(JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("ad")){
					if (playerUIManager != null) {
						playerUIManager.showBlackScreen();
					}
					return publishAdSkipped();

				} else if(JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("pod")){
					if (playerUIManager != null) {
						playerUIManager.showBlackScreen();
					}
					while(playlistIndex + 1 < playlist.size() && playlist.get(playlistIndex + 1) != null && playlist.get(playlistIndex + 1).isAd()) {
						playlistIndex++;
					}
					return publishAdSkipped();
				} else {
					return false;
				}
			}
		}

		// Outside a client-side VAST ad in a multi-item playlist, the answer depends only on
		// whether the media player supports the configured skip type.
		if(JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("ad")
				|| JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("pod")){
			return mediaPlayerManager.supportsTrack(skippableType);
		} else {
			return false;
		}
	}

	/**
	 * Publishes the skip before advancing, so listeners see STREAMINFO_AD_SKIPPED ahead of the
	 * next item's events.
	 */
	private boolean publishAdSkipped(){
		JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_SKIPPED, null);
		return playNextItemInPlaylist2();
	}

	/**
	 * The old player is paused and closed, then replaced in the components list so lifecycle calls
	 * reach the new one. The index is stepped back by one so the following advance replays the
	 * current item, starting from its saved seekTo.
	 */
	private void swapPlayerManager(final AbstractMediaPlayer apm) {

		this.mediaPlayerManager.pause2();
		this.mediaPlayerManager.close();

		components.remove(this.mediaPlayerManager);

		this.mediaPlayerManager = apm;

		components.add(this.mediaPlayerManager);


		this.playlistIndex--;

		if(playlist != null) {
			playNextItemInPlaylist2();
		}
	}
}
