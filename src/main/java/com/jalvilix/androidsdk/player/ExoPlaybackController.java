/*
 * Runs one ExoPlayer for the SDK's Idle, Ready, Playing and Paused state machine, and turns calls
 * such as load, play, pause2, seek and stop2 into player actions and JalvilixSDK events. load()
 * works out the final play URL, the live start offset, the session id, the CDN provider and an
 * optional server-side ad session, then startPlayback() builds the player. onItemChanged() builds
 * it from a MediaItem instead. Every player action runs on the main looper, and other threads read
 * player values through FutureTasks that wait at most TASK_TIMEOUT_MS. Nested listeners turn
 * player, analytics and ad-session callbacks into state changes, while updateProgress() polls the
 * playhead for buffering, stalls and playhead events.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.impl.JalvilixMediaCache;
import com.jalvilix.androidsdk.player.hls.AdMasterPlaylistLoader;
import com.jalvilix.androidsdk.player.hls.AdSessionListener;
import com.jalvilix.androidsdk.player.hls.PlaylistParser;
import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.Playable.MediaFormat;
import com.jalvilix.androidsdk.player.playlist.PlaylistMetadataFetcher;
import com.jalvilix.androidsdk.util.ANVUtilityFunctions;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixHttpDataSource;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.AnvtProfiler;
import com.jalvilix.androidsdk.util.VastAd;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.EventStream;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.util.XmlPullParserUtil;
import com.google.android.exoplayer2.video.VideoSize;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExoPlaybackController extends AbstractMediaPlayer {

    private static final String TAG2 = ExoPlaybackController.class.getSimpleName();
    /**
     * Two worker threads. handleDashPeriodChange() publishes DASH period metadata on them so that
     * parsing and publishing happen off the player callback thread. close() shuts the pool down,
     * so tasks queued earlier still run but no new ones are accepted.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Longest wait, in milliseconds, for each cross-thread FutureTask read. On timeout each caller
     * falls back: 0 for durations, -1 for positions, and the last cached value for isPlayingAd().
     */
    private static final int TASK_TIMEOUT_MS = 200;
    /**
     * Held weakly so the controller does not keep the Context reachable. get() is called when a
     * player is built and in onVideoSizeChanged().
     */
    private final WeakReference<Context> contextRef;
    /**
     * Built with the no-argument Handler constructor, so it belongs to the looper of the thread
     * that constructed the controller. Media source event listeners are delivered through it,
     * while player work is posted to the main looper explicitly.
     */
    private final Handler mainHandler;
    private final JalvilixSurfaceView surfaceView;
    /**
     * Label stem for text tracks that have no language. onTracksChanged() appends a group index or
     * a running counter to it.
     */
    private final String subtitleLabelPrefix;

    private DefaultBandwidthMeter bandwidthMeter;
    private DefaultTrackSelector trackSelector;
    private DataSource.Factory dataSourceFactory;
    /**
     * Upstream of the cache chain built in onItemChanged(). startPlayback() uses dataSourceFactory
     * instead, so it reads without the cache.
     */
    private DataSource.Factory jalvilixDataSourceFactory;
    private DataSource.Factory cacheDataSourceFactory;

    /**
     * Created, used and released only inside runnables posted to the main looper. Posted tasks
     * null-check it again because reset() may already have released it, and other threads read it
     * only through FutureTasks.
     */
    private ExoPlayer player;
    private PlayerEventListener playerListener;
    private Playable currentPlayable;
    /**
     * Play URL of the Playable that was first loaded. It is kept while the same Playable object is
     * reloaded, so each live seek rebuilds from it.
     */
    private URL originalPlayUrl;

    /**
     * Scratch period reused by getCurrentPositionMs(), so each poll avoids a new allocation. Only
     * the main looper uses it.
     */
    private Timeline.Period tmpPeriod = new Timeline.Period();
    /**
     * Start of the DASH period whose metadata was published last. reset() puts it back to 0, and
     * handleDashPeriodChange() publishes only when period.startMs differs from it.
     */
    private long lastPeriodStartMs = 0;

    /**
     * Server-side ad session. While it is non-null, duration, position and seeks go through it
     * rather than the player, and onMetadata() skips GEOB and emsg entries.
     */
    private StreamTracker adSession;
    /**
     * Holds the stream id, CDN ad id, content id and VAST state that metadata is compared against.
     * Each reset() replaces it with a fresh AdTracker.
     */
    private AdTracker metadataState;

    /**
     * Playhead in ms taken from the last onAdPlayhead() callback. getPosition() returns it,
     * without asking the player, while an ad session exists.
     */
    private long adPlayheadMs;
    /**
     * Position seen at the previous updateProgress() poll. A negative value means there is no
     * sample yet, so the next poll only records a baseline.
     */
    private long lastPlayheadMs;
    /**
     * Decoded video size from onVideoSizeChanged(). reset() sets it back to -1.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Fitted size of the video inside the view, computed in onVideoSizeChanged(). reset() does not
     * clear it.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Live content position in ms. load() seeds it from the seekTo extra and updateProgress()
     * moves it by each playhead change; values of 0 or less mean no offset is tracked. Example:
     * seeded at 120000, a poll that moves from 5000 to 5200 makes it 120200.
     */
    private long contentTimeOffsetMs;

    /**
     * Set when a player is built and cleared on ready, on end, or on the load timeout. Together
     * with prepareStartMs it lets updateProgress() report a load that takes longer than
     * playerLoadThresholdMs.
     */
    private boolean preparing = false;
    private long prepareStartMs = -1;
    /**
     * pause2() records the pause time and whether the item was live. shouldSuspendPlayback() uses
     * both to stop a live stream after a long pause.
     */
    private long pausedAtMs = -1;
    private boolean wasLiveBeforePause = false;
    /**
     * True while a long-paused live stream is stopped. resumeSuspendedPlayback() clears it.
     */
    private boolean suspended = false;
    /**
     * Last answer read by isPlayingAd(). It is returned again when a later read fails or times
     * out.
     */
    public Boolean isAdPlaying = false;

    /**
     * Jalvilix stream-info metadata that arrives while the state is still Idle. It is replayed in
     * order by flushPendingMetadata() once play() moves to Playing.
     */
    private ArrayList<JSONObject> pendingMetadata;
    /**
     * Set in load() from the HLS master (query "i", then "anvsid") or from the JSON "session_id".
     * onPlayerPrepared() overwrites it from the HLS media playlist URI, and VIDEO_PREPARED
     * publishes it when it is not empty.
     */
    private String sessionId = "";
    /**
     * Starts as "unknown". For DASH, load() replaces it with the root MPD's jalvilixCdnProvider
     * attribute, and VIDEO_PREPARED publishes it.
     */
    private String cdnProvider = "unknown";

    /**
     * Seek that was asked for before the state allowed it; -1 means none. onPlayerPrepared() and
     * play() apply it.
     */
    private long pendingSeekMs = -1;
    /**
     * Last video bitrate seen by either listener; reset() sets it to -1. play() publishes a stored
     * positive value, because listeners do not publish before Ready.
     */
    private long bitrate;

    /**
     * Initializes a new instance of the {@link ExoPlaybackController} class.
     *
     * @param con The context that can be used to load data.
     * @param adsVideoView The surface view the video is rendered on.
     */
    public ExoPlaybackController(Context con, JalvilixSurfaceView adsVideoView) {
        this.contextRef = new WeakReference(con);
        this.surfaceView = adsVideoView;
        // Unlike the handlers created per call below, which target the main looper, this one is
        // tied to the constructing thread.
        mainHandler = new Handler();

        subtitleLabelPrefix = "Subtitles";
        // Installs a new CookieManager as the process-wide default for URL connections, which
        // replaces any handler set before.
        CookieHandler.setDefault(new CookieManager());

        bandwidthMeter = new DefaultBandwidthMeter.Builder(con).build();

        // ABR settings: the minimum and maximum durations come from JalvilixConfig, 15000 ms is
        // the least buffer kept after a discard, and 0.75 of the measured bandwidth is used.
        AdaptiveTrackSelection.Factory abrFactory = new AdaptiveTrackSelection.Factory(JalvilixConfig.getInstance().video.minDurationForQualityIncreaseMs,
                JalvilixConfig.getInstance().video.maxDurationForQualityDecreaseMs,
                15000,
                0.75F);

        // One selector for the controller's lifetime. Every player built later shares it, so
        // getTrackSelector() and getTrackIndex() see the current player's mapping.
        trackSelector = new DefaultTrackSelector(con, abrFactory);
        dataSourceFactory = createDataSourceFactory(con, bandwidthMeter);
        jalvilixDataSourceFactory = createJalvilixDataSourceFactory(con, bandwidthMeter);
        startEventThread();
    }

    @Override
    protected void close() {
        // stop2() and reset() must run before super.close(), because both return early once
        // isClosed() is true.
        stop2();
        reset();
        super.close();
        // The pool finishes tasks already queued but refuses new ones.
        executor.shutdown();
        bandwidthMeter = null;
        dataSourceFactory = null;
        // The visibility change must happen on the main thread. It is queued behind any player
        // tasks posted earlier, so trackSelector is cleared only after they run.
        new Handler(Looper.getMainLooper()).post(() -> {
            surfaceView.setVisibility(View.INVISIBLE);
            trackSelector = null;
        });
    }

    public DefaultTrackSelector getTrackSelector() {
        return this.trackSelector;
    }


    @Override
    public void reset() {

        // Releasing the member exoPlayer on the UI thread.
        AnvtLog.d(TAG2, "V4Player resetComponent fired");
        // After close() nothing is reset, and the posted release below is skipped.
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }

        // Release runs on the main looper because the player was built there. The fields below are
        // cleared at once on the calling thread, before the posted release runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            surfaceView.setSurfaceChangeListener(null);
            if (player != null) {
                player.clearVideoSurface();
                player.removeListener(playerListener);
                player.release();
            }
            player = null;
            playerListener = null;
        });

        // With no list, publishJalvilixMetadata() applies stream info at once rather than queuing
        // it, until the next build creates a new list.
        pendingMetadata = null;
        lastPeriodStartMs = 0;
        currentPlayable = null;
        // A fresh AdTracker drops the ad, content and stream ids of the previous item, so the next
        // metadata is compared against empty values.
        metadataState = new AdTracker();
        adSession = null;

        // -1 marks each value unknown. updateProgress() treats a negative lastPlayheadMs as no
        // sample and ignores a contentTimeOffsetMs that is not positive.
        bitrate = -1;
        adPlayheadMs = -1;
        lastPlayheadMs = -1;
        contentTimeOffsetMs = -1;
        videoWidth = -1;
        videoHeight = -1;

        wasLiveBeforePause = false;
        suspended = false;
        pausedAtMs = -1;

        isAdPlaying = false;
        super.reset();
    }

    /**
     * Reads player.isPlayingAd() on the main looper and waits at most TASK_TIMEOUT_MS. A
     * successful read also updates isAdPlaying; on failure or timeout the value cached by the last
     * good read is returned, which is false after reset().
     */
    private synchronized boolean isPlayingAd() {
        FutureTask<Boolean> ftask = new FutureTask<>(() -> {
            if(player!=null){
                return player.isPlayingAd();
            }
            return false;
        });

        new Handler(Looper.getMainLooper()).post(ftask);

        try {
            isAdPlaying = ftask.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return isAdPlaying;
        } catch (ExecutionException | InterruptedException | TimeoutException e ) {
            AnvtLog.e(TAG2, "Error in isPlayingAd: "+e.getLocalizedMessage());
        }

        return isAdPlaying;
    }

    @Override
    public void onItemChanged(MediaItem mi, Playable info) {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }

        // reset() clears adSession, so the ad session below has to start after it.
        reset();

        Bundle bundle = mi.mediaMetadata.extras;

        // A malformed JSON string is only printed, and playback goes on without an ad session.
        if (bundle != null && bundle.containsKey("json")) {
            try {
                String vastJson = bundle.getString("json");
                JSONObject adInfo = new JSONObject(vastJson);
                startAdSessionFromJson(adInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        currentPlayable = info;

        Playable.MediaFormat format = currentPlayable.getFormat();

        // Without a format no player is built and nothing is published.
        if (format == null) {
            AnvtLog.e(TAG2, "Unsupported video format at " + currentPlayable.getCurrentPlayURL());
            return;
        }

        // The state stays Idle until the player reports STATE_READY, and then onPlayerPrepared()
        // moves it to Ready.
        setState(PlayerState.Idle, "prepare()");

        // A fresh list starts queuing this item's stream-info metadata. play() flushes it after
        // the move to Playing.
        pendingMetadata = new ArrayList();

        // The build runs on the main looper and under the controller's monitor, so it cannot
        // interleave with the synchronized methods.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlaybackController.this) {

                    // close() may have run between the post and this run, and then nothing is
                    // built.
                    if (isClosed()) {
                        AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                        return;
                    }

                    // Default download-helper track selection parameters for the context, applied
                    // to the new player below.
                    final DefaultTrackSelector.Parameters params = DownloadHelper.getDefaultTrackSelectorParameters(contextRef.get());

                    // Reads go through JalvilixMediaCache first and fall back to the Jalvilix HTTP
                    // data source. With a null write sink factory, fetched data is not written
                    // into the cache.
                    cacheDataSourceFactory =
                            new CacheDataSource.Factory()
                                    .setCache(JalvilixMediaCache.cache)
                                    .setUpstreamDataSourceFactory(jalvilixDataSourceFactory)
                                    .setCacheWriteDataSinkFactory(null);

                    // The shared trackSelector is reused, and the cache-backed media source
                    // factory turns the MediaItem into a media source.
                    player = new ExoPlayer.Builder(contextRef.get())
                            .setTrackSelector(trackSelector)
                            .setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory))
                            .build();

                    player.setTrackSelectionParameters(params);
                    player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
                    playerListener = new PlayerEventListener();
                    player.addListener(playerListener);
                    player.addAnalyticsListener(new AnalyticsEventListener());

                    // The surface callbacks attach or clear the video surface as the SurfaceView's
                    // surface is created or destroyed.
                    surfaceView.setSurfaceChangeListener(new ExoPlaybackController.SurfaceCallback());

                    surfaceView.requestFocus();

                    // The surface is attached later, in onPlayerPrepared() or from
                    // SurfaceCallback.
                    player.clearVideoSurface();
                    player.setMediaItem(mi);
                    player.prepare();
                    // The player starts as soon as it has data. The controller's own state still
                    // goes from Idle to Ready through the callbacks.
                    player.setPlayWhenReady(true);

                    surfaceView.setVisibility(View.VISIBLE);

                    // The load timeout in updateProgress() counts from this moment.
                    prepareStartMs = System.currentTimeMillis();
                    preparing = true;
                }
            }
        });
    }

    @Override
    public synchronized long getDuration() {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return 0L;
        }

        if(player == null || currentPlayable == null){
            return 0L;
        }

        // The session reports seconds, so 95.5 gives 95500 ms; the cast drops any fraction of a
        // millisecond.
        if (adSession != null) {
            return (long) (adSession.getTotalDuration() * 1000);
        }
        if(!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)){
            return 0L;
        }
        return getContentDuration();
    }

    /**
     * Reads player.getContentDuration() on the main looper and waits at most TASK_TIMEOUT_MS. It
     * gives 0 when the player is gone or the read fails. An unknown duration comes back as
     * C.TIME_UNSET, which is passed on unchanged.
     */
    private Long getContentDuration(){
        FutureTask<Long> ftask = new FutureTask<>(() -> {
            if(player!=null){
                return player.getContentDuration();
            }
            return 0L;
        });

        runOnMainLooper(ftask);

        try {
            return ftask.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(TAG2, "Error getting player duration: "+e.getLocalizedMessage());
        }

        return 0L;
    }

    /**
     * Runs the task on the main looper: in place when already there (a posted task could not run
     * while the caller waits for it), else posted.
     */
    private static void runOnMainLooper(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run(); else new Handler(Looper.getMainLooper()).post(task);
    }

    @Override
    public synchronized long getPosition() {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return 0L;
        }
        if (state == PlayerState.Idle) {
            return 0L;
        }
        if (adSession != null) {
            return adPlayheadMs;
        }

        return getCurrentPositionMs();
    }

    /**
     * Player position in ms, read on the main looper. For a live item the offset of the current
     * period within the window is subtracted, so the value is measured from the period start.
     * Example: 30000 with a getPositionInWindowMs() of -600000 gives 630000. Failure or timeout
     * gives -1, and updateProgress() then skips the poll.
     */
    private Long getCurrentPositionMs(){
        FutureTask<Long> ftask = new FutureTask<>(() -> {

            if(player!=null) {

                long currentPos = player.getCurrentPosition();
                Timeline timeline = player.getCurrentTimeline();

                if (player.isCurrentMediaItemLive() && !timeline.isEmpty()) {
                    //adjust offset to get real live position
                    int winIndex = player.getCurrentPeriodIndex();
                    Timeline.Period current = timeline.getPeriod(winIndex, tmpPeriod);
                    currentPos -= current.getPositionInWindowMs();
                }
                return currentPos;
            }
            return 0L;
        });

        runOnMainLooper(ftask);

        try {
            return ftask.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(TAG2, "Error getting player position: "+e.getLocalizedMessage());
        }

        return -1L;
    }

    @Override
    public double toAdjustedTime(double time) {
        if (adSession == null) {
            return -1D;
        }
        return adSession.getPositionAt(time);
    }

    @Override
    public void setLooping(boolean loop) {
        if (state == PlayerState.Ready && surfaceView.getVisibility() != View.VISIBLE && !loop) {
            setSurfaceVisibility(View.VISIBLE);
        }
        super.setLooping(loop);
    }

    @Override
    public void setPlaybackSpeed(final float speed) {
        FutureTask<Boolean> ftask = new FutureTask<>(() -> {
            if(player!=null){
                player.setPlaybackSpeed(speed);
            }
            return true;
        });

        new Handler(Looper.getMainLooper()).post(ftask);
    }

    @Override
    public float getBitrate() {
        if (player != null) {
            // Read on the main looper, where the player lives.
            FutureTask<Float> ftask = new FutureTask<>(() -> player != null ? player.getPlaybackParameters().speed : -1F);
            runOnMainLooper(ftask);
            try {
                return ftask.get(TASK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                AnvtLog.e(TAG2, "Error getting playback speed: " + e.getLocalizedMessage());
            }
        }

        return -1F;
    }

    @Override
    public boolean supportsTrack(String trackName) {
        if (adSession != null) {
            return adSession.skipAd(trackName);
        }
        return false;
    }

    @Override
    public int getTrackIndex(String trackName) {
        int trackIndex = -1;
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();

        if (trackName == null || trackInfo == null) {
            return trackIndex;
        }

        for (int i = 0; i < trackInfo.getRendererCount(); i++) {
            if (trackInfo.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                TrackGroupArray ccTracks = trackInfo.getTrackGroups(i);
                int ccTracksCount = ccTracks.length;
                for (int j = 0; j < ccTracksCount; j++) {
                    TrackGroup trackGroup = ccTracks.get(j);
                    for (int k = 0; k < trackGroup.length; k++) {
                        Format format = trackGroup.getFormat(k);
                        if (Objects.equals(format.language, trackName)) {
                            trackIndex = j;
                            break;
                        }
                    }
                }
                if (trackIndex == -1 && ccTracksCount > 0) { //fallback to default lang
                    trackIndex = 0;
                }
            }
        }
        return trackIndex;
    }

    @Override
    public JSONObject getDiagnostics() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("width", videoWidth);
            ret.put("height", videoHeight);
            ret.put("viewWidth", viewWidth);
            ret.put("viewHeight", viewHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public synchronized boolean mute() {
        boolean ret = false;

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        if (player == null) {
            return ret;
        }

        try {
            new Handler(Looper.getMainLooper()).post(() -> {
                if(player!=null){
                    player.setVolume(0F);
                }
            });
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_MUTED, null);
            ret = true;
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG2, "mute has failed: " + e);

        } catch (Exception e) {
            AnvtLog.e(TAG2, "mute has failed: " + e);
        }

        return ret;
    }

    @Override
    public synchronized boolean pause2() {
        boolean ret = false;

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }
        PlayerState state = this.state;
        if (state == PlayerState.Playing) {
            wasLiveBeforePause = isLiveStream();
            pausedAtMs = System.currentTimeMillis();
            new Handler(Looper.getMainLooper()).post(() -> {
                if(player!=null) {
                    player.setPlayWhenReady(false);
                    setState(PlayerState.Paused, "pause()");
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
                    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
                }
            });
            ret = true;
        } else {
            AnvtLog.e(TAG2, "Pause video has failed for the current state: " + state);
        }

        return ret;
    }

    // Update buffering, stall, underrun, playhead, etc.
    @Override
    public synchronized void updateProgress() {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }
        // While Idle only the load timeout is checked. preparing is cleared before the report, so
        // the error fires once for each prepare.
        if (state == PlayerState.Idle) {
            if (preparing && System.currentTimeMillis() - prepareStartMs > JalvilixConfig.getInstance().video.playerLoadThresholdMs) {
                preparing = false;
                handlePlayerError2(new Exception("Player loading for too long"), PlayerErrorType.ExcessiveBuffering);
            }
            return;
        }

        if(player == null){
            AnvtLog.e(TAG2, "Media Player unavailable. Trying to access getCurrentPosition(). Returning.");
            return;
        }

        // A live stream paused for over 60 s is stopped here, and the poll ends without sampling.
        if (shouldSuspendPlayback()) {
            return;
        }

        long newPosition = getCurrentPositionMs();

        if (newPosition == -1) {
            return;
        }
        // The first sample after reset() only sets the baseline and clears the tick count.
        if (lastPlayheadMs < 0) {
            lastPlayheadMs = newPosition;
            bufferingTicks = 0;
        } else {
            // Each poll with an unchanged position while Playing adds a tick; five in a row start
            // buffering and publish VIDEO_BUFFERING_STARTED. Any other outcome clears the count.
            if (lastPlayheadMs == newPosition && !buffering && state == PlayerState.Playing) {
                bufferingTicks++;
                if (bufferingTicks >= 5) { // 1 second of buffering
                    buffering = true;
                    bufferingTicks = 0;
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                }
            } else if (buffering && lastPlayheadMs != newPosition) {
                bufferingTicks = 0;
                buffering = false;
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
            } else {
                bufferingTicks = 0;
            }
            // The live content offset follows the playhead by the same change: 120000 plus a move
            // from 5000 to 5200 gives 120200, and a move backwards lowers it.
            if (contentTimeOffsetMs > 0) {
                contentTimeOffsetMs += (newPosition - lastPlayheadMs);
            }
            PlayerState phase = state;
            // Stall count: Playing with no movement, counted even while buffering. With a
            // threshold of 10000 and an interval of 200 the limit is 50, so the 51st such poll
            // raises ExcessiveBuffering and ends the poll. Any movement clears the count.
            if (phase == PlayerState.Playing && lastPlayheadMs == newPosition) { //stalled playback
                stallTicks++;
                if (stallTicks > JalvilixConfig.getInstance().video.playerStallThresholdMs / POLL_INTERVAL_MS) {
                    stallTicks = 0;
                    handlePlayerError2(new Exception("Stalled too long"), PlayerErrorType.ExcessiveBuffering);
                    return;
                }
            } else if (lastPlayheadMs != newPosition) { // Playback in progress
                if (stallTicks > 0) {
                    AnvtLog.e(TAG2, "Err count reset");
                    stallTicks = 0;
                }
            }
            lastPlayheadMs = newPosition;
        }

        // isPlayingAd() blocks for up to TASK_TIMEOUT_MS. While a client-side ad plays, nothing is
        // published.
        if (isPlayingAd()) {
            AnvtLog.d(TAG2, "Playing client-side ad...");
        } else {
            // The ad session gets the playhead in seconds, so 4500 ms becomes 4.5.
            if (adSession != null && state == PlayerState.Playing) {
                adSession.updatePlayhead(newPosition / 1000D);
            }
            PlayerState state = this.state;
            if (state == PlayerState.Playing && !buffering) {
                // With an ad session, onAdPlayhead() publishes VIDEO_PLAYHEAD instead, so content
                // playheads are not sent twice.
                if (adSession != null) {
                    return;
                }

                Bundle bundleInfo = new Bundle();
                bundleInfo.putLong("ts", newPosition);
                bundleInfo.putLong("position", newPosition);
                // Another blocking main-looper read. "ct" is the live content offset in whole
                // seconds, so 120200 ms becomes 120.
                bundleInfo.putLong("duration", getContentDuration());
                if (contentTimeOffsetMs > 0) {
                    bundleInfo.putLong("ct", contentTimeOffsetMs / 1000);
                }
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundleInfo);
            }
        }
    }

    @Override
    public synchronized boolean load(Playable newPlayable) {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }
        // An open buffering episode is closed first, so listeners see it end before the reload.
        if (buffering) {
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
        }
        // This is compared before reset(), which sets currentPlayable to null.
        boolean samePlayable = newPlayable == currentPlayable;
        reset();

        URL playUrl = newPlayable.getCurrentPlayURL();

        // Kept across reloads of the same Playable. Live seeks always rebuild from this URL rather
        // than from a URL that already carries ts_play_at.
        if (originalPlayUrl == null || !samePlayable) {
            originalPlayUrl = playUrl;
        }
        JSONObject manifest = null;
        // Stays true unless an ad-session start below reports failure, so MP4 and live items never
        // fail here.
        boolean adSessionStarted = true;

        if (playUrl != null) {
            if (newPlayable.isAd()) {
                adSessionStarted = startAdSessionFromPlayable(newPlayable);
            } else if (newPlayable.getFormat() != MediaFormat.MP4) {
                String play_url = playUrl.toString();
                // Live start offset: seekTo in ms becomes ts_play_at in whole seconds, joined with
                // "&" when the URL already has a query and with "?" otherwise. Example: seekTo
                // 125500 adds ts_play_at=125.
                if (!newPlayable.isVod()) {
                    long seekTo = newPlayable.getExtraInfo().getLong("seekTo");
                    if (seekTo > 0) {
                        contentTimeOffsetMs = newPlayable.getExtraInfo().getLong("seekTo");
                        long play_at = contentTimeOffsetMs / 1000;
                        AnvtLog.d(TAG2, "Starting stream at " + play_at);
                        if (play_url.indexOf('?') != -1) {
                            play_url += "&ts_play_at=" + play_at;
                        } else {
                            play_url += "?ts_play_at=" + play_at;
                        }
                    }
                }
                if (newPlayable.isVod()) {
                    // A master text the Playable already holds is used first; otherwise it is
                    // fetched with a timeout argument of 10000, and null means the fetch failed.
                    String manifestStr = newPlayable.getMasterUrlContent();
                    //noinspection ConstantConditions
                    if (manifestStr == null) {
                        manifestStr = JalvilixAsyncUtil.asyncWget(play_url, 10000);
                    }

                    if (manifestStr == null) {
                        handlePlayerError2(new Exception("Couldn't get master file"), PlayerErrorType.NetworkError);
                        return false;
                    }

                    try {
                        // In an HLS master the first line starting with "http" or "rendition"
                        // gives the session id, from query "i", or from "anvsid" when "i" is
                        // missing or empty. Later lines are not read.
                        if (manifestStr.startsWith("#EXTM3U")) { // Take the session id from the first rendition URL
                            String[] lines = manifestStr.split("\n");
                            for (String line : lines) {
                                if (line.startsWith("http")) {
                                    Uri sourceUri = Uri.parse(line);
                                    sessionId = sourceUri.getQueryParameter("i");
                                    if (sessionId == null || sessionId.isEmpty()) {
                                        sessionId = sourceUri.getQueryParameter("anvsid");
                                    }
                                    break;
                                } else if (line.startsWith("rendition")) {
                                    Uri sourceUri = Uri.parse(line);
                                    sessionId = sourceUri.getQueryParameter("i");
                                    if (sessionId == null || sessionId.isEmpty()) {
                                        sessionId = sourceUri.getQueryParameter("anvsid");
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Any other body is parsed as JSON. When "master_m3u8" is present,
                            // that URL replaces the play URL, "session_id" becomes the session id,
                            // and for non-DASH formats the new master is fetched for the ad
                            // session. Parse errors are swallowed, and the values found so far are
                            // kept.
                            JSONObject fragment = new JSONObject(manifestStr);
                            manifest = fragment;
                            if (fragment.optString("master_m3u8", null) != null) {
                                play_url = fragment.optString("master_m3u8");
                                sessionId = fragment.optString("session_id");
                                if (newPlayable.getFormat() != MediaFormat.DASH) {
                                    manifestStr = JalvilixAsyncUtil.asyncWget(play_url, 10000);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // VOD ad sessions: DASH uses the JSON "breaks", and other formats read the HLS
                    // master. With the config flag off no ad session starts and adSessionStarted
                    // stays true.
                    if (!JalvilixConfig.getInstance().video.isAdvancedVodExperienceEnabled) {
                        // Do nothing.
                    } else if (manifest != null && manifest.has("breaks") && newPlayable.getFormat() == MediaFormat.DASH) {
                        adSessionStarted = startAdSessionFromJson(manifest);
                    } else if (newPlayable.getFormat() != MediaFormat.DASH) {
                        adSessionStarted = startAdSessionFromUrl(play_url, manifestStr);
                    }
                }

                // Both MPD reads block the calling thread through AsyncTask.get(). For a live MPD
                // the Location element replaces the URL first. Failures are printed, and the URL
                // or cdnProvider found so far is kept.
                if (newPlayable.getFormat() == MediaFormat.DASH) {
                    try {
                        if (!newPlayable.isVod()) {
                            URL[] result;
                            // result[0] holds the Location URL, or the input URL when there was
                            // none or the read failed.
                            result = new MpdLocationResolver().execute(new URL(play_url)).get();
                            play_url = result[0].toString();
                        }
                        // A second blocking MPD read, used only to take the jalvilixCdnProvider
                        // attribute of the root MPD element.
                        cdnProvider = new CdnProviderFetcher().execute(new URL(play_url)).get();
                    } catch (InterruptedException | ExecutionException | MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                // The Playable now carries the final URL, with any ts_play_at or master_m3u8
                // change, and startPlayback() reads it from there.
                try {
                    newPlayable.setCurrentPlayUrl(new URL(play_url));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } else {
            AnvtLog.e(TAG2, "Invalid Play URL");
            return false;
        }

        // On failure currentPlayable stays null from reset(), and no player is built.
        if (!adSessionStarted) {
            return false;
        }

        // Must be set before startPlayback(), which reads the URL and format from currentPlayable.
        currentPlayable = newPlayable;
        return startPlayback();
    }

    @Override
    public synchronized boolean resume2() {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        // shouldSuspendPlayback() may suspend first, so a live pause that passed 60 s goes
        // straight to resumeSuspendedPlayback().
        if (suspended || shouldSuspendPlayback()) {
            return resumeSuspendedPlayback();
        }
        PlayerState state = this.state;
        if (state == PlayerState.Ready) {
            return play();
        } else if (state == PlayerState.Paused) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if(player!=null) {
                    player.setPlayWhenReady(true);
                }
            });
            setState(PlayerState.Playing, "resume()");
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        } else {
            AnvtLog.e(TAG2, "Resume video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public synchronized boolean seek(long positionMs) {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        if (currentPlayable != null && !currentPlayable.isVod()) {
            AnvtLog.d(TAG2, "RestartTV: Trying to seek to " + positionMs);
            String play_url = originalPlayUrl.toString();

            // Stored in ms; load() divides seekTo by 1000 for ts_play_at. For example, 120000
            // gives ts_play_at=120.
            currentPlayable.getExtraInfo().putLong("seekTo", positionMs);

            try {
                URL newUrl = new URL(play_url);
                currentPlayable.setCurrentPlayUrl(newUrl);
            } catch (MalformedURLException e) {
                AnvtLog.e(TAG2, "RestartTV seeking has failed.");
                e.printStackTrace();
                return false;
            }

            // load() runs on this thread while the monitor is held, which works because Java
            // monitors are re-entrant.
            load(currentPlayable);
            return true;
        }

        pendingSeekMs = positionMs;
        try {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                if (adSession != null) {
                    // The ad session takes seconds, so 90000 ms becomes 90.0.
                    adSession.seekTo((double) positionMs / 1000d);
                } else {
                    // Seek on Exoplayer's member variable on the UI thread.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if(player!=null) {
                            player.seekTo(positionMs);
                        }
                    });
                }
                pendingSeekMs = -1;
                return true;
            }
        } catch (IllegalStateException e) {
            return false;
        }

        AnvtLog.e(TAG2, "Seek video has failed. state: " + state);
        return false;
    }

    @Override
    public synchronized boolean setVolume(float f) {
        boolean ret = false;

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        volume = f;
        if (player == null) {
            return ret;
        }
        try {
            // Posted to the main looper like mute and unmute. The value is stored first so
            // unmute() can restore it.
            final float newVolume = volume;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (player != null) {
                    player.setVolume(newVolume);
                }
            });
            Bundle bundleInfo = new Bundle();
            bundleInfo.putFloat("volume", volume);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_VOLUME_CHANGED, bundleInfo);
            ret = true;
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG2, "setVolume has failed: " + e);

        } catch (Exception e) {
            AnvtLog.e(TAG2, "setVolume has failed: " + e);
        }

        return ret;
    }

    @Override
    public synchronized boolean play() {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        PlayerState state = this.state;
        if (state == PlayerState.Ready) {
            // The surface stays hidden while looping, matching onPlayerPrepared(), which hid it.
            if (surfaceView.getVisibility() != View.VISIBLE && !looping) {
                setSurfaceVisibility(View.VISIBLE);
            }
            new Handler(Looper.getMainLooper()).post(()->{
                if(player!=null) {
                    player.setPlayWhenReady(true);
                }
            });

            Bundle bundleInfo = new Bundle();
            bundleInfo.putDouble("duration", getContentDuration().doubleValue());
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, bundleInfo);
            setState(PlayerState.Playing, "start()");
            // Must run after setState(Playing); publishJalvilixMetadata queues rather than applies
            // stream info while the state is Idle.
            flushPendingMetadata();

            // With an ad session, onChapterStarted() publishes content start instead.
            if (adSession == null && !currentPlayable.isAd()) {
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, null);
            }

            // Bitrate changes seen before Ready are stored but not published by the listeners, so
            // the stored one is sent here.
            if (bitrate > 0) {
                Bundle bitrateBundle = new Bundle();
                bitrateBundle.putInt("bitrate", (int) bitrate);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, bitrateBundle);
            }

            // A seek asked for before Ready is applied now, and a black screen is requested to
            // cover the jump.
            if (pendingSeekMs != -1) {
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.SHOW_BLACK_SCREEN, new Bundle());
                final long seekMs = pendingSeekMs;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (player != null) {
                        player.seekTo(seekMs);
                    }
                });
            }

            return true;
        } else {
            AnvtLog.e(TAG2, "Start video has failed for the current state: " + state);
            return false;
        }
    }

    @Override
    public boolean stop2() {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
            // Stopping Exoplayer's member variable on the UI thread.
            new Handler(Looper.getMainLooper()).post(()->{
                if(player!=null) {
                    player.stop();
                }
            });
            setState(PlayerState.Idle, "stop()");
            Bundle bundleInfo = new Bundle();
            bundleInfo.putBoolean("isStopped", true);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, bundleInfo);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
            return true;
        }
        AnvtLog.d(TAG2, "Stop is ignored. Current state: " + state);
        return false;
    }

    @Override
    public synchronized boolean unmute() {
        boolean ret = false;

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        if (player == null) {
            return ret;
        }

        try {
            new Handler(Looper.getMainLooper()).post(()->{
                if(player!=null) {
                    player.setVolume(volume);
                }
            });
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_UNMUTED, null);
            ret = true;
        } catch (IllegalStateException e) {
            AnvtLog.e(TAG2, "unmute has failed: " + e);

        } catch (Exception e) {
            AnvtLog.e(TAG2, "unmute has failed: " + e);
        }

        return ret;
    }

    /**
     * Synchronized read for publishJalvilixMetadata(), which can run on executor threads.
     */
    private synchronized Playable getCurrentPlayable() {
        return currentPlayable;
    }

    /*
     *  Various app level exceptions are handled here
     */
    private void handlePlayerError2(final Exception error, final PlayerErrorType playerErrorType) {

        // While inError is set, later errors are dropped, so only the first error is reported. The
        // player is stopped on the main looper, a live position is saved as seekTo so a retry can
        // restart near it, the state goes Idle, and VIDEO_PLAYBACK_ERROR is published with
        // canRetry=true.
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }

        if (inError) {
            AnvtLog.e(TAG2, "Ignoring error as we are already in error state!");
            return;
        }
        Thread.dumpStack();
        error.printStackTrace();
        inError = true;
        new Handler(Looper.getMainLooper()).post(()->{
            if(player!=null) {
                player.stop();
            }
        });
        if (contentTimeOffsetMs > 0) {
            if (currentPlayable != null) {
                // Stores the live content position (ms) so a retry can restart near it.
                currentPlayable.getExtraInfo().putLong("seekTo", contentTimeOffsetMs);
            }
        }
        setState(PlayerState.Idle, "handlePlayerError()");
        Bundle bundleInfo = new Bundle();
        // err_what is the enum ordinal, for example 5 for LoadError, so reordering PlayerErrorType
        // changes the reported codes.
        bundleInfo.putInt("err_what", playerErrorType.ordinal());
        bundleInfo.putInt("err_extra", -1);
        bundleInfo.putString("errorType", "PlayerError:" + playerErrorType);
        bundleInfo.putString("message", error.getMessage());
        bundleInfo.putBoolean("canRetry", true);
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, bundleInfo);
    }

    /**
     * Builds a new player for currentPlayable on the main looper, with custom buffer sizes, a
     * media source picked by format, optional ads wrapping and DRM, then prepares it with
     * playWhenReady set. It returns true once the build is posted, and later failures arrive
     * through the listeners.
     */
    private boolean startPlayback() {

        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return false;
        }

        // currentPlayable must be non-null here; load() assigns it just before the call.
        final String playUrl = currentPlayable.getCurrentPlayURL().toString();
        final MediaFormat format = currentPlayable.getFormat();

        if (format == null) {
            AnvtLog.e(TAG2, "Unsupported video format at " + playUrl);
            return false;
        }

        // Idle until STATE_READY, and a fresh metadata queue for this item, as in onItemChanged().
        setState(PlayerState.Idle, "prepare()");

        pendingMetadata = new ArrayList();

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlaybackController.this) {

                    if (isClosed()) {
                        AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                        return;
                    }

                    // Buffer settings: at least and at most 50000 ms buffered, 1000 ms needed to
                    // start, and 2500 ms needed after a rebuffer.
                    DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(
                                    50 * 1000,
                                    50 * 1000,
                                    1000,
                                    1000 * 2 + 500)
                            .build();

                    player = new ExoPlayer.Builder(contextRef.get())
                            .setTrackSelector(trackSelector)
                            .setLoadControl(loadControl)
                            .build();

                    player.setAudioAttributes(AudioAttributes.DEFAULT, /* handleAudioFocus= */ true);
                    playerListener = new PlayerEventListener();
                    player.addListener(playerListener);
                    player.addAnalyticsListener(new AnalyticsEventListener());

                    surfaceView.setSurfaceChangeListener(new ExoPlaybackController.SurfaceCallback());
                    Uri uri = Uri.parse(playUrl);
                    AnvtLog.d(TAG2, "lastRequestedPlayURL: " + playUrl);

                    surfaceView.requestFocus();

                    player.clearVideoSurface();

                    // All three media factories read through the plain HTTP data source, not the
                    // cache chain that onItemChanged() uses.
                    DataSource.Factory finalDataSourceFactory = dataSourceFactory;

                    MediaSource.Factory mediaFactory = null;

                    // A format that is not listed leaves mediaFactory null, so no source is set
                    // and the player is never prepared.
                    switch (format) {
                        case M3U8: {
                            mediaFactory = new HlsMediaSource.Factory(finalDataSourceFactory)
                                    .setAllowChunklessPreparation(false);
                        }
                        break;
                        case DASH: {
                            mediaFactory = new DashMediaSource.Factory(finalDataSourceFactory);
                        }
                        break;
                        case MP4: {
                            mediaFactory = new ProgressiveMediaSource.Factory(finalDataSourceFactory, new DefaultExtractorsFactory());
                        }
                        break;
                    }

                    MediaSource mediaSource = null;

                    MediaItem.AdsConfiguration adsConfiguration = buildAdsConfiguration();
                    MediaItem.DrmConfiguration drmConfiguration = buildDrmConfiguration();

                    if (mediaFactory != null) {
                        mediaSource = mediaFactory
                                .createMediaSource(
                                        new MediaItem.Builder()
                                                .setUri(uri)
                                                .setAdsConfiguration(adsConfiguration)
                                                .setDrmConfiguration(drmConfiguration)
                                                .build()
                                );

                        // When an ads loader, a view provider and an ads configuration all exist,
                        // the source is rebuilt through AdsMediaSourceFactory from the same
                        // MediaItem. Views left in the ad container are removed first.
                        if (adsLoaderRef != null && adViewProviderRef != null && adsConfiguration != null) {
                            AdsLoader loader = adsLoaderRef.get();
                            // The loader gets the player before prepare().
                            loader.setPlayer(player);
                            AdsLoader.Provider adsLoaderProvider = config -> adsLoaderRef.get();
                            AdViewProvider adViewProvider = adViewProviderRef.get();
                            ViewGroup adViewGroup = adViewProvider.getAdViewGroup();
                            if (adViewGroup != null) {
                                adViewGroup.removeAllViews();
                            }
                            mediaSource = new AdsMediaSourceFactory(dataSourceFactory)
                                    .withAds(adsLoaderProvider, adViewProvider)
                                    .createMediaSource(mediaSource.getMediaItem());
                        }
                        // MP4 load errors become LoadError through handlePlayerError2(). HLS and
                        // DASH listeners only log loads and follow bitrate changes.
                        if (format == MediaFormat.MP4) {
                            mediaSource.addEventListener(mainHandler, new LoadErrorListener());
                        } else {
                            mediaSource.addEventListener(mainHandler, new MediaSourceLoadListener());
                        }

                        // Paired with stopMethodTracking() when the player first reports
                        // STATE_READY while Idle.
                        AnvtProfiler.startMethodTracking("mediaPlayer.prepare");

                        player.setMediaSource(mediaSource);
                        player.prepare();
                    }

                    player.setPlayWhenReady(true);
                    surfaceView.setVisibility(View.VISIBLE);

                    prepareStartMs = System.currentTimeMillis();
                    preparing = true;
                }
            }
        });

        return true;
    }

    /**
     * Returns null, meaning no DRM, when there is no license URL in f2; otherwise f2 is the
     * license URI for the C.WIDEVINE_UUID scheme, with multi-session on. Any exception also gives
     * null.
     */
    private MediaItem.DrmConfiguration buildDrmConfiguration() {

        try {
            if (currentPlayable == null
                    || currentPlayable.getLicenseInformation() == null
                    || currentPlayable.getLicenseInformation().f2 == null) {
                return null;
            }

            // This is the config field's map itself, so the device check below adds
            // securityLevel=L3 to it for one device model, and the entry stays for later calls.
            Map<String, String> propertyStrings = JalvilixConfig.getInstance().video.drmPropertyStrings;

            if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
                propertyStrings.put("securityLevel", "L3");
            }

            return new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
                    .setLicenseUri(currentPlayable.getLicenseInformation().f2)
                    .setMultiSession(true)
                    .setLicenseRequestHeaders(propertyStrings)
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only when the dfp plugin is active and isImaSdkEnabled is set; the ad tag URL comes from the
     * DFP client parameters. Otherwise, or on any exception, it returns null and no ads wrapping
     * happens.
     */
    private MediaItem.AdsConfiguration buildAdsConfiguration() {

        try {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)
                    && JalvilixConfig.getInstance().video.isImaSdkEnabled) {

                Uri adTagUri = Uri.parse(JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl));

                return new MediaItem.AdsConfiguration.Builder(adTagUri)
                        .build();
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Builds a StreamTracker from ad info parsed from json. It returns false only when parseAdInfo
     * throws JSONException, and then adSession keeps its earlier value.
     */
    private boolean startAdSessionFromJson(JSONObject json) {

        PlaylistParser parser = new PlaylistParser();

        try {
            adSession = new StreamTracker(parser.parseAdInfo(json), new AdStreamListener());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Loads the ad-marked HLS media playlist: first the primary URL picked from the master, then
     * fallbacks one by one until a fetch succeeds or none are left. The playlist's VAST metadata
     * URL goes to metadataState before the tracker starts. It returns false when there is no
     * primary URL or every fetch fails.
     */
    private boolean startAdSessionFromUrl(String playUrl, String manifestStr) {

        AdMasterPlaylistLoader loader = new AdMasterPlaylistLoader();
        loader.setSources(playUrl, manifestStr);

        String url = loader.getPrimaryUrl();

        if (url == null) {
            return false;
        }

        String playlistStr = JalvilixAsyncUtil.asyncWget(url, 10000);

        if (playlistStr == null) {
            // At least one fallback is tried. A null fallback URL skips its fetch, but the loop
            // goes on while hasMoreFallbacks() is true.
            do {
                url = loader.getNextFallbackUrl();
                if (url != null) {
                    playlistStr = JalvilixAsyncUtil.asyncWget(url, 10000);
                }
            } while (loader.hasMoreFallbacks() && playlistStr == null);
            if (playlistStr == null) {
                return false;
            }
        }

        PlaylistParser p = new PlaylistParser();

        PlaylistParser.Playlist playlist = p.parseM3u8(playlistStr);
        metadataState.loadVast(playlist.getVastMetaUrl(), false);
        adSession = new StreamTracker(playlist, new AdStreamListener());

        return true;
    }

    /**
     * Ad playables become a playlist built from their VAST data. It always reports success.
     */
    private boolean startAdSessionFromPlayable(Playable playable) {

        PlaylistParser p = new PlaylistParser();
        PlaylistParser.Playlist playlist = p.fromVast(playable);
        adSession = new StreamTracker(playlist, new AdStreamListener());

        return true;
    }

    /**
     * Ignored when already Idle, so a stop2() or an error followed by STATE_ENDED does not publish
     * VIDEO_ENDED twice.
     */
    private void onPlaybackEnded() {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }
        if (state == PlayerState.Idle) {
            AnvtLog.e(TAG2, "onStateEnded() is ignored since we are in Idle state.");
            return;
        }
        preparing = false;
        setState(PlayerState.Idle, "onStateEnded()");
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
    }

    /**
     * Runs on the main looper from STATE_READY, and only while Idle. Without a surface the state
     * stays Idle and nothing is published. Otherwise it moves to Ready, applies a pending seek,
     * attaches the surface, and publishes VIDEO_PREPARED with the CDN ad id, session id and CDN
     * provider when known.
     */
    private void onPlayerPrepared() {
        if (isClosed()) {
            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
            return;
        }
        if (state != PlayerState.Idle) {
            AnvtLog.w(TAG2, "MediaPlayerAbstraction::onStateReady() but state is not MediaPlayerState.Idle! It was " + state);
            return;
        }
        SurfaceHolder holder = surfaceView.getHolder();
        if (holder == null || holder.getSurface() == null) {
            setState(PlayerState.Idle, "onStateReady()");
            AnvtLog.e(TAG2, "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
            return;
        }

        if (!holder.getSurface().isValid()) {
            AnvtLog.w(TAG2, "MediaPlayerAbstraction::onPrepared() SurfaceHolder is invalid");
        }
        preparing = false;
        setState(PlayerState.Ready, "onStateReady()");
        // seek() now finds the state Ready, so it goes to the player or the ad session. A pending
        // seek to 0 fails the > 0 test and is not replayed.
        if (pendingSeekMs > 0) {
            seek(pendingSeekMs);
            pendingSeekMs = -1;
        }
        player.setVideoSurface(holder.getSurface());
        // While looping the surface is hidden; setLooping(false) and play() show it again.
        if (looping) {
            setSurfaceVisibility(View.INVISIBLE);
        }

        Bundle metadata = null;
        // "cdn" carries metadataState.adId, which DASH stream metadata may have set.
        if (metadataState.adId != null && metadataState.adId.length() > 0) {
            metadata = new Bundle();
            metadata.putString("cdn", metadataState.adId);
        }

        try {
            Object manifest = player.getCurrentManifest();
            // For HLS the session id from the media playlist URI replaces the one found in load().
            // Here "anvsid" is tried before "i", the reverse of the order load() uses.
            if (manifest instanceof HlsManifest){
                HlsMediaPlaylist playlist = ((HlsManifest) manifest).mediaPlaylist;
                Uri baseUri = Uri.parse(playlist.baseUri);
                sessionId = baseUri.getQueryParameter("anvsid");
                // Fall back to the "i" query parameter
                if (sessionId == null || sessionId.isEmpty()) {
                    sessionId = baseUri.getQueryParameter("i");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sessionId != null && !sessionId.isEmpty()) {
            if (metadata == null) {
                metadata = new Bundle();
            }
            metadata.putString("sessionId", sessionId);
        }

        // It starts as "unknown", so it is usually present. The DASH fetch sets it to null when
        // the root MPD has no such attribute.
        if (cdnProvider != null) {
            if (metadata == null) {
                metadata = new Bundle();
            }
            metadata.putString("jalvilixCDNProvider", cdnProvider);
        }

        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, metadata);
    }

    /**
     * HTTP with the proxy user agent, 8000 ms connect and read timeouts and cross-protocol
     * redirects, wrapped in DefaultDataSource so file, asset and content URIs work too. The
     * bandwidth meter sees each transfer and feeds adaptive selection.
     */
    private static DataSource.Factory createDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {

        DefaultHttpDataSource.Factory dataFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(JalvilixNetwork.proxyServerUserAgent)
                .setTransferListener(bandwidthMeter)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true);

        return new DefaultDataSource.Factory(context, dataFactory).setTransferListener(bandwidthMeter);
    }

    /**
     * Same settings as createDataSourceFactory but on the Jalvilix HTTP data source. It is used as
     * the upstream of the cache in onItemChanged().
     */
    private static DataSource.Factory createJalvilixDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {

        JalvilixHttpDataSource.Factory dataFactory = new JalvilixHttpDataSource.Factory()
                .setUserAgent(JalvilixNetwork.proxyServerUserAgent)
                .setTransferListener(bandwidthMeter)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(8000)
                .setAllowCrossProtocolRedirects(true);

        return new DefaultDataSource.Factory(context, dataFactory).setTransferListener(bandwidthMeter);
    }

    /**
     * Suspends and returns true once a live stream has been paused for more than 60000 ms, for
     * example when polled 60001 ms after pause2(). Only the first such check acts; after that
     * suspended is set and it returns false.
     */
    private boolean shouldSuspendPlayback() {
        if (state == PlayerState.Paused && wasLiveBeforePause && !suspended) {
            long delta = System.currentTimeMillis() - pausedAtMs;
            if (delta > 60000L) {
                suspendPlayback();
                return true;
            }
        }
        return false;
    }

    /**
     * Stops the player but keeps it, so resumeSuspendedPlayback() can still read its position; the
     * controller state stays Paused.
     */
    private void suspendPlayback() {
        if (suspended || !wasLiveBeforePause) {
            return;
        }
        AnvtLog.d(TAG2, "Media Player playback suspended");
        suspended = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlaybackController.this) {
                    if (isClosed()) {
                        AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                        return;
                    }
                    if(player != null) {
                        player.stop();
                    }
                }
            }
        });
    }

    /**
     * Does not restart the player itself. It stores the live offset as seekTo and asks for a new
     * video session with REQUEST_RESTART_VIDEO_SESSION. buffering is set so the next playhead
     * movement publishes buffering completed. It returns true once posted, or false when nothing
     * was suspended or no player exists.
     */
    private boolean resumeSuspendedPlayback() {
        if (suspended && wasLiveBeforePause && player != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ExoPlaybackController.this) {
                        if (isClosed()) {
                            AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                            return;
                        }
                        if (contentTimeOffsetMs > 0) {
                            currentPlayable.getExtraInfo().putLong("seekTo", contentTimeOffsetMs);
                        }
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.UPDATE_PLAY_PAUSE_ICON, null);
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_RESTART_VIDEO_SESSION, new Bundle());
                        buffering = true;
                        lastPlayheadMs = player.getCurrentPosition();
                        suspended = false;
                        pausedAtMs = -1;
                    }
                }
            });
            AnvtLog.d(TAG2, "Media Player playback resumed");
            return true;
        }
        return false;
    }

    private boolean isLiveStream() {
        return currentPlayable != null && !currentPlayable.isVod();
    }

    /**
     * Posted, so visibility changes keep their order among the other main-looper tasks.
     */
    private void setSurfaceVisibility(final int visibility) {
        new Handler(Looper.getMainLooper()).post(()->{
            if(surfaceView != null) {
                surfaceView.setVisibility(visibility);
            }
        });
    }

    /**
     * Publishes Jalvilix metadata once for each new DASH period, detected by a change of the period
     * start time. Publishing runs on the executor, off the player callback thread.
     */
    private void handleDashPeriodChange() {
        // Called from player callbacks on the main looper, which is why player is read directly.
        try {
            Object manifest = player.getCurrentManifest();
            if (!(manifest instanceof DashManifest)) {
                return;
            }
            int periodIdx = player.getCurrentPeriodIndex();
            if (periodIdx == C.INDEX_UNSET) {
                return;
            }

            Period period = ((DashManifest) manifest).getPeriod(periodIdx);
            // Example: period starts 0 then 30000 publish once, at 30000; seeing 30000 again
            // publishes nothing.
            if (lastPeriodStartMs != period.startMs) {
                lastPeriodStartMs = period.startMs;
                JSONObject metadata = buildPeriodMetadata(period);
                if (metadata != null) {
                    JSONObject anvMetadata = ANVUtilityFunctions.parseANVMetadata(metadata);
                    FutureTask<Boolean> ftask = new FutureTask<>(() -> {
                        publishJalvilixMetadata(anvMetadata);
                        return true;
                    });
                    executor.execute(ftask);
                }
            }
        } catch (Exception e) {
            AnvtLog.e(TAG2, e.toString());
        }
    }

    /**
     * Collects the first event of each Jalvilix event stream in the period, keyed by scheme URI,
     * with the period start under "startTime". It returns null on any failure.
     */
    private JSONObject buildPeriodMetadata(Period period) {
        if (period == null) {
            return null;
        }

        try {
            String schemeIdUri;
            String xml;
            JSONObject metadata = new JSONObject();

            metadata.put("startTime", period.startMs);

            for (EventStream stream : period.eventStreams) {
                if (stream.events.length <= 0) {
                    continue;
                }
                EventMessage event1 = stream.events[0]; // Only the first event of each stream is used
                xml = null;
                schemeIdUri = stream.schemeIdUri;
                // Only the two Jalvilix scheme URIs are kept. Both store the payload, decoded with
                // the platform default charset, under the scheme URI.
                if (schemeIdUri.equals("urn:jalvilix:ms2:20160719")) {
                    xml = new String(event1.messageData);
                } else if (schemeIdUri.equals("urn:jalvilix:ms1:20160719")) {
                    xml = new String(event1.messageData);
                }
                if (xml != null) {
                    metadata.put(schemeIdUri, xml);
                }
            }
            return metadata;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Publishes raw bytes with the current player position as "timestamp", and only while a player
     * exists.
     */
    private void publishTimedMetadata(byte[] metadata) {
        if (player != null) {
            Bundle bundleInfo = new Bundle();
            bundleInfo.putByteArray("metadata", metadata);
            // Off the main looper (executor threads) the position is read through the main looper.
            bundleInfo.putLong("timestamp", Looper.myLooper() == Looper.getMainLooper() ? player.getCurrentPosition() : getCurrentPositionMs());
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_METADATA, bundleInfo);
        }
    }

    /**
     * Applies one parsed Jalvilix metadata object. Stream info is queued while Idle. Cues go to the
     * VAST handler as midroll by default. A change of stream id publishes EVENT_STREAM_CHANGED.
     * CDN and session changes are published only when they differ, ignoring case.
     */
    private void publishJalvilixMetadata(JSONObject metadata) {
        AnvtLog.d(TAG2, "publishJalvilixMetadata: " + metadata);

        Playable playable = getCurrentPlayable();

        if (playable == null) {
            return;
        }
        if (metadata.has("jalvilixStreamInfo")) {

            // Queued only while Idle and a list exists. After reset() the list is null, so stream
            // info is applied at once.
            if (state == PlayerState.Idle && pendingMetadata != null) {
                pendingMetadata.add(metadata);
                return;
            }

            String streamId = metadata.optString("jalvilixStreamInfo", "master");

            // "ad", in any case, marks the playable as an ad; a missing value counts as "master".
            playable.setAd(streamId.equalsIgnoreCase("ad"));
            metadataState.onSourceChanged(streamId, metadata);
        }
        if (metadata.has("jalvilixStreamCue")) {
            try {
                JSONObject json = new JSONObject(metadata.getString("jalvilixStreamCue"));
                json.put("type", json.optString("type", "midroll"));
                metadataState.handleVastAd(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (metadata.has("jalvilixStreamId")) {
            // Only a stream id that differs, ignoring case, replaces adBreakId and publishes
            // EVENT_STREAM_CHANGED. A missing value falls back to the current id and so counts as
            // no change.
            if (!metadataState.adBreakId.equalsIgnoreCase(metadata.optString("jalvilixStreamId", metadataState.adBreakId))) {
                metadataState.adBreakId = metadata.optString("jalvilixStreamId", metadataState.adBreakId);
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_STREAM_CHANGED, new Bundle());
            }
        }
        if (metadata.has("jalvilixTimedMetadata")) {
            try {
                String data = metadata.getString("jalvilixTimedMetadata");
                publishTimedMetadata(data.getBytes());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (metadata.has("jalvilixStreamMetadataJSON")) {
            Bundle bundleInfo = new Bundle();
            JSONObject dashMetadata = metadata.optJSONObject("jalvilixStreamMetadataJSON");
            if (dashMetadata != null) {
                if (dashMetadata.has("jalvilixCDNProvider") && !metadataState.adId.equalsIgnoreCase(dashMetadata.optString("jalvilixCDNProvider", this.metadataState.adId))) {
                    this.metadataState.adId = dashMetadata.optString("jalvilixCDNProvider", this.metadataState.adId);
                    bundleInfo.putString("jalvilixCDNProvider", this.metadataState.adId);
                }
                if (dashMetadata.has("jalvilixSessionID") && !metadataState.contentId.equalsIgnoreCase(dashMetadata.optString("jalvilixSessionID", this.metadataState.contentId))) {
                    metadataState.contentId = dashMetadata.optString("jalvilixSessionID", this.metadataState.contentId);
                    bundleInfo.putString("jalvilixSessionID", this.metadataState.contentId);
                }
            }
            if (bundleInfo.size() > 0) {
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_JALVILIX_STREAM_METADATA_CHANGED, bundleInfo);

            }
        }
    }

    /**
     * Drains the queue in arrival order. The state is Playing by now, so each item is applied
     * rather than queued again.
     */
    private void flushPendingMetadata() {
        if (pendingMetadata == null) {
            return;
        }
        AnvtLog.d(TAG2, "flushPendingJalvilixMetadata: " + pendingMetadata.size());

        while (!pendingMetadata.isEmpty()) {
            JSONObject metadata = pendingMetadata.remove(0);
            publishJalvilixMetadata(metadata);
        }
    }

    /**
     * Sends DRM errors to handlePlayerError2() and follows video bitrate and size from the
     * analytics callbacks.
     */
    private class AnalyticsEventListener implements AnalyticsListener {
        @Override
        public void onDrmSessionManagerError(
                @NonNull EventTime eventTime,
                @NonNull Exception e) {
            handlePlayerError2(e, PlayerErrorType.DrmError);
        }

        @Override
        public void onVideoInputFormatChanged(@NonNull EventTime eventTime, @NonNull Format format, @Nullable DecoderReuseEvaluation decoderReuseEvaluation) {
            // The bitrate is stored in any state but published only in Ready, Playing or Paused;
            // play() publishes the stored value later.
            if (format != null && bitrate != format.bitrate && format.bitrate > 0) {
                bitrate = format.bitrate;
                if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                    return;
                }
                Bundle bundleInfo = new Bundle();
                bundleInfo.putInt("bitrate", format.bitrate);
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, bundleInfo);
            }
        }

        @Override
        public void onVideoSizeChanged(@NonNull EventTime eventTime, @NonNull VideoSize videoSize) {
            // Fits the video inside the visible view (measured size capped at the display size),
            // keeping the aspect ratio, and publishes the decoded and fitted sizes.
            if (isClosed()) {
                AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                return;
            }
            videoWidth = videoSize.width;
            videoHeight = videoSize.height;
            DisplayMetrics metrics = contextRef.get().getResources().getDisplayMetrics();

            viewWidth = Math.min(surfaceView.getMeasuredWidth(), metrics.widthPixels);
            viewHeight = Math.min(surfaceView.getMeasuredHeight(), metrics.heightPixels);

            // Fit to height: width is aspect times viewHeight. Fill to width: height is viewWidth
            // divided by aspect. The casts truncate.
            double threshold1 = (double) videoWidth / (double) videoHeight;
            int videoWidthFit = (int) (threshold1 * (double) viewHeight);
            int videoHeightFit = viewHeight;

            double threshold2 = (double) videoHeight / (double) videoWidth;
            int videoWidthFill = viewWidth;
            int videoHeightFill = (int) (threshold2 * (double) viewWidth);

            // A landscape view fits to height unless that is too wide; a portrait view fills the
            // width unless that is too tall. Example: 1920x1080 in a 1280x800 view gives a fit
            // width of 1422, which is over 1280, so fill gives 1280x720.
            if (viewWidth > viewHeight) {
                if (videoWidthFit <= viewWidth) {
                    viewWidth = videoWidthFit;
                    viewHeight = videoHeightFit;
                } else {
                    viewWidth = videoWidthFill;
                    viewHeight = videoHeightFill;
                }
            } else {
                if (videoHeightFill <= viewHeight) {
                    viewWidth = videoWidthFill;
                    viewHeight = videoHeightFill;
                } else {
                    viewWidth = videoWidthFit;
                    viewHeight = videoHeightFit;
                }
            }

            Bundle bundleInfo = new Bundle();
            bundleInfo.putInt("width", videoWidth);
            bundleInfo.putInt("height", videoHeight);
            bundleInfo.putInt("viewWidth", viewWidth);
            bundleInfo.putInt("viewHeight", viewHeight);

            AnvtLog.d(TAG2, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + videoSize.width + " | " + videoSize.height);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED, bundleInfo);
        }
    }

    /**
     * Keeps the player's video surface in step with the SurfaceView's surface events.
     */
    private class SurfaceCallback implements JalvilixSurfaceView.SurfaceChangeListener {

        @Override
        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            updateVideoSurface(surfaceHolder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder surfaceHolder) {
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            updateVideoSurface(surfaceHolder);
        }

        /**
         * Sets the player's surface from surfaceView's holder when a holder is given and clears it
         * for null; without a player it does nothing.
         */
        private void updateVideoSurface(SurfaceHolder surfaceHolder) {
            if (isClosed()) {
                AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                return;
            }
            AnvtLog.d(TAG2, "updateVideoSurface");
            if (player != null) {
                if (surfaceHolder != null) {
                    player.setVideoSurface(surfaceView.getHolder().getSurface());
                } else {
                    player.clearVideoSurface();
                }
            }
        }
    }

    /**
     * Used for HLS and DASH sources. It logs load events and publishes video bitrate changes from
     * the downstream format.
     */
    private class MediaSourceLoadListener implements MediaSourceEventListener {

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            AnvtLog.i(TAG2, "Load started.");
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            AnvtLog.e(TAG2, "Load error.");
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            AnvtLog.e(TAG2, "Upstream discarded.");
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
            // TRACK_TYPE_DEFAULT is accepted as well as video; like the analytics listener, it
            // publishes only in Ready, Playing or Paused.
            if (mediaLoadData.trackFormat != null &&
                    (mediaLoadData.trackType == C.TRACK_TYPE_VIDEO || mediaLoadData.trackType == C.TRACK_TYPE_DEFAULT)) {
                if (bitrate != mediaLoadData.trackFormat.bitrate && mediaLoadData.trackFormat.bitrate > 0) {
                    bitrate = mediaLoadData.trackFormat.bitrate;

                    if (!EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                        return;
                    }
                    Bundle bundleInfo = new Bundle();
                    bundleInfo.putInt("bitrate", mediaLoadData.trackFormat.bitrate);
                    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BITRATE_CHANGED, bundleInfo);
                }
            }
        }
    }

    /**
     * Used for MP4 sources only. Every load error, canceled or not, becomes LoadError, which
     * handlePlayerError2() reports once.
     */
    private class LoadErrorListener implements MediaSourceEventListener {
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            handlePlayerError2(error, PlayerErrorType.LoadError);
        }
    }

    /**
     * Main-looper callbacks from the player: period changes, timeline metadata, track support and
     * captions, playback state, errors, timed metadata and cues.
     */
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onPositionDiscontinuity(
                @NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition,
                int reason
        ) {
            // Automatic transitions include moving into the next DASH period, which then triggers
            // the period metadata check.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {//PERIOD
                handleDashPeriodChange();
            }
        }

        @Override
        public void onPlaybackParametersChanged(@NonNull PlaybackParameters playbackParameters) {
            AnvtLog.d(
                    TAG2,
                    "onPlaybackParametersChanged. Speed: " + playbackParameters.speed
            );
        }

        /**
         * Each HLS timeline change starts a new single-thread executor that fetches Jalvilix
         * metadata for the media playlist URL. The result is published under
         * "jalvilixStreamMetadataJSON" only when it is not empty.
         */
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline, int reason) {

            // The M3U8 check comes before the cast, so the manifest is taken to be an HlsManifest;
            // any exception from the cast or from starting the task is caught and logged.
            Object manifest = player.getCurrentManifest();

            if (currentPlayable != null
                    && currentPlayable.getFormat() == MediaFormat.M3U8
                    && manifest != null) {
                try {
                    HlsMediaPlaylist mediaPlaylist = ((HlsManifest) manifest).mediaPlaylist;
                    ExecutorService executorService = Executors.newSingleThreadExecutor();
                    executorService.execute(() -> {
                        try {
                            JSONObject metadata = new PlaylistMetadataFetcher(contextRef.get()).forUrl(mediaPlaylist.baseUri).fetch();
                            if (metadata.length() > 0) {
                                AnvtLog.d(TAG2, "Publishing Jalvilix metadata...");
                                publishJalvilixMetadata(new JSONObject().put("jalvilixStreamMetadataJSON", metadata));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    AnvtLog.w(TAG2, String.format("Failed to retrieve Jalvilix Stream Metadata: %s", e.getLocalizedMessage()));
                }
            }

            // A source update can bring new periods into a live DASH manifest, so the period check
            // runs here as well as on discontinuities.
            if (reason == Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
                handleDashPeriodChange();
            }
        }

        @Override
        public void onTracksChanged(@NonNull Tracks tracks) {

            if (trackSelector == null) {
                return;
            }

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo == null) {
                return;
            }

            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                handlePlayerError2(new Exception("Unsupported video track type"), PlayerErrorType.UnsupportedTrackError);
            }

            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                handlePlayerError2(new Exception("Unsupported audio track type"), PlayerErrorType.UnsupportedTrackError);
            }

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) != C.TRACK_TYPE_TEXT
                        || mappedTrackInfo.getTrackGroups(i).length <= 0) {
                    continue;
                }

                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_CC_AVAILABLE, new Bundle());
                HashMap<Integer, String> ccList = new HashMap<>();

                for (int j = 0; j < mappedTrackInfo.getTrackGroups(i).length; j++) {
                    // Only a group's first format names it: its language, or the prefix plus the
                    // group index, such as "Subtitles0".
                    Format format = mappedTrackInfo.getTrackGroups(i).get(j).getFormat(0);
                    ccList.put(j, format.language == null ? subtitleLabelPrefix + j : format.language);
                }

                Bundle ccListBundle = new Bundle();
                ccListBundle.putSerializable("ccListMap", ccList);
                AnvtLog.d("CCTEST", ccListBundle.toString());
                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_WVTT_CC_AVAILABLE, ccListBundle);
            }

            // trackNames uses a counter starting at 1 for unnamed tracks, such as "Subtitles1",
            // and lists only formats marked FORMAT_HANDLED, so it can differ from the CC map
            // above.
            int unknownCCCounter = 0;
            trackNames.clear();

            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (player.getRendererType(i) != C.TRACK_TYPE_TEXT) {
                    continue;
                }

                TrackGroupArray ccTracks = mappedTrackInfo.getTrackGroups(i);

                if (ccTracks.length <= 0) {
                    continue;
                }

                for (int j = 0; j < ccTracks.length; j++) {
                    TrackGroup trackGroup = ccTracks.get(j);
                    for (int k = 0; k < trackGroup.length; k++) {
                        Format format = trackGroup.getFormat(k);

                        if (mappedTrackInfo.getTrackSupport(i, j, k) == C.FORMAT_HANDLED) {
                            if (format.language == null || format.language.isEmpty()) {
                                trackNames.add(subtitleLabelPrefix + ++unknownCCCounter);
                            } else {
                                trackNames.add(format.language);
                            }
                        }
                    }
                }
            }

            AnvtLog.d(TAG2, "ClosedCaptionLanguageList is ready!");
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY: {
                    if (state == PlayerState.Idle) {
                        // Preparation has finished
                        AnvtProfiler.stopMethodTracking("mediaPlayer.prepare");
                        onPlayerPrepared();
                    } else {
                        // Ready without playing is treated as a pause
                        if (!player.isPlaying()) {
                            pause2();
                        }
                    }
                }
                break;

                case Player.STATE_ENDED: {
                    onPlaybackEnded();
                }
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            AnvtLog.e("TESTERROR", error.toBundle().toString());
            if (error instanceof ExoPlaybackException) {
                final ExoPlaybackException playbackException = (ExoPlaybackException) error;

                switch (playbackException.type) {
                    case ExoPlaybackException.TYPE_SOURCE: {
                        handlePlayerError2(playbackException, PlayerErrorType.SourceError);
                    }
                    break;

                    case ExoPlaybackException.TYPE_RENDERER: {
                        Exception rendererException = playbackException.getRendererException();

                        if (rendererException instanceof MediaCodecRenderer.DecoderInitializationException
                                || rendererException instanceof SubtitleDecoderException) {

                            handlePlayerError2(playbackException, PlayerErrorType.DecoderInitError);
                        } else {
                            handlePlayerError2(playbackException, PlayerErrorType.RendererInitError);
                        }
                    }
                    break;

                    case ExoPlaybackException.TYPE_UNEXPECTED: {
                        handlePlayerError2(playbackException, PlayerErrorType.RuntimeError);
                    }
                    break;
                }
            }
        }

        /**
         * ID3 PRIV frames are sent on as timed metadata (the owner string). GEOB frames and emsg
         * events are parsed as Jalvilix JSON, or sent as raw bytes when they are not JSON. GEOB and
         * emsg are ignored while a server-side ad session drives ad state.
         */
        @Override
        public void onMetadata(@NonNull Metadata metadata) {
            if (isClosed()) {
                AnvtLog.e(TAG2, getClass() + " is called after being closed.");
                return;
            }

            if (currentPlayable == null) {
                return;
            }

            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry meta = metadata.get(i);
                if (meta instanceof PrivFrame) {
                    PrivFrame privMeta = (PrivFrame) meta;
                    publishTimedMetadata(privMeta.owner.getBytes());
                } else if (meta instanceof GeobFrame) {
                    GeobFrame geobFrame = (GeobFrame) meta;

                    // Skipped while an ad session is active
                    if (adSession != null) {
                        continue;
                    }

                    try {
                        // The payload is decoded with the platform default charset. Text that is
                        // not JSON falls back to raw timed metadata below.
                        JSONObject metadataJson = new JSONObject(new String(geobFrame.data));
                        JSONObject jalvilixJs = ANVUtilityFunctions.parseANVMetadata(metadataJson);
                        publishJalvilixMetadata(jalvilixJs);

                    } catch (JSONException j) {
                        publishTimedMetadata(geobFrame.data);
                    }
                } else if (meta instanceof EventMessage) {
                    EventMessage metaData = (EventMessage) meta;
                    // Skipped while an ad session is active
                    if (adSession != null) {
                        continue;
                    }
                    try {
                        JSONObject metadataJson = new JSONObject(new String(metaData.messageData));
                        JSONObject jalvilixJs = ANVUtilityFunctions.parseANVMetadata(metadataJson);
                        publishJalvilixMetadata(jalvilixJs);
                    } catch (JSONException j) {
                        publishTimedMetadata(metaData.messageData);
                    }
                }
            }
        }

        @Override
        public void onCues(@NonNull List<Cue> cues) {
            if (cues.size() > 0) {
                StringBuilder ret = new StringBuilder();
                for (Cue cue : cues) {
                    ret.append(cue.text);
                    ret.append('\n');
                }
                Bundle bundle = new Bundle();
                bundle.putString("caption", ret.substring(0, ret.length() - 1));
                bundle.putBoolean("is608", false);
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_CC_PRINT_TO_TEXTBOX, bundle);
            } else {
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
            }
        }
    }

    /**
     * Callbacks from StreamTracker. They turn ad-session progress into SDK events, and several
     * branches fire tracking pings only for DASH.
     */
    private class AdStreamListener implements AdSessionListener {

        @Override
        public void onStreamStarted(double startedAt, JSONObject trackingEvents) {
            if (currentPlayable != null &&
                    currentPlayable.getFormat() == MediaFormat.DASH) {
                AnvtLog.d("ANVDASH", "onStreamStarted");
                try {
                    JSONArray trackingInfo = trackingEvents.getJSONArray("tracking");
                    JSONObject obj0 = trackingInfo.optJSONObject(0);
                    if (obj0 == null || obj0.length() == 0) {
                        AnvtLog.e("ANVDASH", "Tracking Array is empty. No tracking beacons found. . . ");
                        return;
                    }

                    if (obj0.optString("type").equalsIgnoreCase("videoView")) {
                        Bundle bundleInfo = new Bundle();
                        bundleInfo.putString("type", obj0.getString("type"));
                        bundleInfo.putString("url", obj0.getString("url"));
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_SMART_XML, bundleInfo);
                    }
                } catch (JSONException e) {
                    AnvtLog.e(TAG2, "Unable to parse video view json");
                }
            }
        }

        @Override
        public void onVastAdStarted(final JSONObject vastJson, final int podIndex,
                                    final int podCount, double contentTime, double podDuration,
                                    final String adType, final double[] adDurations, final int adIndex,
                                    final double adDuration) {
            // The pod and ad timing is added before metadataState handles the ad. A JSON error
            // drops the ad without handing it on.
            AnvtLog.d("ANVHLS", "Vast ad started. podInx:" + podIndex + " numAds:" + podCount
                    + " contentTs:" + contentTime + " totDur: " + podDuration + " type:" + adType
                    + " adIndex:" + adIndex + " adDur:" + adDuration);
            // The fields are added to the caller's JSON.
            try {
                vastJson.put("contentTS", contentTime);
                vastJson.put("adPodIndex", podIndex);
                vastJson.put("type", adType);
                vastJson.put("realNumAds", podCount);
                vastJson.put("pod_duration", podDuration);
                JSONArray durations = new JSONArray();
                for (double duration : adDurations) {
                    durations.put(duration);
                }
                vastJson.put("realDurations", durations);
                vastJson.put("realAdIndex", adIndex);
                vastJson.put("duration", adDuration);
                vastJson.put("pod_duration", podDuration);
            } catch (JSONException e) {
                AnvtLog.e(TAG2, "Unable to cast vast str to json");
                return;
            }

            metadataState.handleVastAd(vastJson);
        }

        @Override
        public void onAdPodStarted(int podIndex, int numAds, double adPodDuration, double[] adDurations, String type, double contentTS, JSONArray trackingJsonArray) {
            if (currentPlayable.getFormat() != MediaFormat.DASH) {
                return;
            }

            try {
                if (trackingJsonArray != null) {

                    for (int i = 0; i < trackingJsonArray.length(); i++) {

                        JSONObject trackingObject = trackingJsonArray.getJSONObject(i);

                        if (trackingObject.optString("type", null) == null) {
                            continue;
                        }
                        if (trackingObject.optString("type").equalsIgnoreCase("breakStart")) {
                            Bundle bundleInfo = new Bundle();

                            bundleInfo.putString("url", trackingObject.getString("url"));
                            bundleInfo.putString("reason", "AdBreak-slot impression");
                            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_PING_REQUEST, bundleInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(TAG2, "SmartXML parsing has failed.");
            }

            if (numAds > 0) {
                // Log text for the durations: 15 and 30 give "[15.00 | 30.00 ]".
                StringBuilder allDurationsText = new StringBuilder();
                allDurationsText.append('[');
                for (int i = 0; i < adDurations.length; i++) {
                    allDurationsText.append(String.format(Locale.ENGLISH, "%.2f ", adDurations[i]));
                    if (i < adDurations.length - 1) {
                        allDurationsText.append("| ");
                    }
                }
                allDurationsText.append(']');
                AnvtLog.d("ANVDASH",
                        "AdPodStarted: AdPodIndex:" + podIndex + " numAds:" + numAds + " type: " + type +
                                " adPodDuration: " + adPodDuration + " durations:" + allDurationsText.toString());

                Bundle bundleInfo = new Bundle();
                bundleInfo.putDouble("duration", adPodDuration);
                bundleInfo.putInt("numOfAds", numAds);
                bundleInfo.putInt("adPodIndex", podIndex);
                bundleInfo.putDoubleArray("durations", adDurations);
                bundleInfo.putString("type", type);
                bundleInfo.putDouble("contentTS", contentTS);

                JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED, bundleInfo);
            }
        }

        @Override
        public void onAdStarted(int podIndex, double adDuration, JSONObject vastObject) {
            currentPlayable.setAd(true);
            if (currentPlayable.getFormat() != MediaFormat.DASH) {
                return;
            }
            AnvtLog.d("ANVDASH", "AdStarted: AdIndex:" + podIndex + "  dur:" + adDuration + " adInfo: " + vastObject);

            Bundle bundleInfo = new Bundle();

            VastAd vastAd = null;
            boolean isSkippable = vastObject.optBoolean("isSkippable", false);
            int skipOffset = vastObject.optInt("skipOffset", -1);

            try {
                JSONObject adJsonObj = new JSONObject(vastObject.getString("adJson"));
                adJsonObj.put("duration", (int) adDuration);
                bundleInfo.putString("adid", adJsonObj.optString("ad_id", ""));
                bundleInfo.putString("adTitle", adJsonObj.optString("ad_title", ""));
                bundleInfo.putString("vast", adJsonObj.toString());

                bundleInfo.putBoolean("isSkippable", isSkippable);
                bundleInfo.putInt("skipOffset", skipOffset);

                vastAd = new VastAd(adJsonObj);
            } catch (JSONException jE) {
                AnvtLog.e(TAG2, "Could not export Ad Json Object from string.");
                jE.printStackTrace();
            }
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD, bundleInfo);

            String clickthroughUrl = "";
            ArrayList<String> clicktrackingUrls = new ArrayList<>();
            ArrayList<String> expandUrls = new ArrayList<>();
            ArrayList<String> collapseUrls = new ArrayList<>();

            try {
                JSONArray trackingEvents = vastObject.getJSONArray("tracking");
                for (int i = 0; i < trackingEvents.length(); i++) {
                    JSONObject trackingEventObj = trackingEvents.optJSONObject(i);
                    // A tracking entry without a type throws and ends the scan; the URLs gathered
                    // before it are kept.
                    if (trackingEventObj.getString("type").equalsIgnoreCase("ClickTracking")) {
                        clicktrackingUrls.add(trackingEventObj.optString("url"));
                    } else if (trackingEventObj.getString("type").equalsIgnoreCase("expand")) {
                        expandUrls.add(trackingEventObj.optString("url"));
                    } else if (trackingEventObj.getString("type").equalsIgnoreCase("collapse")) {
                        collapseUrls.add(trackingEventObj.optString("url"));
                    } else if (trackingEventObj.getString("type").equalsIgnoreCase("ClickThrough")) {
                        clickthroughUrl = trackingEventObj.optString("url");
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(TAG2, "Error fetching ad tracking URLs");
            }

            Bundle bundle = new Bundle();
            bundle.putInt("seq", podIndex + 1);
            bundle.putDouble("duration", adDuration);
            bundle.putString("clickThroughURL", clickthroughUrl);
            bundle.putStringArrayList("clickTrackingURL", clicktrackingUrls);
            bundle.putStringArrayList("expand", expandUrls);
            bundle.putStringArrayList("collapse", collapseUrls);
            bundle.putString("type", vastObject.optString("type", "midroll"));
            bundle.putBoolean("isSkippable", isSkippable);

            // skipOffset is added only for skippable ads, and stays -1 when the VAST object has
            // none.
            if (isSkippable) {
                bundle.putInt("skipOffset", skipOffset);
            }

            if (vastAd != null) {
                bundle.putString("adTitle", vastAd.getAdTitle());
                bundle.putString("adId", vastAd.getAdID());
                JSONArray tmpStr = vastAd.getAdVerifications();
                bundle.putString("verifications", tmpStr != null ? tmpStr.toString() : "[]");
                tmpStr = vastAd.getCompanionAds();
                bundle.putString("companions", tmpStr != null ? tmpStr.toString() : "[]");
                bundle.putString("iconImageURL", vastAd.getIconImageUrl());
                bundle.putString("iconClickThroughURL", vastAd.getIconClickThroughUrl());
                bundle.putStringArrayList("iconClickTrackingURLs", (ArrayList<String>) vastAd.getIconClickTrackingUrls());
                bundle.putStringArrayList("iconViewTrackingURLs", (ArrayList<String>) vastAd.getIconViewTrackingUrls());
                bundle.putInt("adBitrate", vastAd.getBitrate());
                bundle.putString("icons", vastAd.getIconsJsonArrayString());
            }

            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, bundle);

        }

        @Override
        public void onAdEnded(int podIndex) {
            AnvtLog.d("ANVHLS", "Ad ended. " + podIndex);
            currentPlayable.setAd(false);
        }

        @Override
        public void onAdPodEnded(JSONArray trackingJsonArray) {
            AnvtLog.d("ANVDASH", "AdPod ended");
            if (currentPlayable.getFormat() != MediaFormat.DASH) {
                return;
            }
            try {
                if (trackingJsonArray != null) {
                    for (int i = 0; i < trackingJsonArray.length(); i++) {
                        JSONObject trackingObject = trackingJsonArray.getJSONObject(i);
                        if (trackingObject.optString("type", null) == null) {
                            continue;
                        }
                        if (trackingObject.optString("type").equalsIgnoreCase("breakEnd")) {
                            Bundle bundleInfo = new Bundle();
                            bundleInfo.putString("url", trackingObject.getString("url"));
                            bundleInfo.putString("reason", "AdBreak-end impression");

                            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_POD_END, bundleInfo);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(TAG2, "SmartXML parsing has failed.");
            }
        }

        @Override
        public void onChapterStarted(int localIndex, double duration, double startsAt) {
            currentPlayable.setAd(false);
            AnvtLog.d("ANVHLS", "Chapter started: index:" + localIndex + " dur:" + duration);
            Bundle contentInfo = new Bundle();
            contentInfo.putInt("blockdur", (int) duration);
            contentInfo.putInt("block", localIndex);
            contentInfo.putInt("blockStartTime", (int) startsAt);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, contentInfo);

            metadataState.vastJson = new JSONObject();
        }

        @Override
        public void onChapterEnded(int localIndex, boolean graceful) {
            AnvtLog.d("ANVHLS", "Chapter ended: block " + localIndex + " isGraceful: " + graceful);
        }

        @Override
        public void onSeekRequested(final double seekTS, final int fromBlock, final int toBlock) {

            AnvtLog.d("ANVHLS", "Player needs to seek to " + seekTS + " from: " + fromBlock + " to " + toBlock);

            Bundle bundleInfo = new Bundle();
            bundleInfo.putInt("fromBlockIndex", fromBlock);
            bundleInfo.putInt("toBlockIndex", toBlock);
            bundleInfo.putDouble("seekPos", seekTS);
            JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_SEEK_STARTED, bundleInfo);

            // Seek on Exoplayer's member variable on the UI thread.
            new Handler(Looper.getMainLooper()).post(()->{
                if(player!=null) {
                    player.seekTo((long) (seekTS * 1000));
                }
            });
        }

        @Override
        public void onAdListReceived(final double[] contentStarts, final double[] positions) {
            AnvtLog.d(TAG2, "Ad List: ");
            // contentStarts and positions are expected to be the same length; only positions is published.
            for (int i = 0; i < positions.length; i++) {
                AnvtLog.d(TAG2, "\t " + positions[i] + "\t " + contentStarts[i]);
            }

            Bundle bundleInfo = new Bundle();
            bundleInfo.putDoubleArray("adlist", positions);
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, bundleInfo);
        }

        @Override
        public void onAdPlayhead(double playhead, double duration, double originalPlayhead, int adIndex, int numSeconds, double timeRemaining) {
            long newPosition = (long) (playhead * 1000);
            long newDuration = (long) (duration * 1000);
            long originalPlayheadMs = (long) (originalPlayhead * 1000);
            long skipTime = (long) (timeRemaining * 1000);

            Bundle bundleInfo = new Bundle();
            bundleInfo.putLong("ts", newPosition);
            bundleInfo.putLong("ots", originalPlayheadMs);
            bundleInfo.putLong("position", newPosition);
            bundleInfo.putLong("duration", newDuration);
            boolean skippablePerAd = JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("ad");
            boolean skippablePerPod = JalvilixConfig.getInstance().video.skippableAds.equalsIgnoreCase("pod");
            if ((skippablePerPod || skippablePerAd) && timeRemaining >= 0) {
                bundleInfo.putLong("skipTime", skipTime);
            }
            adPlayheadMs = newPosition;
            JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundleInfo);
        }
    }

    /**
     * Declaration order sets err_what in handlePlayerError2(), starting at 0.
     */
    public enum PlayerErrorType {
        ExcessiveBuffering,
        RendererInitError,
        DecoderInitError,
        SourceError,
        RuntimeError,
        LoadError,
        UnsupportedTrackError,
        DrmError,
        NetworkError
    }

    /**
     * AsyncTask that reads each MPD and returns, for each input URL, the text of a Location
     * element inside the root MPD, or the input URL when none is found.
     */
    public static class MpdLocationResolver extends AsyncTask<URL, Void, URL[]> {

        /**
         * Reads until the MPD end tag, so the last Location wins. A parse or IO error ends the
         * loop, and the remaining URLs stay as given.
         */
        protected URL[] resolveMpdLocation(URL... params) {
            URL[] results = params.clone();
            InputStreamReader inputStreamReader = null;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int n = 0; n < params.length; n++) {
                    XmlPullParser parser = factory.newPullParser();
                    URLConnection conn = new URL(params[n].toString()).openConnection();
                    inputStreamReader = new InputStreamReader(conn.getInputStream());
                    parser.setInput(inputStreamReader);
                    parser.next();
                    if (XmlPullParserUtil.isStartTag(parser, "MPD")) {
                        do {
                            parser.next();
                            if (XmlPullParserUtil.isStartTag(parser, "Location")) {
                                results[n] = new URL(parser.nextText());
                            }
                        } while (!XmlPullParserUtil.isEndTag(parser, "MPD"));
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return results;
        }

        @Override
        protected URL[] doInBackground(URL... params) {
            return resolveMpdLocation(params);
        }
    }

    /**
     * Returns the jalvilixCdnProvider attribute of the root MPD element, or null. With several URLs,
     * the last one that has the attribute wins.
     */
    private static class CdnProviderFetcher extends AsyncTask<URL, Void, String> {

        protected String fetchCdnProvider(URL... params) {
            String result = null;
            InputStreamReader inputStreamReader = null;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                for (int n = 0; n < params.length; n++) {
                    XmlPullParser parser = factory.newPullParser();
                    URLConnection conn = new URL(params[n].toString()).openConnection();
                    inputStreamReader = new InputStreamReader(conn.getInputStream());
                    parser.setInput(inputStreamReader);
                    // Only the root element's attribute is read; the rest of the document is not
                    // parsed.
                    parser.next();
                    if (XmlPullParserUtil.isStartTag(parser, "MPD")) {
                        if (parser.getAttributeValue(null, "jalvilixCdnProvider") != null) {
                            result = parser.getAttributeValue(null, "jalvilixCdnProvider");
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected String doInBackground(URL... params) {
            return fetchCdnProvider(params);
        }
    }
}
