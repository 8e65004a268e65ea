/*
 * Declares one listener method and the closed set of event kinds it can receive; the receiver
 * tells events apart only by the UIEvent value.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Receives the events raised by the player's views (control bar, video view, captions). The
 * bundle carries the event's extras, or is null when there are none.
 */
public interface UICallback {

    /**
     * Nothing here ties a constant to its bundle keys; those are set where each event is raised.
     */
    enum UIEvent {
        PLAY_BUTTON_CLICK,
        GO_LIVE_REQUEST,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        CONTROL_BAR_AUTO_HIDE_CHANGED,
        UI_INTERRACT,
        SEEK_REQUEST,
        DIALOG_DISMISSED,
        SWIPE,
        VIDEO_VIEW_CLICK,
        OVERLAY_BUTTON_CLICK,
        VIDEO_VIEW_ENTER_KEY_PRESS,
        CC_TRACK_SELECTED_BY_USER,
        CC_TRACK_SELECTED,
        CC_TRACK_SELECTED_NONE,
        WHY_THIS_AD_CLICK,
        CC_SETTINGS_OPEN,
        SET_BITRATE_REQUEST
    }

    void onUIEvent(UIEvent uiEvent, Bundle bundle);
}
