// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), which no registry serves:
// one ad event, with the ad playhead in ms when known.
package com.moat.analytics.mobile.nbz;

public class MoatAdEvent {

    public static final Double VOLUME_MUTED = 0.0;
    public static final Double VOLUME_UNMUTED = 1.0;

    public final MoatAdEventType eventType;
    /** Null when the event carries no playhead. */
    public final Integer adPlayhead;

    public MoatAdEvent(MoatAdEventType eventType) {
        this(eventType, null);
    }

    public MoatAdEvent(MoatAdEventType eventType, Integer adPlayhead) {
        this.eventType = eventType;
        this.adPlayhead = adPlayhead;
    }

    @Override
    public String toString() {
        return eventType + (adPlayhead != null ? "@" + adPlayhead : "");
    }
}
