// Stand-in for the Moat analytics SDK (com.moat.analytics.mobile.nbz), which no registry serves:
// creates trackers from plugins and remembers them so their measurements can be read back.
package com.moat.analytics.mobile.nbz;

import java.util.ArrayList;
import java.util.List;

public class MoatFactory {

    private static final List<ReactiveVideoTracker> createdTrackers = new ArrayList<>();

    public static MoatFactory create() {
        return new MoatFactory();
    }

    public Object createCustomTracker(ReactiveVideoTrackerPlugin plugin) {
        ReactiveVideoTracker tracker = new ReactiveVideoTracker(plugin.getPartnerCode());
        synchronized (createdTrackers) {
            createdTrackers.add(tracker);
        }
        return tracker;
    }

    /** Trackers created so far, oldest first (recorder of this stand-in). */
    public static List<ReactiveVideoTracker> getCreatedTrackers() {
        synchronized (createdTrackers) {
            return new ArrayList<>(createdTrackers);
        }
    }
}
