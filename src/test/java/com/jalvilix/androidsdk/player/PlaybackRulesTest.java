/*
 * Checks the playlist parser and the play-URL failover list directly, with no player running.
 * Robolectric supplies android.util.Base64 for the cue payload. Each test builds its input inline
 * and asserts the rules by value.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.hls.PlaylistParser;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fault tests on the rules the playback jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    // Jobs 21/22: stitched-playlist parsing: cue opens an ad disc, stream info returns to content,
    // a cue without ctx=vast is ignored, a bad EXTINF counts 0 s, DISCONTINUITY-SEQUENCE splits nothing
    @Test
    public void playlistParserRules() {
        // The cue's json= attribute carries single-line, unpadded Base64, so both flags are needed
        // to match the parser's input.
        String cue = Base64.encodeToString("{\"ad_count\":1,\"duration\":2}".getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
        // Content durations: c0 1.5 s, c1 0 s (bad EXTINF), c2 1 s. The ctx=other cue leaves c2 in
        // content. The vast cue opens a 2 s pod (a0 and a1). STREAM-INFO master returns to content
        // for c3 at 2 s.
        String m3u8 = "#EXTM3U\n#EXT-X-DISCONTINUITY-SEQUENCE:3\n#EXTINF:1.5,\nc0.ts\n#EXTINF:bad,\nc1.ts\n"
                + "#EXT-X-JALVILIX-STREAM-CUE:ctx=other,json=" + cue + "\n#EXTINF:1,\nc2.ts\n"
                + "#EXT-X-JALVILIX-STREAM-CUE:ctx=vast,json=" + cue + "\n#EXTINF:1,\na0.ts\n#EXTINF:1,\na1.ts\n"
                + "#EXT-X-DISCONTINUITY\n#EXT-X-JALVILIX-STREAM-INFO:type=\"master\"\n#EXTINF:2,\nc3.ts\n#EXT-X-ENDLIST\n";
        PlaylistParser.Playlist p = new PlaylistParser().parseM3u8(m3u8);
        assertEquals(3, p.getBlockCount());
        assertEquals(PlaylistParser.SegmentType.CONTENT, p.getBlock(0).getType());
        assertEquals(1, p.getBlock(0).getDiscCount());
        // 1.5 + 0 + 1 = 2.5, so the unparseable EXTINF adds nothing.
        assertEquals(2.5, p.getBlock(0).getDuration(), 1e-9);
        PlaylistParser.Block ad = p.getBlock(1);
        assertEquals(PlaylistParser.SegmentType.AD, ad.getType());
        assertEquals(2.5, ad.getStartTime(), 1e-9);
        assertEquals(2.0, ad.getDuration(), 1e-9);
        assertEquals(1, ad.getDisc(0).getAdJson().optInt("ad_count"));
        // Content start is content time with the pod left out, so the block after the 2 s pod
        // still begins at 2.5.
        assertEquals(2.5, p.getBlock(2).getContentStart(), 1e-9);
        // getDuration counts content only (2.5 + 2); sumDuration adds the pod (4.5 + 2 = 6.5).
        assertEquals(4.5, p.getDuration(), 1e-9);
        assertEquals(6.5, p.sumDuration(), 1e-9);
        assertNull(p.getBlock(-1));
        assertNull(p.getBlock(3));
    }

    // Job 13: the play-URL list moves past failed URLs, is exhausted to null, and resets
    @Test
    public void playableFailoverRules() throws Exception {
        Playable p = Playable.createNew("http://127.0.0.1:1/a.m3u8", "m3u8-variant", false, JalvilixPlaybackOptions.getInstance());
        p.addBackupPlayURL("http://127.0.0.1:1/b.m3u8");
        p.addBackupPlayURL("not a url");
        // The unparseable backup is not counted, so only the primary and one backup remain.
        assertEquals(2, p.getNumPlayURLs());
        p.setPlayURLFailed(true);
        // updatePlayURLIndex advances only after a failure has been marked, so each step needs
        // setPlayURLFailed(true) first.
        p.updatePlayURLIndex();
        assertEquals("http://127.0.0.1:1/b.m3u8", String.valueOf(p.getCurrentPlayURL()));
        p.setPlayURLFailed(true);
        p.updatePlayURLIndex();
        // With both URLs failed there is no next entry, and the current URL is null instead of
        // wrapping around.
        assertNull(p.getCurrentPlayURL());
        p.resetErrorRecord();
        assertEquals("http://127.0.0.1:1/a.m3u8", String.valueOf(p.getCurrentPlayURL()));
        // An unparseable primary URL makes createNew return null.
        assertNull(Playable.createNew("::bad", "m3u8-variant", true, JalvilixPlaybackOptions.getInstance()));
    }
}
