/*
 * Adapts a Google VR video view to the player base class. load() resets and asks the view to load
 * a URL, and the view's listener then moves Idle to Ready, applies any pending seek and publishes
 * SDK events. The view gives no "started playing" callback, so the inherited poll thread calls
 * updateProgress every 200 ms: it promotes Ready to Playing once the position passes 40 ms,
 * detects buffering and stalls from an unchanged position, and publishes playhead events. Public
 * player methods are synchronized on the instance, so a poll tick does not interleave with them.
 * seekTarget carries a seek that was requested before the player reached Ready.
 */
package com.jalvilix.androidsdk.player;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONObject;

/**
 * Media player backed by a Google VR video view.
 */
public class VrVideoPlayer extends AbstractMediaPlayer
{
    private static final String TAG3 = VrVideoPlayer.class.getSimpleName();
    private VrVideoView videoView;
    /**
     * Position seen on the previous poll tick; a value of 0 is treated as "no sample yet", and
     * reset() does not clear it.
     */
    private long lastPosition;
    /**
     * Pending seek position in milliseconds, with -1 meaning none; the Java default is 0, not -1,
     * so the first onLoadSuccess calls seek(0), which then sets it to -1.
     */
    private long seekTarget;
    /**
     * Set by load and cleared by reset; while it is null getDuration returns 0.
     */
    private Playable currentPlayable;

    public VrVideoPlayer(VrVideoView vv)
    {
        this.videoView = vv;
        videoView.setInfoButtonEnabled(false);

        VrVideoEventListener videoListener = new VrEventListener();
        videoView.setEventListener(videoListener);
        // Started last, after videoView and its listener are set, because the loop's
        // updateProgress dereferences videoView.
        startEventThread();//super class
    }

    private class VrEventListener extends VrVideoEventListener
    {
        public void onLoadSuccess()
        {
            if (isClosed())
            {
                AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
                return;
            }
            // Only the load success that follows load() while Idle counts; in any other state the
            // callback changes nothing.
            if ( state != PlayerState.Idle) {
                AnvtLog.w(TAG3, "MediaPlayerAbstraction::onLoadSuccess() but state is not MediaPlayerState.Idle! It was " + state);
                return;
            }
            setState(PlayerState.Ready, "onLoadSuccess()");
            // check if a seek target needs to go
            if (seekTarget >= 0)
            {
                // The state is now Ready, so seek() reaches videoView.seekTo; setting -1
                // afterwards also drops the target when seek() returned false.
                seek(seekTarget);
                seekTarget = -1;
            }
            // Published after the pending seek has been issued.
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, null);
        }

        public void onLoadError(String errorMessage)
        {
            // The load-error type's ordinal becomes the err_what value of the published error.
            fireError2(errorMessage, ExoPlaybackController.PlayerErrorType.LoadError.ordinal());
        }

        public void onClick()
        {
            if (isClosed())
            {
                AnvtLog.e(TAG3, "onClick is called after being closed.");
                return;
            }
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, null);
        }

        public void onNewFrame()
        {
        }

        public void onCompletion()
        {
            if (isClosed())
            {
                AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
                return;
            }
            // Ignored when already Idle, for example after stop2() or an error has moved the
            // player to Idle.
            if (state == PlayerState.Idle)
            {
                AnvtLog.e(TAG3, "onCompletion() is ignored since we are in Idle state.");
                return;
            }
            setState(PlayerState.Idle, "onCompletion()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
        }
    }

    //in milli-seconds
    @Override
    public synchronized long getDuration()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return 0;
        }
        if (videoView == null || currentPlayable == null) return 0;
        // consider only when in the following states
        if ( EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state) ) {
            // The view is only queried once a video has loaded; Idle reports 0.
            return videoView.getDuration();
        } else {
            return 0;
        }
    }

    //in milli-seconds
    @Override
    public synchronized long getPosition()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return 0;
        }
        // In other states the view's value is returned as is; updateProgress treats -1 as no
        // position available.
        return state == PlayerState.Idle ? 0 : videoView.getCurrentPosition();
    }

    public double toAdjustedTime(double val)
    {
        // Returns -1 whatever the input.
        return -1;
    }

    @Override
    /**
     * Mute playback.
     */
    public synchronized boolean mute()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // The volume field is left unchanged so unmute() can restore it.
        videoView.setVolume(0);
        return true;
    }

    @Override
    /**
     * Unmute playback.
     */
    public synchronized boolean unmute()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Restores the last value given to setVolume, 1.0 by default.
        videoView.setVolume(volume);
        return true;
    }

    @Override
    /**
     * Set a new volume.
     */
    public synchronized boolean setVolume(float volume)
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Stored so unmute() can restore it; setVolume(0) stores 0, and a later unmute() then
        // stays silent.
        this.volume = volume;
        videoView.setVolume(volume);
        return true;
    }

    public synchronized void onPause()
    {
        // Parent hooks run first; after close only an error is logged and rendering is left as it
        // was.
        super.onPause();
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return;
        }

        videoView.pauseRendering();
    }

    public synchronized void onResume()
    {
        super.onResume();
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return;
        }
        videoView.resumeRendering();
    }


    public boolean supportsTrack(String tt)
    {
        // This player reports no track support, so no track switching is attempted.
        return false;
    }

    @Override
    public float getBitrate() {
        // -1 because the view reports no bitrate.
        return -1;
    }

    public int getTrackIndex(String trackName)
    {
        return 0;
    }

    @Override
    /**
     * Returns diagnostic info.
     */
    public JSONObject getDiagnostics()
    {
        return new JSONObject();
    }

    public void setPlaybackSpeed(float speed)
    {
    }

    @Override
    public synchronized boolean pause2()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Only pauses from Playing; Ready and Paused return false.
        if (state == PlayerState.Playing)
        {
            videoView.pauseVideo();
            setState(PlayerState.Paused, "pause()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
        AnvtLog.e(TAG3, "Pause video has failed for the current state: " + state);
        return false;
    }

    @Override
    /**
     * Current fetches the position in a playback and updates respective states.
     */
    public synchronized void updateProgress()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return;
        }

        // Nothing is tracked while Idle, so the counters keep their values until playback state
        // changes.
        if (state == PlayerState.Idle) return;
        long currPosition = videoView.getCurrentPosition();
        // An unavailable position skips the tick without touching lastPosition or the counters.
        if (currPosition == -1)
        {
            return;
        }

        // Since 0 marks "no sample", every tick at position 0 re-seeds instead of counting as a
        // frozen position.
        if (lastPosition == 0) // first tick
        {
            lastPosition = currPosition;
            bufferingTicks = 0;
        }
        else
        {
            // The Paused terms cancel out, so this is true only while Playing, with the position
            // unchanged and buffering not yet reported; for example two Playing ticks both at 5000
            // ms give bufferingTicks 1.
            boolean isBuffering = state != PlayerState.Paused && ( lastPosition == currPosition  && !buffering && ( state == PlayerState.Playing || state == PlayerState.Paused) );
            if (isBuffering)
            {
                bufferingTicks++;
                // Five ticks of 200 ms is one second of frozen position before BUFFERING_STARTED,
                // and the counter restarts for the next episode.
                if (bufferingTicks >= 5) // 1 second
                {
                    buffering = true;
                    bufferingTicks = 0;
                    Bundle b = new Bundle();
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, b);
                }
            }
            else if (buffering && lastPosition != currPosition)
            {
                // Once buffering has been reported, any movement of the position ends it and
                // publishes BUFFERING_COMPLETED.
                bufferingTicks = 0;
                buffering = false;
                Bundle b = new Bundle();
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, b);
            }
            else
            {
                // Moving, paused or already-buffering ticks clear the count, so only consecutive
                // frozen ticks reach the threshold.
                bufferingTicks = 0;
            }

            // Like buffering, stall counting runs only while Playing, so a position that stays
            // put during a pause does not count toward the stall error.
            if ( state == PlayerState.Playing && lastPosition == currPosition )
            {
                stallTicks++;
                // The threshold is in ticks, found by integer division: a 10000 ms setting gives
                // 50, so the error fires on the 51st consecutive frozen Playing tick, about 10.2
                // s; this keeps counting while buffering is reported.
                if (stallTicks > JalvilixConfig.getInstance().video.playerStallThresholdMs / POLL_INTERVAL_MS){
                    // fireError2 moves the player to Idle, and the return skips both the
                    // lastPosition update and the playhead event.
                    fireError2("Stalled too long", -4);
                    return;
                }
            }
            else if (lastPosition != currPosition && stallTicks > 0)
            {
                AnvtLog.e(TAG3, "Err count reset");
                // The position moved again, so an earlier stall run no longer counts.
                stallTicks = 0;
            }

            // Saved for comparison on the next tick.
            lastPosition = currPosition;
        }

        // This check is how Ready becomes Playing, since play() leaves the state at Ready: it
        // needs the view to report at least 40 ms and no pending seek, and it also runs on the
        // first tick.
        if (state == PlayerState.Ready && currPosition >= 40)
        {
            if (seekTarget < 0)
            {
                setState(PlayerState.Playing, "start()");
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            }
        }
        else if (state == PlayerState.Playing && !buffering)
        {
            // Playhead events go out only while Playing and not buffering; ts and position carry
            // the same value.
            Bundle b = new Bundle();
            b.putLong("ts", currPosition);
            b.putLong("position", currPosition);
            b.putLong("duration", videoView.getDuration());
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, b);
        }
    }

    @Override
    public synchronized void reset()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return;
        }
        // Cleared before the parent reset, which also returns the state to Idle and clears
        // inError.
        currentPlayable = null;
        super.reset();
    }

    public synchronized boolean load(Playable playable)
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Clears the error flag, counters and track names and moves to Idle, so a previous error
        // no longer blocks new error reports.
        reset();
        currentPlayable = playable;
        String url = playable.getCurrentPlayURL().toString();
        Playable.MediaFormat format = playable.getFormat();
        // currentPlayable is already set when an unsupported format is rejected here.
        if (format == null || format == Playable.MediaFormat.NULL)
        {
            AnvtLog.e(TAG3, "Unsupported video format at " + url);
            return false;
        }
        else
        {
            VrVideoView.Options o = new VrVideoView.Options();
            // M3U8 is loaded as HLS; any other format keeps the view's default input format.
            if (format == Playable.MediaFormat.M3U8) o.inputFormat = VrVideoView.Options.FORMAT_HLS;
            Uri uri = Uri.parse(url);
            AnvtLog.d(TAG3, "lastRequestedPlayURL: " + url);
            try
            {
                videoView.loadVideo(uri, o);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // On IOException the state stays Idle from the reset above, so onLoadSuccess is
                // the only way on to Ready.
                return false;
            }
            // Stays Idle until the view's onLoadSuccess moves it to Ready.
            setState(PlayerState.Idle, "prepare()");
        }
        return true;
    }

    @Override
    public synchronized boolean resume2()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Only resumes from Paused; every other state returns false.
        if (state == PlayerState.Paused)
        {
            videoView.playVideo();
            setState(PlayerState.Playing, "resume()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
        AnvtLog.e(TAG3, "Resume video has failed for the current state: " + state);
        return false;
    }

    @Override
    public synchronized boolean play()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Starts the view only from Ready and leaves the state there; updateProgress later moves
        // it to Playing.
        if (state == PlayerState.Ready)
        {
            videoView.playVideo();
            // If a seek is still pending, the screen is blacked out before seeking so the old
            // position is not shown.
            if (seekTarget != -1)
            {
                //block screen until the new position arrives
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.SHOW_BLACK_SCREEN, new Bundle());
                videoView.seekTo(seekTarget);
            }
            return true;
        }
        AnvtLog.e(TAG3, "Start video has failed for the current state: " + state);
        return false;
    }

    @Override
    public synchronized boolean stop2()
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Any loaded state can stop; the view is only paused, and the isStopped flag separates
        // this VIDEO_ENDED from natural completion, which sends no bundle.
        if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state))
        {
            videoView.pauseVideo();
            setState(PlayerState.Idle, "stop()");
            Bundle b = new Bundle();
            b.putBoolean("isStopped", true);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, b);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
        AnvtLog.d(TAG3, "Stop is ignored. Current state: " + state);
        return false;
    }

    @Override
    public synchronized boolean seek(long seekPosition)
    {
        if (isClosed())
        {
            AnvtLog.e(TAG3, this.getClass() + " is called after being closed.");
            return false;
        }
        // Stored first so a seek requested before Ready stays pending: seek(30000) while Idle
        // returns false, and onLoadSuccess later seeks to 30000.
        seekTarget = seekPosition;
        try
        {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state))
            {
                videoView.seekTo(seekPosition);
                // Applied directly, so nothing stays pending.
                seekTarget = -1;
                return true;
            }
        }
        catch (IllegalStateException ex)
        {
            // The target stays stored when the view throws.
            return false;
        }

        AnvtLog.e(TAG3, "Seek video has failed. state: " + state);
        return false;
    }

    private void fireError2(String desc, int where)
    {
        // Only the first error is reported; reset(), which load() calls, clears inError.
        if (inError)
        {
            AnvtLog.e(TAG3, "Ignoring error as we are already in error state!");
            return;
        }
        inError = true;
        if (videoView != null) videoView.pauseVideo();
        setState(PlayerState.Idle, "fireError()");
        Bundle b = new Bundle();
        // err_what holds the caller's code (-4 for a stall, the load-error ordinal for load
        // failures); err_extra is always -1 and canRetry always true.
        b.putInt("err_what", where);
        b.putInt("err_extra", -1);
        b.putString("message", desc);
        b.putBoolean("canRetry", true);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, b);
    }


}
