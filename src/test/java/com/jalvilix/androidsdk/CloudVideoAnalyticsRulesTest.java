/*
 * Checks, on the plain JVM, three helpers behind the analytics payloads. HotSpotTracker folds
 * playhead seconds into ranges that a refresh publishes and then resets. MapConverter renames
 * metadata keys to wire keys and turns values into strings. ConfigClient.buildEventUrl appends
 * URL-encoded query pairs to a base URL.
 */
package com.jalvilix.androidsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvilix.androidsdk.cva.session.AnalyticsConfig;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.ConfigClient;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.HotSpotTracker;
import com.jalvilix.androidsdk.tracking.cva.analytics.core.client.MapConverter;

import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

/** The rules the cloud video analytics payloads rest on (plain JVM, no Android needed). */
public class CloudVideoAnalyticsRulesTest {

    // Job 46: the rules the payloads rest on (hot spot ranges, key mapping, URL encoding)
    @Test
    public void payloadRules() throws Exception {
        HotSpotTracker hs = new HotSpotTracker();
        // The second argument is 40 on every update. The steps 0→1→2→4 are each at most 2, so they
        // form one range. 30→31 starts a second range.
        for (long s : new long[] {0, 1, 2, 4, 30, 31}) hs.update(s, 40);
        hs.refresh();
        // 2 -> 4 is play (step <= 2 s), 4 -> 30 is a seek.
        assertEquals("0-4,30-31", hs.getHotSpots());
        hs.update(32, 40);
        hs.refresh();
        // After a refresh, only seconds reported since then appear: the single update 32 gives the
        // one-point range 32-32. A refresh with no updates in between leaves the empty string.
        assertEquals("32-32", hs.getHotSpots());
        hs.refresh();
        assertEquals("", hs.getHotSpots());

        HashMap<String, String> fields = new HashMap<>();
        fields.put("media_id", "m1");
        fields.put("stream_type", "vod");
        fields.put("unknown", "x");
        // Only keys known to the content metadata field map survive, each under its wire name:
        // media_id becomes a:id, stream_type becomes a:stream_type, and "unknown" is dropped.
        HashMap<String, String> wire = MapConverter.convert(AnalyticsConfig.getInstance().contentMetadataFields, fields);
        HashMap<String, String> expected = new HashMap<>();
        expected.put("a:id", "m1");
        expected.put("a:stream_type", "vod");
        assertEquals(expected, wire);
        HashMap<String, Object> values = new HashMap<>();
        values.put("n", 5);
        values.put("z", null);
        // The untyped overload stringifies values (5 becomes "5") and keeps a key whose value is
        // null.
        HashMap<String, String> strings = MapConverter.convert(values);
        assertEquals("5", strings.get("n"));
        assertTrue(strings.containsKey("z"));

        HashMap<String, String> query = new HashMap<>();
        query.put("e:id", "playing");
        query.put("w:hs", "0-4,30-31");
        query.put("q:bitrate", null);
        // Null-valued pairs are left out, and keys and values are percent-encoded (colon as %3A,
        // comma as %2C). A base that already has a query gets "&" rather than "?", and a null base
        // gives null.
        assertEquals("https://h/p?e%3Aid=playing&w%3Ahs=0-4%2C30-31", ConfigClient.buildEventUrl("https://h/p", query));
        assertEquals("https://h/p?x=1&e%3Aid=playing", ConfigClient.buildEventUrl("https://h/p?x=1",
                new HashMap<>(Collections.singletonMap("e:id", "playing"))));
        assertNull(ConfigClient.buildEventUrl(null, query));
    }
}
