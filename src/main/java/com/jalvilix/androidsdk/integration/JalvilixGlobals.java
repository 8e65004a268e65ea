package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

public class JalvilixGlobals {

	//Video event types to inform the user once player is created. Can be used to populate
	// video and any other player related metrics.
	public enum VideoEvent {
		VIDEO_PREPARED,           // Emitted when player is ready to start playback - param: eventType = VIDEO_PREPARED
		VIDEO_PLAYHEAD,           // Emitted during playback and it contains playhead position in milliseconds - param: eventType = VIDEO_PLAYHEAD
		VIDEO_STARTED,            // Triggered when playback starts - param: eventType = VIDEO_STARTED
		VIDEO_PAUSED,             // Triggered when playback pauses - param: eventType = VIDEO_PAUSED
		VIDEO_RESUMED,            // Triggered when playback resumes - param: eventType = VIDEO_RESUMED
		VIDEO_ENDED,              // This event tells us that playback has come to completion. - param: eventType = VIDEO_ENDED
		VIDEO_BUFFERING_COMPLETED,// This event to notify the completion of video buffering. - param: eventType = VIDEO_BUFFERING_COMPLETED
		VIDEO_BUFFERING_STARTED,  // This event to notify the start of video buffering - param: eventType = VIDEO_BUFFERING_STARTED
		VIDEO_PLAYBACK_ERROR,     // Video Playback Failes with error message - param: eventType = VIDEO_PLAYBACK_ERROR,
		VIDEO_PLAYLIST_COMPLETED, // Event to notify playlist completion - Included parameter is a playlist name. - param:  eventType = VIDEO_PLAYLIST_COMPLETED,
		VIDEO_BITRATE_CHANGED,    // Fired when player bitrate changes - parameters are: {'bitrate': int bitrate, 'reason': String reason}
		VIDEO_MUTED,              // Fired when player is muted
		VIDEO_UNMUTED,            // Fired when player is unmuted
		VIDEO_VOLUME_CHANGED,     // Fired when player is changing volume - paramater is: {'volume': float volume)
		VIDEO_CC_AVAILABLE,		  //	Fired when subtitles/cc is available - parameters are: {'cc': HashMap<String, String> of subtitles with language code and url}
		STREAMINFO_CONTENT_STARTED,//	Used to inform player that MainContent will start playing.
		STREAMINFO_ADPOD_LIST,    // Info on coming Ad PODs
		STREAMINFO_ADPOD_STARTED,
		STREAMINFO_AD_STARTED,
		STREAMINFO_AD_SKIPPED,
		IMA_AD_BREAK_READY,     // IMA: Sent when an ad break is ready and provides a list of ad cue points - paramater is: List<Float> (of ad cue points measured by seconds)
		IMA_AD_TAPPED,          // IMA: Sent when an ad is clicked
		IMA_AD_SKIPPED,         // IMA: Sent when a skippable ad is skipped
		IMA_AD_PROGRESS,        // IMA: Sent with IMA ad progress
		IMA_AD_BUFFERING,       // IMA: Sent when an ad has begun playback and while it is buffering
		IMA_AD_BREAK_STARTED,   // IMA: Sent when an ad break has started and provides related information - paramater is: Ad object
		IMA_AD_BREAK_ENDED,     // IMA: Sent when an ad is finished playing and provides related information - paramater is: Ad object
		IMA_AD_PERIOD_STARTED,

		IMA_AD_PERIOD_ENDED,
		STREAMINFO_SLATE_STARTED,
		CHROMECAST_CONNECTED,   // Chromecast events
		CHROMECAST_CUSTOM_DATA_RECEIVED,
		CHROMECAST_DEVICE_SESSION_ESTABLISHED,
		CHROMECAST_DISCONNECTED,
		CHROMECAST_ERROR,
		VIDEOVIEW_TABBED,   // Video view events
		VIDEOVIEW_WHY_THIS_AD_CLICKED,
		VIDEOVIEW_AD_ICON_DISAPLAYED,
		VIDEOVIEW_SIZE_CHANGED,
		VIDEOVIEW_SWIPED,
		VIDEOVIEW_FULLSCREEN_ON_REQUESTED,
		VIDEOVIEW_FULLSCREEN_OFF_REQUESTED,
		REQUEST_SESSION_RESTART, // Requested session restart event.
		VIDEO_WVTT_CC_AVAILABLE // Availability of closed captions from manifest.
	}

	//Event types used by listener to inform the user on anything not related to player.
	public enum DataEvent {
		SDK_READY,                  // Emitted when SDK is first loaded and is ready to call APIs.
		NEW_PROGRAM_WILL_START,     // Event to inform consumers that a new program is about to be loaded - param: string pid
		NEW_PROGRAM_METADATA,       // Emitted when new metadata has been loaded for a program play and it contains metadata and ad pod list
		NEW_BEACON_INFO,            // Analytics informations
		VIDEO_LOAD_STARTED,         // This is to notify video load started.
		AD_LOADED,                  // Emitted when a new ad plays and contains ad information (length, etc.) - params: Ad object
		VIDEO_LOAD_SUCCESS,         // This is to notify video load succeeded.
		VIDEO_LOAD_FAILURE,         // This is to notify video load Failed - param: {desciption: String desciption, code: int statusCode}
		AD_FAILURE,                 // Emitted when an ad fails - params: Ad object
		VIDEO_FAILOVER_SUCCESS,
		VIDEO_FAILOVER_FAILURE,
		AUTHZ_ERROR,                // When TVE authorization fails- param: : Json object which is passed back from authorization provider.
		MCP_FEED_READY,
		NEW_STREAM_TIME_INFO,
		OFFLINE_VIDEO_DOWNLOAD_REMOVED,	// called when offline video download has been removed successfully
		OFFLINE_VIDEO_DOWNLOAD_FAILED, 	// called when offline video download has failed
		OFFLINE_VIDEO_DOWNLOAD_EVENT 	// called when offline video download has been started or ongoing
	}

	//AuthZ and  other errors used by listener to inform user of various authorization errors.
	public enum AuthZError {
		AUTHZ_BACKEND_FAILURE,  // Could not communicate with TVE backend (for example, invalid endpoint).
		AUTHZ_TVE_HOME_ZIP,     // User is not in the authorized home zip.
		AUTHZ_TVE_GEO_ZIP,      // User is not in the authorized geo zip.
		AUTHZ_DEVICE_RESTRICTION  // Device is not allowed to play video or stream.
	}

	//Video load failure types
	public enum VideoLoadFailureType {
		JALVILIX_HOMEZIP_RESTRICTION(-201), // Used when mcp returns homezip authorization errors.
		JALVILIX_GEOZIP_RESTRICTION(-202),  //  Used when mcp returns geozip authorization errors.
		JALVILIX_MVPD_RESTRICTION(-203),    // Used when mcp returns mvpd authorization errors.
		JALVILIX_CHANNEL_RESTRICTION(-204), // Used when mcp returns channel authorization errors.
		JALVILIX_DEVICE_RESTRICTION(-205),  // Used when mcp returns device authorization errors.
		BACKEND_ERROR(-401),              // Used when mcp backend fails for any reason.
		DEVELOPER(-301),                 // Used when developer or SDK User sends an empty object/array.
		NETWORK_FAILURE(-999), // Used when there are network errors at the start of video.
		/**
		 * GENERIC is the fallback when no more specific type applies.
		 */
		GENERIC(-1); // Used when there was an error playing the content, but not covered by another type.

		/**
		 * Always overwritten by the constructor, so the zero default is never seen.
		 */
		private int value = 0;

		VideoLoadFailureType(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	//Listener for events not related to the player.
	public interface JalvilixDataEventListener {
		/**
		 * Called from the SDK's event worker, not from the caller's thread.
		 */
		boolean onDataEvent(JalvilixGlobals.DataEvent dataEvent, String dataParamType, Bundle dataBundleParam);
	}

	//Listener for player related video events.
	public interface JalvilixVideoEventListener {
		/**
		 * Like data events, video events reach this listener from the SDK's executor thread.
		 */
		boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle param);
	}

	// Different types of videos that can be loaded
	public enum VideoType {
		VIDEO_TYPE_MCP,
		VIDEO_TYPE_MCP_OFFLINE,
		VIDEO_TYPE_MCP_DIRECT,
		VIDEO_TYPE_URL
	}
}
