// Stand-in for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which no registry serves:
// a media session tracker. It keeps the session state (a session must be started before play,
// pause, events or complete count) and records each tracked call with its info, metadata and the
// playhead, in place of the pings to the collection server. Nothing is tracked until MobileCore
// is started with the Media extension and an app id.
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaTracker {

    /** One tracked call. */
    public static class Hit {
        public final String name;
        public final Map<String, Object> info;
        public final Map<String, String> metadata;
        public final double playhead;

        /**
         * Info and metadata are copied, so a map the caller changes after the call does not alter
         * a recorded hit.
         */
        Hit(String name, Map<String, Object> info, Map<String, String> metadata, double playhead) {
            this.name = name;
            this.info = info != null ? new HashMap<>(info) : null;
            this.metadata = metadata != null ? new HashMap<>(metadata) : null;
            this.playhead = playhead;
        }

        @Override
        public String toString() {
            return name + "@" + playhead + " " + info + " " + metadata;
        }
    }

    private final List<Hit> hits = new ArrayList<>();
    private boolean sessionActive;
    private double playhead;
    private Map<String, Object> qoe;

    MediaTracker() {
    }

    private synchronized void track(String name, Map<String, Object> info, Map<String, String> metadata) {
        if (!MobileCore.isReady(Media.EXTENSION)) {
            MobileCore.log(LoggingMode.WARNING, "Media not ready, dropped " + name);
            return;
        }
        if (!sessionActive) {
            MobileCore.log(LoggingMode.WARNING, "No active media session, dropped " + name);
            return;
        }
        hits.add(new Hit(name, info, metadata, playhead));
        MobileCore.log(LoggingMode.DEBUG, "Media " + name);
    }

    public void trackSessionStart(Map<String, Object> mediaInfo, Map<String, String> contextData) {
        synchronized (this) {
            sessionActive = true;
            playhead = 0;
        }
        track("sessionStart", mediaInfo, contextData);
    }

    /**
     * The end hit is recorded before the session closes, so it is kept rather than dropped as
     * sessionless.
     */
    public void trackSessionEnd() {
        track("sessionEnd", null, null);
        synchronized (this) {
            sessionActive = false;
        }
    }

    public void trackPlay() {
        track("play", null, null);
    }

    public void trackPause() {
        track("pause", null, null);
    }

    public void trackComplete() {
        track("complete", null, null);
        synchronized (this) {
            sessionActive = false;
        }
    }

    public void trackError(String errorId) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("error.id", errorId);
        track("error", info, null);
    }

    public void trackEvent(Media.Event event, Map<String, Object> info, Map<String, String> contextData) {
        if (event == Media.Event.BitrateChange) {
            synchronized (this) {
                info = qoe;
            }
        }
        track(event.toString(), info, contextData);
    }

    public synchronized void updateQoEObject(Map<String, Object> qoeObject) {
        qoe = qoeObject != null ? new HashMap<>(qoeObject) : null;
    }

    public synchronized void updateCurrentPlayhead(double time) {
        playhead = time;
    }

    /** Calls tracked so far, oldest first (recorder of this stand-in). */
    public synchronized List<Hit> getHits() {
        return new ArrayList<>(hits);
    }
}
