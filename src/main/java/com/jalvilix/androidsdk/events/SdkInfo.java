package com.jalvilix.androidsdk.events;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

/**
 * <p>
 * A class for sharing the global configuration of the SDK (API version, platform).
 *
 */

public class SdkInfo {

    public static final String SDK_NAME="ANVSDK Android";
    public static final String SDK_DISPLAY_NAME="Example Android SDK";
    public static final String PIXEL_URL = "https://player-health.example/pixel.png";
    public static final String HEALTH_CONFIG_URL = "https://player-health.example/healthanalytics-mobile.json";
    /**
     * Sent as player_type in health pixels.
     */
    public static final String PLATFORM = "android";
    /**
     * Reported to the health endpoint as player_version.
     */
    public static final String SDK_VERSION="6.3.1";

    public static final String GIT_COMMIT = "5ca7d2e93c70b5c1ba117a1b34951902e2d9ba50";

    /**
     * A listener interface for important events which happen inside the player.
     */

    public interface EventListener {
        /**
         * Called when an important event happens inside the player.
         * @param ev the event that happened.
         * @param extra a Bundle of extra data about the event.
         * @return whether the event has been handled.
         */

        boolean onEvent(PlayerEvent ev, Bundle extra);
    }

    /**
     * Identifies the type of Android device being used for playback.
     */

    public enum DeviceType {
        FIRE_TV ("fire_tv"),
        MOBILE  ("mobile");

        /**
         * Each constant carries the string that is sent as device_type, for example "fire_tv".
         */
        DeviceType(String str) {
            theType = str;
        }

        public String getValue() {
            return theType;
        }

        private String theType;


    }

    /**
     * Attempts to detect the type of device that the app is running on. Provides
     * us a standard way to identify the device based on model name or device features.
     *
     * @param context Context used to access the package manager.
     * @return  DeviceType enum constant value indicating the mapped device.
     */
    public static DeviceType detectDeviceType(final Context context) {

        // System feature name queried through the package manager.
        String FIRE_TV_FEATURE_HARDWARE = "amazon.hardware.fire_tv";
        // fire tv device model (AFTN)
        String FIRE_TV_MODEL = "AFTN";

        // determine Fire TV based on model and package manager

        if( Build.MODEL.matches(FIRE_TV_MODEL)
            || context.getPackageManager().hasSystemFeature(FIRE_TV_FEATURE_HARDWARE)) {
            return DeviceType.FIRE_TV;
        }

        // Any device that fails both checks, tablets included, is reported as mobile.
        return DeviceType.MOBILE;
    }


    public enum PlayerEvent {
        EVENT_MEDIA_PLAYER_TS,
        EVENT_INCOMING_CC_TEXT,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_AD_POD_END,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_UPDATE_BID,

        EVENT_SEEK_STARTED,

        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,

        SHOW_BLACK_SCREEN,
        EVENT_SLATE_START,
        EVENT_SLATE_END,

        EVENT_USER_DATA,
        EVENT_CHROMECAST_USER_DATA,
        EVENT_AD_FREE_POD,
        EVENT_NEW_EVENT,

        EVENT_INCOMING_VAST_AD,
        EVENT_VAST_CLICKED,
        EVENT_VAST_ICON_DISPLAYED,
        EVENT_VAST_ICON_CLICKED,

        REQUEST_GO_LIVE,
        REQUEST_RESTART_VIDEO_SESSION,
        REQUEST_VIDEO_FAILOVER,
        REQUEST_SEEK,

        SET_BITRATE,

        SHOW_CLICKTHROUGH_DIALOG,
        EVENT_DIALOG_DISMISSED,

        UPDATE_PLAY_PAUSE_ICON,

        REQUEST_TOGGLE_PP,
        EVENT_AD_25_PERCENT,
        EVENT_AD_50_PERCENT,
        EVENT_AD_75_PERCENT,
        EVENT_AD_COMPLETE,
        HANDLE_ADOBE_COMMAND,
        HANDLE_CONFIG_COMMAND,
        EVENT_STREAM_CHANGED,
        EVENT_JALVILIX_STREAM_METADATA_CHANGED,
        LOAD_REQUESTED,
        EVENT_STREAM_TIME,
        EVENT_CC_LOADED,
        EVENT_CC_AVAILABLE,

        // Chromecast Specific Events
        CHROMECAST_CAPTION_STATUS,
        CHROMECAST_METADATA_LOADED,
        CHROMECAST_PLAYING_START,
        CHROMECAST_VIDEO_STARTED,
        CHROMECAST_USER_PAUSE,
        CHROMECAST_USER_RESUME,
        CHROMECAST_VIDEO_COMPLETED,
        CHROMECAST_AD_BREAKS,
        CHROMECAST_AD_BREAK_STARTED,
        CHROMECAST_AD_STARTED,
        CHROMECAST_AD_COMPLETED,
        CHROMECAST_AD_BREAK_COMPLETED,
        CHROMECAST_SEEK_STARTED,
        CHROMECAST_SEEK_ENDED,
        CHROMECAST_RECEIVER_ERROR,

        EVENT_CC_CHANGE_BY_USER

    }

}
