/*
 * Parses the text of an HLS master playlist into an ordered list of variant URLs, each resolved
 * against the master URL. setSources must be called first. getPrimaryUrl then gives the first
 * entry, and getNextFallbackUrl walks the rest once, in order, through a cursor that setSources
 * resets.
 */
package com.jalvilix.androidsdk.player.hls;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Picks the media playlists of an HLS master playlist: the first variant is the primary one, the
 * others are fallbacks tried in order. A playlist without variants is its own media playlist.
 */
public class AdMasterPlaylistLoader {

    private final ArrayList<String> variantUrls = new ArrayList<>();
    /**
     * Index of the next fallback; starts at 1 because index 0 is the primary URL.
     */
    private int nextFallback = 1;

    public void setSources(String masterUrl, String masterText) {
        variantUrls.clear();
        nextFallback = 1;
        // Missing input or text not starting with #EXTM3U leaves no URLs, so getPrimaryUrl returns
        // null and there are no fallbacks.
        if (masterUrl == null || masterText == null || !masterText.startsWith("#EXTM3U")) {
            return;
        }
        boolean variantNext = false;
        boolean hasVariants = false;
        for (String rawLine : masterText.split("\n")) {
            String line = rawLine.trim();
            if (line.isEmpty()) {
                continue;
            }
            // The first URI line after an EXT-X-STREAM-INF tag is taken as the variant; other tags
            // in between are skipped, and URI lines with no tag before them are ignored.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
                hasVariants = true;
            } else if (!line.startsWith("#") && variantNext) {
                variantUrls.add(resolve(masterUrl, line));
                variantNext = false;
            }
        }
        if (!hasVariants) {
            variantUrls.add(masterUrl);
        }
    }

    private static String resolve(String base, String url) {
        try {
            return new URL(new URL(base), url).toString();
        } catch (MalformedURLException e) {
            // An unparsable base or reference keeps the line as written.
            return url;
        }
    }

    public String getPrimaryUrl() {
        return variantUrls.isEmpty() ? null : variantUrls.get(0);
    }

    public String getNextFallbackUrl() {
        // Post-increment hands out index 1, then 2, and so on; null once all are used.
        return hasMoreFallbacks() ? variantUrls.get(nextFallback++) : null;
    }

    public boolean hasMoreFallbacks() {
        return nextFallback < variantUrls.size();
    }
}
