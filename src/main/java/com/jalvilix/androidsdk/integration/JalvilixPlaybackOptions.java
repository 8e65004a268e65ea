package com.jalvilix.androidsdk.integration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance, which returns a new object on every call rather than a shared
 * one.
 */
public class JalvilixPlaybackOptions {

	/**
	 * Only code in this package can set these flags; callers read them through isRetrying and
	 * isGoingToLive.
	 */
	protected boolean retrying = false; // flag set here to tell if we got here because we're retrying a url
	protected boolean goingToLive = false; // flag for if we retry the url because the content is going live

	public final JalvilixPlaybackOptionsContentInfo contentInfo = new JalvilixPlaybackOptionsContentInfo();

	public final JalvilixPlaybackOptionsVideoInfo videoInfo = new JalvilixPlaybackOptionsVideoInfo();

	public JSONObject customData = new JSONObject();

	public JSONObject chromecastUserData = new JSONObject();

	private JalvilixPlaybackOptions() { }

	public static JalvilixPlaybackOptions getInstance() {
		return new JalvilixPlaybackOptions();
	}

	/**
	 * Serializes contentInfo, videoInfo and both JSON blobs with an indent of one; autoplay is
	 * left out.
	 */
	@Override
	public String toString() {
		JSONObject res = new JSONObject();
		JSONObject contentInfo = new JSONObject();
		JSONObject videoInfo = new JSONObject();

		try {
			contentInfo.put("description", this.contentInfo.description);
			contentInfo.put("title", this.contentInfo.title);
			res.put("contentInfo", contentInfo);

			videoInfo.put("startFromInSec", this.videoInfo.startFromInSec);
			videoInfo.put("startFromEventId", this.videoInfo.startFromEventId);
			videoInfo.put("isMute", this.videoInfo.isMute);
			res.put("videoInfo", videoInfo);

			res.put("customData", customData);
			res.put("chromecastUserData", chromecastUserData);


			return res.toString(1);
		} catch (JSONException ignored) { /* should always be able to put these */ }

		// Reached only if a put throws; callers then get an empty string instead of JSON.
		return "";
	}

	/**
	 * Inner (non-static) classes, so each instance belongs to one JalvilixPlaybackOptions.
	 */
	public class JalvilixPlaybackOptionsContentInfo {
		public String description = "";
		public String title = "";
	}

	public class JalvilixPlaybackOptionsVideoInfo {
		public long startFromInSec = 0;
		public boolean isMute = false;
		public boolean autoplay = true;
		public String startFromEventId = "";
	}

	public boolean isRetrying(){
		return retrying;
	}

	public boolean isGoingToLive(){
		return goingToLive;
	}
}
