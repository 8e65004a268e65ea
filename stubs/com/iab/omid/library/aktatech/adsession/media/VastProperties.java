/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. How a media ad plays: skippable or not, autoplay, and its place in the content.
 */
package com.iab.omid.library.aktatech.adsession.media;

import com.iab.omid.library.aktatech.d.e;

public final class VastProperties {
    private final boolean isSkippable;
    private final boolean isAutoPlay;
    private final Position position;

    private VastProperties(boolean isSkippable, boolean isAutoPlay, Position position) {
        this.isSkippable = isSkippable;
        this.isAutoPlay = isAutoPlay;
        this.position = position;
    }

    public static VastProperties createVastPropertiesForNonSkippableMedia(boolean isAutoPlay, Position position) {
        e.a(position, "Position is null");
        return new VastProperties(false, isAutoPlay, position);
    }
}
