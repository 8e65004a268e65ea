// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), which no registry serves:
// measures one ad on a view and records what it measured (ad ids, duration, events, volume) in
// place of the report to the collector. Nothing is measured until MoatAnalytics is started.
package com.moat.analytics.mobile.nbz;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactiveVideoTracker {

    private final String partnerCode;
    private Map<String, String> adIds;
    private Integer duration;
    private View adView;
    private boolean tracking;
    private Double volume = MoatAdEvent.VOLUME_UNMUTED;
    private final List<MoatAdEvent> events = new ArrayList<>();

    ReactiveVideoTracker(String partnerCode) {
        this.partnerCode = partnerCode;
    }

    public synchronized boolean trackVideoAd(Map<String, String> adIds, Integer duration, View view) {
        if (!MoatAnalytics.getInstance().isStarted()) {
            MoatAnalytics.getInstance().log("trackVideoAd ignored: MoatAnalytics not started");
            return false;
        }
        if (view == null) {
            MoatAnalytics.getInstance().log("trackVideoAd ignored: no view");
            return false;
        }
        this.adIds = adIds != null ? new HashMap<>(adIds) : new HashMap<String, String>();
        this.duration = duration;
        this.adView = view;
        this.tracking = true;
        MoatAnalytics.getInstance().log(partnerCode + ": tracking ad " + this.adIds + " of " + duration + " ms");
        return true;
    }

    public synchronized void dispatchEvent(MoatAdEvent event) {
        if (!tracking) {
            return;
        }
        events.add(event);
        MoatAnalytics.getInstance().log(partnerCode + ": " + event + " viewable=" + adView.isShown());
    }

    public synchronized void setPlayerVolume(Double volume) {
        this.volume = volume;
    }

    public synchronized void stopTracking() {
        tracking = false;
    }

    // Recorder of this stand-in.
    public synchronized String getPartnerCode() { return partnerCode; }
    public synchronized Map<String, String> getAdIds() { return adIds; }
    public synchronized Integer getDuration() { return duration; }
    public synchronized boolean isTracking() { return tracking; }
    public synchronized Double getVolume() { return volume; }
    public synchronized List<MoatAdEvent> getEvents() { return new ArrayList<>(events); }
}
