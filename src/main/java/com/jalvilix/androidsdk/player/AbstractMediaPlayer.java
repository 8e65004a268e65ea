/*
 * Shared base for media players that keeps a coarse playback state (Idle, Ready, Playing, Paused)
 * together with buffering, error and stall counters, volume, track names and weak references to ad
 * helpers, and declares the playback operations a concrete player must supply. startEventThread
 * runs a background loop that calls the subclass's updateProgress every POLL_INTERVAL_MS until
 * close() marks the lifecycle closed. Because of that loop, updateProgress runs off the caller's
 * thread. reset() clears the per-item counters and returns to Idle, and subclasses extend it.
 */
package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.AdViewProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for all media player implementation.
 */
public abstract class AbstractMediaPlayer extends PlayerLifecycle
{
    private static final String TAG = AbstractMediaPlayer.class.getSimpleName();
    /**
     * Length of one event-loop tick; subclasses turn millisecond thresholds into tick counts by
     * dividing by it, so 1000 ms is 5 ticks.
     */
    public static final int POLL_INTERVAL_MS = 200; // ms
    protected static final int TIMEOUT_MS = 60000;
    protected enum PlayerState {
        Idle,       // nothing is playing
        Ready,      // after prepare, before starting to play
        Playing,    // once start() has been called
        Paused,     // goes to this state after pause() has been called, after playing state
    }
    /**
     * Starts Idle; setState logs every transition before assigning, which makes the log the record
     * of state changes.
     */
    protected PlayerState state = PlayerState.Idle;
    protected Thread eventThread;

    protected boolean buffering;
    protected boolean inError;
    protected boolean looping;
    /**
     * Both counters are measured in poll ticks, not milliseconds, and reset() sets them back to
     * zero.
     */
    protected int bufferingTicks = 0;
    protected int stallTicks = 0;
    protected float volume = 1.0f;

    protected List<String> trackNames = new ArrayList<>();
    /**
     * Held weakly so this player does not keep the ad loader or view provider alive; get() returns
     * null once they are collected.
     */
    protected WeakReference<AdsLoader> adsLoaderRef;
    protected WeakReference<AdViewProvider> adViewProviderRef;

    protected void setState(PlayerState newState, String reason)
    {
        AnvtLog.d(TAG, "Set state: " + this.state + " -> " + newState + "\t " + reason);
        state = newState;
    }

    protected void startEventThread()
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                long notifiedCount = 0;
                // isClosed is checked both before and after the sleep, so a close that lands
                // during the sleep ends the loop without one more updateProgress call; an
                // interrupt only cuts the sleep short and cannot stop the loop.
                while (!isClosed()) {
                    try
                    {
                        Thread.sleep(POLL_INTERVAL_MS);
                    }
                    catch (InterruptedException ignored) {}
                    if (isClosed()) {
                        AnvtLog.d(TAG, "Stopping periodic event handler.");
                        break;
                    }
                    if (state == PlayerState.Idle)
                    {
                        // notifiedCount only grows while Idle, so this logs once every 100 idle
                        // ticks, which is every 20 seconds at 200 ms per tick.
                        if (notifiedCount % 100 == 0) {
                            AnvtLog.d(TAG, "Waiting in state: " + state);
                        }
                        notifiedCount++;
                    }
                    // Called on every tick, Idle included; the subclass decides which states to
                    // skip.
                    updateProgress();
                }
                AnvtLog.d(TAG, "Stopped periodic event handler.");
            }
        };
        eventThread = new Thread(r);
        eventThread.setName("MediaPlayerAbstraction");
        eventThread.start();
    }

    protected PlayerState getState() {
        return state;
    }

    @Override
    protected void close() {
        try {
            if (eventThread != null) {
                // Waits at most 10 ms; the closed flag is only set afterwards by super.close(),
                // and the loop then stops at its next isClosed check.
                eventThread.join(10);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.close();
    }

    /**
     * Resets the video to end it gracefully.
     */
    public void reset()
    {
        // After close only an error is logged and the flags stay as they were.
        if (isClosed()) {
            AnvtLog.e(TAG, this.getClass() + " is called after being closed.");
            return;
        }
        this.inError = false;
        buffering = false;
        stallTicks = 0;
        bufferingTicks = 0;
        trackNames.clear();
        setState(PlayerState.Idle, "resetComponent()");
    }

    public String[] getTracks()
    {
        // Returns a new array, empty when no track names are stored, so callers cannot change
        // trackNames through it.
        return trackNames.toArray(new String[trackNames.size()]);

    }

    public void setLooping(boolean loop)
    {
        this.looping = loop;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public float getVolume()
    {
        return volume;
    }

    public abstract boolean load(Playable playable);
    public abstract boolean play();
    public abstract boolean pause2();
    public abstract boolean resume2();
    public abstract boolean stop2();

    //in milli-seconds
    public abstract long getDuration();
    public abstract long getPosition(); //in milli-seconds

    public abstract boolean seek(long millis);
    public abstract boolean setVolume(float volume);
    public abstract boolean mute();
    public abstract boolean unmute();
    public abstract double toAdjustedTime(double val);
    public abstract void updateProgress();
    public abstract boolean supportsTrack(String trackType);
    public abstract int getTrackIndex(String trackName);
    public abstract float getBitrate();
    public abstract void setPlaybackSpeed(float val);
    public abstract JSONObject getDiagnostics();


    public void setAdsLoader(AdsLoader adsLoader) {
        adsLoaderRef = new WeakReference<>(adsLoader);
    }
    public void setAdViewProvider(AdViewProvider adViewProvider) {
        adViewProviderRef = new WeakReference<>(adViewProvider);
    }

    /**
     * Default does nothing; subclasses may override it to react to a playlist item change.
     */
    public void onItemChanged(MediaItem mediaItem, Playable playable) { }
}
