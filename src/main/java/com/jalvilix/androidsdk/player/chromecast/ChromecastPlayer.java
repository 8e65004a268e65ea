/*
 * Plays Playable items on a Cast receiver by posting CastCommand messages to a handler on the main
 * looper. Each handled message looks up the current session's RemoteMediaClient again and then
 * acts on it. load() resets per-item state, builds a MediaInfo whose custom data carries the
 * item's identity and start offset, and posts Load. The Load handler registers a progress listener
 * that ticks every 50 ms; each tick syncs player state and builds a StreamTracker once ad breaks
 * from parseAdBreaks and a duration are both known. It then either feeds the playhead to that
 * tracker or publishes VIDEO_PLAYHEAD directly. The tracker calls back through the
 * AdSessionListener methods, which publish ad, chapter and seek events.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.AbstractMediaPlayer;
import com.jalvilix.androidsdk.player.AdTracker;
import com.jalvilix.androidsdk.player.hls.AdSessionListener;
import com.jalvilix.androidsdk.player.hls.PlaylistParser;
import com.jalvilix.androidsdk.player.hls.StreamTracker;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilitiyChromecastFunctions;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays media on a Chromecast receiver through RemoteMediaClient.
 * Commands are posted to a handler on the main looper.
 */
public class ChromecastPlayer extends AbstractMediaPlayer implements AdSessionListener {
    private static final String LOG_TAG = "JalvilixChromecastPlayer";
    /**
     * Despite the name, this is the wait in milliseconds used by getDuration and
     * fetchRemotePosition for their main-thread reads, not a limit on seeks.
     */
    private static final int SEEK_TIMEOUT_MS = 200;
    /**
     * Held weakly, and looked up again inside every handled command to reach the shared
     * CastContext.
     */
    private final WeakReference<Context> contextRef;

    /**
     * Created in the constructor before anything can post to it; every RemoteMediaClient command
     * runs through this handler on the main thread, in the order it was posted.
     */
    private Handler commandHandler;
    /**
     * Assigned only inside the handler, so it stays null until the first posted command has run;
     * until then play, pause, seek, volume, speed and mute calls return false without posting.
     */
    private RemoteMediaClient remoteMediaClient;
    /**
     * Position returned by getPosition while a StreamTracker exists; written only by onAdPlayhead
     * and set back to -1 by reset.
     */
    private long cachedPositionMs = -1;
    /**
     * Created by the first Load and removed by Reset, so at most one instance is attached to the
     * client at a time.
     */
    private PlayheadListener progressListener;
    private Playable currentMedia;
    /**
     * Last content playhead in milliseconds, from the progress listener or onAdPlayhead; close
     * stores it for VOD items and checkPlaybackEnd compares it to the duration.
     */
    private long lastPositionMs;
    /**
     * Previous MediaStatus player state, so syncPlayerState acts only when the state changes.
     */
    private int lastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
    /**
     * Filled by parseAdBreaks and replaced with an empty list by reset; the progress listener
     * builds the tracker only when this is non-empty.
     */
    private List<AdBreak> adBreaks;
    /**
     * Set once createAdController has run, even when building the playlist failed, so the tracker
     * is built at most once per load.
     */
    private boolean adScheduleLoaded = false;
    /**
     * When non-null, duration, position, seeks and adjusted-time lookups go through this tracker
     * instead of the receiver.
     */
    private StreamTracker adController;
    private JSONObject extraPayload;
    private AdTracker adTracker;
    private String payloadTag;

    /**
     * A command's ordinal travels as Message.what, and the handler maps it back with
     * values()[what], so both sides must use this same enum.
     */
    private enum CastCommand {
        Load, Mute, Unmute, SeekTo, Play, Pause, Stop, Volume, CaptionLanguage, AvailableCaption, PlaybackRate, Reset;

        public boolean matchesOrdinal(int ordinal) {
            return ordinal() == ordinal;
        }
    }

    /**
     * One ad break as parsed from the receiver message; the times are kept in whatever unit the
     * message uses, and ads holds that break's raw ad objects.
     */
    public static class AdBreak {
        public double startTime;
        public double endTime;
        public double duration;
        public JSONArray ads;
        public int breakIndex;

        AdBreak(double startTime, double endTime, double duration, int index) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.duration = duration;
            this.ads = new JSONArray();
            this.breakIndex = index;
        }

        @NonNull
        @Override
        public String toString() {
            return "AdBreak{" +
                    "start=" + startTime +
                    ", end=" + endTime +
                    ", duration=" + duration +
                    ", ads=" + ads +
                    ", index=" + breakIndex +
                    '}';
        }
    }

    /**
     * Builds the command handler first so that nothing can post to a null handler, then starts the
     * inherited event thread and reports Idle.
     */
    public ChromecastPlayer(Context context) {
        super();
        contextRef = new WeakReference<>(context);
        createCommandHandler();
        startEventThread();
        setState(PlayerState.Idle, "Chromecast is Ready");
    }

    /**
     * Clears all per-item state. Because load calls this before posting Load, the main looper
     * handles Reset first: it removes the old listener and nulls it, and Load then attaches a
     * fresh one.
     */
    @Override
    public synchronized void reset() {
        AnvtLog.d(LOG_TAG, "ChromecastPlayer resetComponent fired");
        setState(PlayerState.Ready, "Chromecast is Ready");
        currentMedia = null;
        lastPositionMs = -1;
        cachedPositionMs = -1;
        adScheduleLoaded = false;
        lastPlayerState = MediaStatus.PLAYER_STATE_IDLE;
        adBreaks = new ArrayList<>();
        // Reset is posted only when a listener exists, since that listener is the only thing the
        // Reset handler undoes.
        if (remoteMediaClient != null && progressListener != null) {
            commandHandler.obtainMessage(CastCommand.Reset.ordinal(), null).sendToTarget();
        }
        adController = null;
        // A fresh AdTracker per item, so VAST data from the previous item is not carried over.
        adTracker = new AdTracker();
        super.reset();
    }

    /**
     * Treats the name as a caption language code and posts the switch, returning 0 at once without
     * waiting for or knowing the chosen track.
     */
    @Override
    public int getTrackIndex(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("languageCode", name);
        commandHandler.obtainMessage(CastCommand.CaptionLanguage.ordinal(), bundle).sendToTarget();
        return 0;
    }

    /**
     * Lists the languages of the text tracks in the receiver's current MediaInfo, read on the
     * caller's thread; null languages are kept, and any exception returns whatever was collected
     * before it.
     */
    @Override
    public String[] getTracks() {
        List<String> availableCaptions = new ArrayList<>();
        try {
            if (remoteMediaClient == null) return availableCaptions.toArray(new String[0]);
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo == null) return availableCaptions.toArray(new String[0]);

            List<MediaTrack> tracks = mediaInfo.getMediaTracks();
            if (tracks == null) return availableCaptions.toArray(new String[0]);

            for (MediaTrack track : tracks) {
                if (track.getType() == MediaTrack.TYPE_TEXT) {
                    availableCaptions.add(track.getLanguage());
                }
            }
        } catch (Exception ignore) {
        }
        return availableCaptions.toArray(new String[0]);
    }

    /**
     * The speed travels as a double; the handler also republishes the caption map after applying
     * it.
     */
    @Override
    public void setPlaybackSpeed(float speedMultiplier) {
        if (remoteMediaClient == null) return;
        Bundle bundle = new Bundle();
        bundle.putDouble("speed", speedMultiplier);
        commandHandler.obtainMessage(CastCommand.PlaybackRate.ordinal(), bundle).sendToTarget();
    }

    /**
     * Returns the receiver's reported playback rate as a float, or -1 when there is no client or
     * no media status yet.
     */
    @Override
    public float getBitrate() {
        if (remoteMediaClient != null && remoteMediaClient.getMediaStatus() != null)
            return (float) remoteMediaClient.getMediaStatus().getPlaybackRate();
        return -1;
    }

    @Override
    public boolean supportsTrack(String name) {
        return false;
    }

    /**
     * Runs on the main thread from the CaptionLanguage command. A null language clears the active
     * tracks, which turns captions off. Otherwise the first text track whose language matches
     * ignoring case is used, then any first text track. For example, with text tracks en as id 2
     * and es as id 3, "ES" selects 3 and "fr" selects 2. With no text tracks the active list is
     * emptied, and exceptions are swallowed.
     */
    private void selectCaptionTrack(String language) {
        try {
            if (remoteMediaClient == null) return;
            if (language == null) {
                remoteMediaClient.setActiveMediaTracks(new long[0]);
                return;
            }
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo == null) return;
            List<MediaTrack> tracks = mediaInfo.getMediaTracks();
            if (tracks == null) return;

            Long trackId = null;
            for (MediaTrack track : tracks) {
                if (track.getType() == MediaTrack.TYPE_TEXT &&
                        track.getLanguage() != null &&
                        track.getLanguage().equalsIgnoreCase(language)) {
                    trackId = track.getId();
                    break;
                }
            }

            // Fall back to the first text track when the language is not found
            if (trackId == null && tracks.size() > 0) {
                for (MediaTrack track : tracks) {
                    if (track.getType() == MediaTrack.TYPE_TEXT) {
                        trackId = track.getId();
                        break;
                    }
                }
            }

            if (trackId != null) {
                remoteMediaClient.setActiveMediaTracks(new long[]{trackId});
            } else {
                remoteMediaClient.setActiveMediaTracks(new long[0]);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Read on the next load; null and an empty string both send no tag.
     */
    public void setPayloadTag(String tag) {
        payloadTag = tag;
    }

    /**
     * Forwarded to the custom payload builder on the next load.
     */
    public void setExtraPayload(JSONObject payload) {
        extraPayload = payload;
    }

    /**
     * For VOD items, the last playhead is written back as "seekTo" in the item's extra info, which
     * load reads as its start offset, so loading the same Playable again resumes there.
     */
    @Override
    public synchronized void close() {
        if (currentMedia != null && currentMedia.isVod()) {
            currentMedia.getExtraInfo().putLong("seekTo", lastPositionMs);
        }
        super.close();
    }

    /**
     * With a tracker, converts its total in seconds to milliseconds, for example 1234.5 to
     * 1234500. Otherwise it reads the stream duration on the main looper and waits up to
     * SEEK_TIMEOUT_MS, returning -1 on timeout, interruption or error.
     */
    @Override
    public long getDuration() {
        if (remoteMediaClient == null) return -1;
        if (adController != null) {
            return (long) (adController.getTotalDuration() * 1000.0);
        }
        FutureTask<Long> task = new FutureTask<>(() -> remoteMediaClient.getStreamDuration());
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(SEEK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player duration: " + e.getLocalizedMessage());
        }
        return -1;
    }

    /**
     * While a tracker exists this returns the last position from onAdPlayhead without touching the
     * receiver; otherwise it asks the receiver.
     */
    @Override
    public long getPosition() {
        if (adController != null) {
            return cachedPositionMs;
        }
        return fetchRemotePosition();
    }

    /**
     * Returns 0 when there is no client at the time the task runs, and -1 when the main-thread
     * read fails or takes longer than SEEK_TIMEOUT_MS.
     */
    private Long fetchRemotePosition() {
        FutureTask<Long> task = new FutureTask<>(() -> {
            if (remoteMediaClient != null) {
                return remoteMediaClient.getApproximateStreamPosition();
            }
            return 0L;
        });
        new Handler(Looper.getMainLooper()).post(task);
        try {
            return task.get(SEEK_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            AnvtLog.e(LOG_TAG, "Error getting player position: " + e.getLocalizedMessage());
        }
        return -1L;
    }

    @Override
    public double toAdjustedTime(double adjusted) {
        // Delegates to the tracker's getPositionAt and returns -1 when no tracker exists.
        return (adController == null) ? -1 : adController.getPositionAt(adjusted);
    }

    @Override
    public JSONObject getDiagnostics() {
        return null;
    }

    /**
     * Progress here is driven by the PlayheadListener callbacks instead.
     */
    @Override
    public void updateProgress() {
    }

    @Override
    public boolean play() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Returns true once Load is posted, not once the receiver has loaded. It resets first and then
     * records the item so that the Load handler and the ad callbacks see it. A missing "seekTo"
     * reads as 0 from the Bundle and is narrowed to int for the payload.
     */
    @Override
    public boolean load(Playable item) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }
        reset();
        currentMedia = item;

        JSONObject customPayload;
        // The two calls differ only in the tag: a non-empty tag is passed through, and anything
        // else becomes null.
        if (payloadTag != null && payloadTag.length() > 0) {
            customPayload = UtilitiyChromecastFunctions.getChromecastCustomPayload(
                    JalvilixConfig.getInstance().anvack, item.getExtraInfo().getString("upload_id"),
                    (int) item.getExtraInfo().getLong("seekTo"), extraPayload, payloadTag);
        } else {
            customPayload = UtilitiyChromecastFunctions.getChromecastCustomPayload(
                    JalvilixConfig.getInstance().anvack, item.getExtraInfo().getString("upload_id"),
                    (int) item.getExtraInfo().getLong("seekTo"), extraPayload, null);
        }

        setState(PlayerState.Idle, "prepare()");
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        // The receiver learns what to play from the custom data. The stream type is buffered for
        // VOD and live otherwise, and the content type comes from the item's format.
        MediaInfo mediaInfo = new MediaInfo.Builder("http://127.0.0.1/index.html")
                .setStreamType(item.isVod() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(item.getFormat().getMimeType())
                .setMetadata(movieMetadata)
                .setCustomData(customPayload)
                .build();

        Bundle b = new Bundle();
        b.putParcelable("mediaInfo", mediaInfo);
        // Always sent, but the Load handler applies it only to VOD items.
        b.putLong("seekTo", item.getExtraInfo().getLong("seekTo", 0));
        commandHandler.obtainMessage(CastCommand.Load.ordinal(), b).sendToTarget();
        return true;
    }

    /**
     * The answer arrives asynchronously as a VIDEO_WVTT_CC_AVAILABLE event carrying a map from
     * track id to language.
     */
    public void requestAvailableCaptions() {
        commandHandler.obtainMessage(CastCommand.AvailableCaption.ordinal(), null).sendToTarget();
    }

    /**
     * Reads a JSON string under "message" in the form {"args":[[break, ...]]}, where each break
     * has start, end, break_duration, break_idx and an ads array. The list is replaced first. A
     * missing field or array throws, and the catch logs it and keeps only the breaks added before
     * the failure. Breaks parsed after the tracker has been built are not used until the next
     * load.
     */
    public void parseAdBreaks(Bundle bundle) {
        try {
            adBreaks = new ArrayList<>();
            String adPoddata = bundle.getString("message");
            JSONArray ecm = new JSONObject(adPoddata).optJSONArray("args").getJSONArray(0);
            for (int i = 0; i < ecm.length(); i++) {
                JSONObject adBreak = ecm.getJSONObject(i);
                double start = adBreak.getDouble("start");
                double end = adBreak.getDouble("end");
                double duration = adBreak.getDouble("break_duration");
                int breakIndex = adBreak.getInt("break_idx");
                AdBreak adBreakObj = new AdBreak(start, end, duration, breakIndex);
                JSONArray adsArray = adBreak.optJSONArray("ads");
                for (int j = 0; j < adsArray.length(); j++) {
                    JSONObject ad = adsArray.getJSONObject(j);
                    adBreakObj.ads.put(ad);
                }
                adBreaks.add(adBreakObj);
            }
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * As with the other transport calls, true means the command was posted, not that the receiver
     * applied it.
     */
    @Override
    public boolean pause2() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Pause.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean resume2() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Play.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean stop2() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Stop.ordinal(), null).sendToTarget();
        return true;
    }

    /**
     * Accepted only in Ready, Playing or Paused. With a tracker, milliseconds become seconds and
     * the tracker decides where the player goes, reaching the receiver through onSeekRequested.
     * Otherwise the position is posted directly as SeekTo. An IllegalStateException returns false,
     * and other states are logged and return false.
     */
    @Override
    public boolean seek(long durationMs) {
        if (remoteMediaClient == null) return false;
        try {
            if (EnumSet.of(PlayerState.Ready, PlayerState.Playing, PlayerState.Paused).contains(state)) {
                if (adController != null) {
                    adController.seekTo((double) durationMs / 1000.0);
                } else {
                    Bundle b = new Bundle();
                    b.putLong("position", durationMs);
                    commandHandler.obtainMessage(CastCommand.SeekTo.ordinal(), b).sendToTarget();
                }
                return true;
            }
        } catch (IllegalStateException ise) {
            return false;
        }
        AnvtLog.e(LOG_TAG, "Seek video has failed. state: " + state);
        return false;
    }

    /**
     * The handler applies only values from 0 to 1, but this still returns true for values outside
     * that range, which are then dropped.
     */
    @Override
    public boolean setVolume(float volume) {
        if (remoteMediaClient == null) return false;
        Bundle b = new Bundle();
        b.putDouble("volume", volume);
        commandHandler.obtainMessage(CastCommand.Volume.ordinal(), b).sendToTarget();
        return true;
    }

    @Override
    public boolean mute() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Mute.ordinal(), null).sendToTarget();
        return true;
    }

    @Override
    public boolean unmute() {
        if (remoteMediaClient == null) return false;
        commandHandler.obtainMessage(CastCommand.Unmute.ordinal(), null).sendToTarget();
        return true;
    }

    private void createCommandHandler() {
        // For each message it checks for close, decodes the command, uses an empty Bundle when
        // none was sent, confirms a session exists and looks up the client again. A command that
        // arrives without a cast session is dropped with only a log line.
        commandHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (isClosed()) {
                    AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                    return;
                }
                int cmdOridnal = msg.what;
                CastCommand cmd = CastCommand.values()[cmdOridnal];
                Bundle args = new Bundle();
                if (msg.obj != null) {
                    args = (Bundle) msg.obj;
                }

                if (isCastUnavailable()) return;

                // Looked up again on every command so that commands follow the current session
                // rather than one captured earlier.
                remoteMediaClient = CastContext.getSharedInstance(contextRef.get())
                        .getSessionManager()
                        .getCurrentCastSession()
                        .getRemoteMediaClient();

                if (remoteMediaClient != null) {
                    switch (cmd) {
                        case Reset:
                            if (progressListener != null) {
                                remoteMediaClient.removeProgressListener(progressListener);
                                progressListener = null;
                            }
                            return;

                        // A new StatusCallback is registered on each load; it removes itself on
                        // the first status update. The progress listener is reused when it already
                        // exists and ticks every 50 ms, and the item starts playing as soon as it
                        // loads.
                        case Load:
                            remoteMediaClient.registerCallback(new StatusCallback());
                            if (progressListener == null) {
                                progressListener = new PlayheadListener();
                            }
                            remoteMediaClient.addProgressListener(progressListener, 50);
                            MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
                            builder.setAutoplay(true);
                            if (currentMedia != null && currentMedia.isVod()) {
                                builder.setPlayPosition(args.getLong("seekTo"));
                            }
                            MediaLoadOptions options = builder.build();
                            MediaInfo mediaInfo = args.getParcelable("mediaInfo");
                            remoteMediaClient.load(mediaInfo, options);
                            return;

                        case CaptionLanguage:
                            String language = args.getString("languageCode");
                            selectCaptionTrack(language);
                            return;

                        // The chosen speed is applied here, and control then continues into the
                        // caption branch below, so every speed change also republishes the caption
                        // list.
                        case PlaybackRate:
                            double speed = args.getDouble("speed", 1.0);
                            remoteMediaClient.setPlaybackRate(speed);
                            // falls through to publish the available captions
                        case AvailableCaption:
                            // Maps each text track id to its language; the event is published only
                            // when the receiver reports a track list, and the map may be empty.
                            Map<Long, String> finalMap = new HashMap<>();
                            if (remoteMediaClient != null) {
                                MediaInfo mediaInfo2 = remoteMediaClient.getMediaInfo();
                                if (mediaInfo2 != null) {
                                    List<MediaTrack> tracks = mediaInfo2.getMediaTracks();
                                    if (tracks != null) {
                                        for (MediaTrack track : tracks) {
                                            if (track.getType() == MediaTrack.TYPE_TEXT) {
                                                finalMap.put(track.getId(), track.getLanguage());
                                            }
                                        }
                                        Bundle b = new Bundle();
                                        b.putSerializable("ccListMap", (Serializable) finalMap);
                                        JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_WVTT_CC_AVAILABLE, b);
                                    }
                                }
                            }
                            return;
                        case SeekTo:
                            // Missing positions default to -1, so a command without a position is
                            // ignored; 0 is a valid seek to the start.
                            long position = args.getLong("position", -1);
                            if (position > -1) {
                                MediaSeekOptions seekOptions = new MediaSeekOptions.Builder().setPosition(position).build();
                                remoteMediaClient.seek(seekOptions);
                            }
                            return;
                        case Stop:
                            // The state is set before the stop call is sent, so listeners see Idle
                            // at once.
                            setState(PlayerState.Idle, "Chromecast Stop");
                            remoteMediaClient.stop();
                            return;
                        case Mute:
                            remoteMediaClient.setStreamMute(true);
                            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_MUTED, null);
                            return;
                        case Unmute:
                            remoteMediaClient.setStreamMute(false);
                            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_UNMUTED, null);
                            return;
                        case Play:
                            // Playing is reported right away; syncPlayerState later reports the
                            // receiver's actual state when it changes.
                            setState(PlayerState.Playing, "Chromecast played");
                            remoteMediaClient.play();
                            return;
                        case Pause:
                            setState(PlayerState.Paused, "Chromecast paused");
                            remoteMediaClient.pause();
                            return;
                        case Volume:
                            // Outside 0 to 1, including the missing-value default of -1, nothing
                            // is sent.
                            double volume = args.getDouble("volume", -1);
                            if (volume >= 0 && volume <= 1) {
                                remoteMediaClient.setStreamVolume(volume);
                            }
                            return;
                        default:
                            return;
                    }
                }
            }
        };
    }

    /**
     * Walks CastContext, SessionManager, CastSession and RemoteMediaClient in that order, logging
     * the first one that is missing and returning true.
     */
    private boolean isCastUnavailable() {
        if (CastContext.getSharedInstance(contextRef.get()) == null) {
            AnvtLog.e(LOG_TAG, "CastContext is not available");
            return true;
        }
        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager() == null) {
            AnvtLog.e(LOG_TAG, "SessionManager is not available");
            return true;
        }
        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession() == null) {
            AnvtLog.e(LOG_TAG, "CastSession is not available");
            return true;
        }
        if (CastContext.getSharedInstance(contextRef.get())
                .getSessionManager()
                .getCurrentCastSession()
                .getRemoteMediaClient() == null) {
            AnvtLog.e(LOG_TAG, "RemoteMediaClient is not available");
            return true;
        }
        return false;
    }

    /**
     * Called on every progress tick and acts only on transitions. Buffering publishes a start
     * event, and a direct change from buffering to playing also publishes a completion event.
     * Loading and unknown are only logged but still stored, so buffering, then loading, then
     * playing publishes no completion event.
     */
    private synchronized void syncPlayerState() {
        if (remoteMediaClient == null) return;
        MediaStatus status = remoteMediaClient.getMediaStatus();
        if (status == null) return;
        int playerState = status.getPlayerState();
        if (lastPlayerState != playerState) {
            if (playerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_BUFFERING");
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
            } else if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
                if (lastPlayerState == MediaStatus.PLAYER_STATE_BUFFERING) {
                    JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                }
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_PLAYING");
                setState(PlayerState.Playing, "playing");
            } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
                setState(PlayerState.Paused, "paused");
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_PAUSED");
            } else if (playerState == MediaStatus.PLAYER_STATE_IDLE) {
                setState(PlayerState.Idle, "idle");
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_IDLE");
            } else if (playerState == MediaStatus.PLAYER_STATE_UNKNOWN) {
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_UNKNOWN");
            } else if (playerState == MediaStatus.PLAYER_STATE_LOADING) {
                AnvtLog.d(LOG_TAG, "PLAYER_STATE_LOADING");
            }
            lastPlayerState = playerState;
        }
    }

    /**
     * Takes the duration in seconds and builds the tracker with this player as its listener. The
     * flag is set even after a JSONException, so a failed schedule is not retried until reset.
     */
    private void createAdController(double duration) {
        if (!adScheduleLoaded) {
            try {
                PlaylistParser.Playlist playlist = new PlaylistParser().fromCastBreaks(adBreaks, duration);
                adController = new StreamTracker(playlist, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adScheduleLoaded = true;
        }
    }

    /**
     * Only logs, and only for DASH items.
     */
    @Override
    public void onStreamStarted(double duration, JSONObject adBreak) {
        if (currentMedia != null && currentMedia.getFormat() == Playable.MediaFormat.DASH) {
            AnvtLog.d("ANVDASH", "onStreamStarted");
        }
    }

    /**
     * Adds pod timing, indexes, type and per-ad real durations to the VAST object, then hands it
     * to the AdTracker; if any put fails, the tracker is skipped.
     */
    @Override
    public void onVastAdStarted(JSONObject vastOb, int currentAdPodInx, int numAds, double contentTimeSec, double totadPodDuration,
                                String type, double[] realDurations, int realAdIndex, double duration) {
        AnvtLog.d("ANVHLS", "Vast ad started. podInx:"
                + currentAdPodInx + " numAds:" + numAds + " contentTs:" + contentTimeSec
                + " totDur: " + totadPodDuration + " type:" + type + " adIndex:" + realAdIndex
                + " adDur:" + duration);
        try {
            vastOb.put("contentTS", contentTimeSec);
            vastOb.put("adPodIndex", currentAdPodInx);
            vastOb.put("type", type);
            vastOb.put("realNumAds", numAds);
            vastOb.put("pod_duration", totadPodDuration);
            JSONArray jArray = new JSONArray();
            for (double d : realDurations) {
                jArray.put(d);
            }
            vastOb.put("realDurations", jArray);
            vastOb.put("realAdIndex", realAdIndex);
            vastOb.put("duration", duration);
            vastOb.put("pod_duration", totadPodDuration);
        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Unable to cast vast str to json");
            return;
        }
        adTracker.handleVastAd(vastOb);
    }

    /**
     * Publishes STREAMINFO_ADPOD_STARTED only for DASH items with at least one ad. The durations
     * string is for the log only; for example, 15 and 30 become "[15.00 | 30.00 ]".
     */
    @Override
    public void onAdPodStarted(int adPodIndex, int numOfAds, double adPodDuration,
                               double[] durations, String type, double contentTimeSec,
                               JSONArray uiImpressions) {
        if (currentMedia.getFormat() != Playable.MediaFormat.DASH) return;
        if (numOfAds > 0) {
            StringBuilder durationsString = new StringBuilder();
            durationsString.append('[');
            for (int i = 0; i < durations.length; i++) {
                durationsString.append(String.format(Locale.ENGLISH, "%.2f ", durations[i]));
                if (i < durations.length - 1) {
                    durationsString.append("| ");
                }
            }
            durationsString.append(']');
            AnvtLog.d("ANVDASH", "AdPodStarted: AdPodIndex:" + adPodIndex + " numAds:" + numOfAds + " type: " + type +
                    " adPodDuration: " + adPodDuration + " durations:" + durationsString.toString());

            Bundle bundle = new Bundle();
            bundle.putDouble("duration", adPodDuration);
            bundle.putInt("numOfAds", numOfAds);
            bundle.putInt("adPodIndex", adPodIndex);
            bundle.putDoubleArray("durations", durations);
            bundle.putString("type", type);
            bundle.putDouble("contentTS", contentTimeSec);
            JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, bundle);
        }
    }

    /**
     * Marks the item as playing an ad for every format before the DASH check. It then parses the
     * ad JSON from "adJson", adds its duration as an int and publishes the incoming VAST event;
     * when parsing fails, the bundle is still published, holding only the fields set before the
     * failure. The ad-started event uses a 1-based sequence, so index 0 becomes seq 1, and the
     * type defaults to midroll.
     */
    @Override
    public void onAdStarted(int index, double duration, JSONObject adInfo) {
        currentMedia.setAd(true);
        if (currentMedia.getFormat() != Playable.MediaFormat.DASH) return;
        AnvtLog.d("ANVDASH", "AdStarted: AdIndex:" + index + "  dur:" + duration + " adInfo: " + adInfo);

        Bundle bundle = new Bundle();
        try {
            JSONObject adJson = new JSONObject(adInfo.getString("adJson"));
            adJson.put("duration", (int) duration);
            bundle.putString("adid", adJson.optString("ad_id", "NA"));
            bundle.putString("adTitle", adJson.optString("ad_title", "NA"));
            bundle.putString("vast", adJson.toString());

        } catch (JSONException e) {
            AnvtLog.e(LOG_TAG, "Could not export Ad Json Object from string.");
            e.printStackTrace();
        }
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_INCOMING_VAST_AD, bundle);

        // The click-through and tracking fields are always sent empty from this path.
        String clickThroughURL = "";
        List<String> clickTrackingURL = new ArrayList<>();
        List<String> expand = new ArrayList<>();
        List<String> collapse = new ArrayList<>();

        Bundle streamInfoBundle = new Bundle();
        streamInfoBundle.putInt("seq", index + 1);
        streamInfoBundle.putDouble("duration", duration);
        streamInfoBundle.putString("clickThroughURL", clickThroughURL);
        streamInfoBundle.putStringArrayList("clickTrackingURL", (ArrayList<String>) clickTrackingURL);
        streamInfoBundle.putStringArrayList("expand", (ArrayList<String>) expand);
        streamInfoBundle.putStringArrayList("collapse", (ArrayList<String>) collapse);
        streamInfoBundle.putString("type", adInfo.optString("type", "midroll"));
        JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, streamInfoBundle);
    }

    @Override
    public void onAdEnded(int adIndex) {
        AnvtLog.d("ANVHLS", "Ad ended. " + adIndex);
        // Clears the ad flag for every format, while the pod-level callbacks publish only for
        // DASH.
        currentMedia.setAd(false);
    }

    /**
     * For DASH items, publishes one EVENT_AD_POD_END for each impression whose type is breakEnd,
     * then checks whether playback has ended; other formats return before that check.
     */
    @Override
    public void onAdPodEnded(JSONArray impressions) {
        AnvtLog.d("ANVDASH", "AdPod ended");
        if (currentMedia.getFormat() != Playable.MediaFormat.DASH) return;

        try {
            if (impressions != null) {
                for (int i = 0; i < impressions.length(); i++) {
                    JSONObject topObject = impressions.getJSONObject(i);
                    if (topObject.optString("type", null) != null && topObject.optString("type").equalsIgnoreCase("breakEnd")) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", topObject.getString("url"));
                        bundle.putString("reason", "AdBreak-end impression");
                        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_POD_END, bundle);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "SmartXML parsing has failed.");
        }
        checkPlaybackEnd();
    }

    /**
     * Clears the ad flag, publishes the chapter start with seconds truncated to ints, and clears
     * the AdTracker's VAST data so that the next ad starts fresh.
     */
    @Override
    public void onChapterStarted(int index, double seconds, double adjustedSeconds) {
        currentMedia.setAd(false);
        AnvtLog.d("ANVHLS", "Chapter started: index:" + index + " dur:" + seconds);
        Bundle bundle = new Bundle();
        bundle.putInt("blockdur", (int) seconds);
        bundle.putInt("block", index);
        bundle.putInt("blockStartTime", (int) adjustedSeconds);
        JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);
        adTracker.vastJson = new JSONObject();
    }

    @Override
    public void onChapterEnded(int index, boolean withNoAd) {
        AnvtLog.d("ANVHLS", "Chapter ended: block " + index + " isGraceful: " + withNoAd);
    }

    /**
     * The tracker asks for a real player seek. Listeners are told first, and then the position in
     * seconds is posted as milliseconds, for example 12.345 to 12345.
     */
    @Override
    public void onSeekRequested(double to, int chapterIndex, int adIndex) {
        AnvtLog.d("ANVHLS", "Player needs to seek to " + to + " from: " + chapterIndex + " to " + adIndex);
        Bundle bundle = new Bundle();
        bundle.putInt("fromBlockIndex", chapterIndex);
        bundle.putInt("toBlockIndex", adIndex);
        bundle.putDouble("seekPos", to);
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_SEEK_STARTED, bundle);

        Bundle b = new Bundle();
        b.putLong("position", (long) (to * 1000));
        commandHandler.obtainMessage(CastCommand.SeekTo.ordinal(), b).sendToTarget();
    }

    @Override
    public void onAdListReceived(double[] contentStarts, double[] positions) {
        AnvtLog.d(LOG_TAG, "Ad List: ");
        // Assumes contentStarts has at least as many entries as positions.
        for (int i = 0; i < positions.length; i++) {
            AnvtLog.d(LOG_TAG, "\t " + positions[i] + "\t " + contentStarts[i]);
        }
        // Only the positions go out in the event; contentStarts is used for logging only.
        Bundle bundle = new Bundle();
        bundle.putDoubleArray("adlist", positions);
        JalvilixSDK.publishVideoEvent(VideoEvent.STREAMINFO_ADPOD_LIST, bundle);
    }

    /**
     * Seconds from the tracker become truncated milliseconds. Both position fields are updated, so
     * getPosition and close see the tracker's view, and ts and position carry the same value.
     */
    @Override
    public void onAdPlayhead(double positionSeconds, double durationSeconds,
                           double ots, int chapterIndex, int advertIndex, double advertTime) {
        long position = (long) (positionSeconds * 1000);
        long duration = (long) (durationSeconds * 1000);
        long adjustedTime = (long) (ots * 1000);
        lastPositionMs = position;
        cachedPositionMs = position;
        Bundle streamInfoBundle = new Bundle();
        streamInfoBundle.putLong("ts", position);
        streamInfoBundle.putLong("ots", adjustedTime);
        streamInfoBundle.putLong("position", position);
        streamInfoBundle.putLong("duration", duration);
        JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYHEAD, streamInfoBundle);
    }

    /**
     * Ends playback at once when there is no tracker. With a tracker, it ends only when the last
     * position has reached the tracker's total duration, which getDuration returns in
     * milliseconds; it then sets Idle and publishes VIDEO_ENDED with isStopped set.
     */
    public void checkPlaybackEnd() {
        if (adController == null || lastPositionMs >= getDuration()) {
            Bundle bundle2 = new Bundle();
            bundle2.putBoolean("isStopped", true);
            setState(PlayerState.Idle, "stop()");
            JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_ENDED, bundle2);
        }
    }

    /**
     * One instance is registered per Load, and it unregisters itself on the first status update it
     * receives.
     */
    private class StatusCallback extends RemoteMediaClient.Callback {
        @Override
        public void onStatusUpdated() {
            remoteMediaClient.unregisterCallback(this);
        }
    }

    /**
     * Attached by Load with a 50 ms interval, so ticks arrive on the main thread. A tick reporting
     * -1 is ignored. Once a positive duration and parsed breaks both exist, the tracker is built
     * once, with milliseconds converted to seconds.
     */
    private class PlayheadListener implements RemoteMediaClient.ProgressListener {
        @Override
        public void onProgressUpdated(long progressMillis, long durationMillis) {
            if (progressMillis == -1) return;

            if (durationMillis > 0) {
                if (adBreaks != null && adBreaks.size() > 0) {
                    createAdController(durationMillis / 1000.0);
                }
            }

            // The state is synced before routing, so the Playing checks below use the receiver's
            // latest state.
            syncPlayerState();

            // Only Playing ticks move the playhead: the tracker gets seconds, and without a
            // tracker the raw milliseconds are published. Paused, buffering and idle ticks publish
            // nothing.
            if (adController != null && state == PlayerState.Playing) {
                adController.updatePlayhead(progressMillis / 1000.0);
            } else if (adController == null && state == PlayerState.Playing) {
                lastPositionMs = progressMillis;
                Bundle streamInfoBundle = new Bundle();
                streamInfoBundle.putLong("ts", progressMillis);
                streamInfoBundle.putLong("position", progressMillis);
                streamInfoBundle.putLong("duration", durationMillis);
                JalvilixSDK.publishVideoEvent(VideoEvent.VIDEO_PLAYHEAD, streamInfoBundle);
            }
        }
    }
}
