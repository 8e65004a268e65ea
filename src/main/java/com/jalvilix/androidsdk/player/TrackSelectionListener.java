/*
 * Callbacks naming how the caption picker closed: a track, None, or a backdrop tap.
 */
package com.jalvilix.androidsdk.player;

/**
 * Tells the owner of a {@link TrackSelectionFragment} how the caption track dialog was closed.
 */
public interface TrackSelectionListener {
    void onTrackSelected();

    void onNoneTrackSelected();

    void onDismissed();
}
