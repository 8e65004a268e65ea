package com.jalvilix.androidsdk.integration.api;

import android.content.Context;

import androidx.annotation.FloatRange;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlayerSession;

import org.json.JSONObject;

/**
 * Playback control contract; initPlayer must run before any load call.
 */
public abstract class VideoAPI {

    // These are used to limit the rates that are used by the media player.
    public static final float MIN_PLAYBACK_SPEED = 0.5f;
    public static final float MAX_PLAYBACK_SPEED = 2.0f;

    /**
     * Binds the API with a player UI instance. Must be called before loading any video.
     *
     * @param context This will be the context used by the player
     * @param ui This is the player UI instance
     * @return true if successful initialized.
     */
    @SuppressWarnings("SameParameterValue")
    public abstract boolean initPlayer(Context context, JalvilixPlayerUI ui);

    /**
     * Load a video by MCP ID or by URL.
     *
     * @param handle ID or url by which the video is to be loaded
     * @param videoType the type of video being loaded
     */
    public abstract boolean load(String handle, JalvilixGlobals.VideoType videoType);

    /**
     * Load a video by MCP ID or by URL.
     *
     * @param handle ID or url by which the video is to be loaded.
     * @param videoType the type of video being loaded.
     * @param ima3uri The optional url of ima3 tag
     */
    public abstract boolean load(String handle, JalvilixGlobals.VideoType videoType, String ima3uri);

    /**
     * Load a video by MCP ID or by URL.
     *
     * @param handle ID or url by which the video is to be loaded.
     * @param videoType the type of video being loaded.
     * @param options the playback options.
     */
    public abstract boolean load(String handle, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions options);

    /**
     * Load a video by MCP ID or by URL.
     *
     * @param handle ID or url by which the video is to be loaded.
     * @param videoType the type of video being loaded.
     * @param options the playback options.
     * @param ima3uri The optional url of ima3 tag
     */
    public abstract boolean load(String handle, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions options, String ima3uri);

    /**
     * Load a video by MCP ID or by URL.
     *
     * @param handle ID or url by which the video is to be loaded.
     * @param videoType the type of video being loaded.
     * @param options the playback options.
     * @param isSSAI whether the stream uses server side ad insertion
     * @param adTagUrl The optional ad tag url
     */
    public abstract boolean load(String handle, JalvilixGlobals.VideoType videoType, JalvilixPlaybackOptions options, boolean isSSAI, String adTagUrl);

    /**
     *  Pause playback
     */
    public abstract boolean pause();

    /**
     * Resume playback
     */
    public abstract boolean resume();

    /**
     * Stop playback
     */
    public abstract boolean stop();

    /**
     *  Seek to a position, position is expected to be in milliseconds.
     */
    public abstract boolean seek(long position);

    /**
     *  Seek to a specified position in the stream based on percent.
     */
    public abstract boolean seek(int position);

    /**
     * Format 0.0 to 1.0 as playbackDuration;
     * for example, 0.5 = 1/2 of total playbackDuration or 0.8 = 4/5 of total playbackDuration
     */
    public abstract boolean seek(float position);

    /**
     * Set the volume of the content
     * @param volume the volume range from 0 to 1.0
     */
    public abstract boolean setVolume(float volume);

    /** Get the current volume of the content
     * @return the volume range from 0 to 1.0
     */
    public abstract float getVolume();

    /**
     *  Mute the content
     */
    public abstract boolean mute();

    /**
     *  Unmute the content
     */
    public abstract boolean unmute();

    /**
     *  Update session object with new information.
     */
    public abstract boolean updateSsaiSession();

    /**
     * Return the current status as a JSONObject.
     */
    public abstract JSONObject getStatus();

    /**
     * Get the current supported languages for captions.
     * @return array of the available languages
     */
    public abstract String [] getCaptionsLanguageList();


    /**
     * Set the language for the captions for the currently loaded video
     * @param language which caption language to use
     * @return true if the language was found and selected
     */
    public abstract boolean setCaptionsLanguage(String language);

    /**
     * Convert a content time into a stream time (including ads time).
     * @param streamtime the time on the content timescale.
     */

    public abstract double getStreamTimeFromContentTime(double streamtime);

    /**
     * Tune to the head point of a stream if it is currently playing a live stream.
     */
    public abstract boolean goLive();

    /**
     * Notify that new program metadata is available.
     *
     * @param metaData the metadata
     **/
    public abstract boolean newProgramMetadataAvailable(String metaData);

    /**
     *  Skip the current ad
     */
    public abstract boolean skipAd();

    /**
     * Return the video session object
     * @return PlayerSession object for video playback session.
     */
    public abstract PlayerSession getVideoSession();

    /**
     *  Return the currently playing video type.
     */
    public abstract JalvilixGlobals.VideoType getCurrentPlayingVideoType();

    /**
     * Allows speeding up or slowing down playback of a video
     *
     * @param playbackRate on an acceptable range of [MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED]
     * @throws IndexOutOfBoundsException if @playbackRate is not in the defined range.
     */
    public abstract void setPlaybackRate(@FloatRange(from  = MIN_PLAYBACK_SPEED, to = MAX_PLAYBACK_SPEED) final float playbackRate) throws IndexOutOfBoundsException;

    /**
     * View current video playback speed
     */
    public abstract float getPlaybackRate();

    /**
     * To update playback options after videoSession was initialized
     *
     * @param aPlaybackOptions This will configure playback option.
     * @return true if aPlaybackOptions was set properly.
     */
    public abstract boolean updatePlaybackOptions(JalvilixPlaybackOptions aPlaybackOptions);


}
