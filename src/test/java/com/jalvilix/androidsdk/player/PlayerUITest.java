/*
 * Robolectric tests that drive the player UI on the example host, from playback surface and
 * control bar to captions, menus, dialogs, gestures and the debug overlay. Each test starts the
 * host with a media source from the local test server, then acts on views found under
 * host.playerUI with clicks or synthetic touch events. Results are checked by waiting for event
 * strings the host appends to host.events, or by polling view state with idleUntil so the main
 * looper keeps running while waiting. Some tests change static JalvilixConfig state or add server
 * contexts, and they put shared config values back once they have been used.
 */
package com.jalvilix.androidsdk.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.jalvilix.androidsdk.HostTestBase;
import com.jalvilix.androidsdk.MediaTestSupport;
import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI.ControlBarButtons;

import org.junit.Test;

/** Player UI jobs (35-42) on the example host. */
public class PlayerUITest extends HostTestBase {

    /**
     * Unchecked generic lookup: the cast happens at the caller's assignment, so a wrong target
     * type throws ClassCastException there, and it only works after startHost has built playerUI.
     */
    private <T extends View> T view(int id) {
        return host.playerUI.findViewById(id);
    }

    /**
     * Returns the first recorded event that starts with the prefix, or null if none has arrived
     * yet. The list's monitor is held while iterating so adds made under the same lock cannot
     * interleave with the loop.
     */
    private String event(String prefix) {
        synchronized (host.events) {
            for (String e : host.events) if (e.startsWith(prefix)) return e;
        }
        return null;
    }

    /**
     * Polls the condition for at most 8000 ms and returns false on timeout instead of throwing, so
     * callers wrap it in assertTrue.
     */
    private boolean until(java.util.function.BooleanSupplier c) throws InterruptedException {
        return MediaTestSupport.idleUntil(c, 8000);
    }

    /**
     * Builds one MotionEvent whose down time and event time are both now, with meta state 0. It is
     * recycled right after dispatch, so no handler may keep the object.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Reads the resource id Robolectric's shadow recorded when the drawable was inflated, so icon
     * state (play, pause, captions, error) is compared by resource rather than by pixels.
     */
    private static int resId(ImageButton b) {
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    /**
     * Starts the host on the MP4 clip and fails unless playback starts within 10 s.
     */
    private void playClip() throws InterruptedException {
        startHost(null, url("/media/clip.mp4"), null);
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
    }

    /** HLS with one WebVTT subtitle rendition over the clip's TS segments, served under /ui/. */
    private String subtitledHls() {
        // Paths in the map are the full request paths, so the master's relative "subs.m3u8"
        // resolves to "/ui/subs.m3u8", while the video variant points at the clip's HLS served
        // under /media/.
        java.util.Map<String, String> files = new java.util.HashMap<>();
        files.put("/ui/master.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\","
                + "LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000,SUBTITLES=\"subs\"\n/media/hls/index.m3u8\n");
        files.put("/ui/subs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:2.0,\nsubs.vtt\n#EXT-X-ENDLIST\n");
        files.put("/ui/subs.vtt", "WEBVTT\n\n00:00.000 --> 00:30.000\nHello captions\n");
        // Any unknown path under /ui/ gets a 404 with an empty body.
        server.createContext("/ui/", ex -> {
            String body = files.get(ex.getRequestURI().getPath());
            MediaTestSupport.send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body.getBytes());
        });
        // JSON load descriptor marking the stream as VOD HLS; callers pass it straight to
        // startHost.
        return "{\"url\":\"" + url("/ui/master.m3u8") + "\",\"isVod\":true,\"video_format\":\"hls\"}";
    }

    // 35: surface fit / crop from the video size, buffering spinner, play overlay, error screen
    @Test
    public void surfaceSpinnerOverlayAndErrorScreen() throws Exception {
        startHost(null, url("/media/clip.mp4"), null);
        // The spinner has to show before the first frame, while the player is still buffering.
        View spinner = view(R.id.spinningWheel);
        assertTrue(until(() -> spinner.getVisibility() == View.VISIBLE));
        // The PLAY icon is replaced with a plain green drawable before pausing; the click on the
        // overlay then has to resume playback.
        host.playerUI.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PLAY, new ColorDrawable(0xff00ff00));
        assertTrue(waitForEvent("video VIDEOVIEW_SIZE_CHANGED", 10000));
        host.sdk.video.pause();
        assertTrue(waitForEvent("video VIDEO_PAUSED", 5000));
        assertTrue(until(() -> spinner.getVisibility() != View.VISIBLE));
        ImageButton overlay = view(R.id.overlayButton);
        assertTrue(until(() -> overlay.getVisibility() == View.VISIBLE));
        overlay.performClick();
        assertTrue(waitForEvent("video VIDEO_RESUMED", 5000));

        // video 64x48 in a 400x100 box: fit keeps all of it, crop fills the box
        View surface = view(R.id.surfaceView);
        // Worked fit case: the 64x48 video scaled to the 100 px height gives 100 * 64 / 48 =
        // 133.3, truncated to 133 wide.
        int w = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int h = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        surface.measure(w, h);
        assertEquals(133, surface.getMeasuredWidth());
        assertEquals(100, surface.getMeasuredHeight());
        JalvilixConfig.getInstance().ui.isCropToFit = true;
        // View.measure skips onMeasure when the specs are unchanged and no layout was requested,
        // so without forceLayout the second measure would return the cached fit size.
        surface.forceLayout();
        surface.measure(w, h);
        // The config is a process-wide singleton, so crop mode is switched off again right after
        // measuring; the measured size stays on the view. Crop case: 400 wide gives 400 * 48 / 64
        // = 300 tall.
        JalvilixConfig.getInstance().ui.isCropToFit = false;
        assertEquals(400, surface.getMeasuredWidth());
        assertEquals(300, surface.getMeasuredHeight());

        assertTrue(waitForEvent("video VIDEO_ENDED", 10000));
        // A missing file after the clip ended must raise a playback error the player marks as not
        // retryable.
        host.sdk.video.load("{\"url\":\"" + url("/media/missing.mp4") + "\",\"isVod\":true,\"video_format\":\"mp4\"}",
                JalvilixGlobals.VideoType.VIDEO_TYPE_URL);
        assertTrue(waitForEvent("video VIDEO_PLAYBACK_ERROR", 10000));
        assertTrue(event("video VIDEO_PLAYBACK_ERROR").contains("canRetry=false"));
        TextView errorText = view(R.id.errorText);
        assertTrue(until(() -> overlay.getVisibility() == View.VISIBLE && errorText.getVisibility() == View.VISIBLE));
        // In the error state the overlay button shows the error drawable instead of the play icon.
        assertEquals(R.drawable.error, resId(overlay));
    }

    // 36: control bar follows playback (time text, play/pause), sends play, fullscreen; ad markers, logo, cast button, title
    @Test
    public void controlBarFollowsPlayback() throws Exception {
        playClip();
        TextView time = view(R.id.videoTime);
        ImageButton play = view(R.id.playToggle);
        assertTrue(waitForEvent("video VIDEO_PLAYHEAD", 5000));
        // The clip is about 2 s long, so the time text ends with the duration "/00:02" once the
        // bar has it.
        assertTrue(until(() -> time.getText().toString().endsWith("/00:02")));
        assertTrue(until(() -> resId(play) == R.drawable.pause));
        play.performClick();
        assertTrue(waitForEvent("video VIDEO_PAUSED", 5000));
        assertTrue(until(() -> resId(play) == R.drawable.play));
        play.performClick();
        assertTrue(waitForEvent("video VIDEO_RESUMED", 5000));
        // the bar starts in the fullscreen state: clicks ask to leave it, then to enter it again
        view(R.id.fullscreenButton).performClick();
        assertTrue(waitForEvent("video VIDEOVIEW_FULLSCREEN_OFF_REQUESTED", 8000));
        assertTrue(event("video VIDEOVIEW_FULLSCREEN_OFF_REQUESTED").contains("isFullScreenOn=false"));
        view(R.id.fullscreenButton).performClick();
        assertTrue(waitForEvent("video VIDEOVIEW_FULLSCREEN_ON_REQUESTED", 8000));
        assertTrue(event("video VIDEOVIEW_FULLSCREEN_ON_REQUESTED").contains("isFullScreenOn=true"));

        // Two ad pod positions must give exactly two marker children in the marker holder.
        Bundle pods = new Bundle();
        pods.putDoubleArray("adlist", new double[] {25, 75});
        JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, pods);
        ViewGroup markers = view(R.id.markerHolder);
        assertTrue(until(() -> markers.getChildCount() == 2));

        host.playerUI.player.setChannelLogo(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888),
                JalvilixPlayerUI.LogoPosition.TOP_RIGHT, 1f);
        assertEquals(View.VISIBLE, view(R.id.channelLogo).getVisibility());
        MediaRouteButton cast = new MediaRouteButton(host);
        host.playerUI.controlBar.setMediaRouteButton(cast);
        // The cast button handed to the control bar follows the bar's visibility calls for
        // MEDIA_ROUTE.
        host.playerUI.controlBar.setButtonVisibility(ControlBarButtons.MEDIA_ROUTE, View.GONE);
        assertEquals(View.GONE, cast.getVisibility());
        host.playerUI.controlBar.setButtonVisibility(ControlBarButtons.MEDIA_ROUTE, View.VISIBLE);
        assertEquals(View.VISIBLE, cast.getVisibility());
        host.playerUI.controlBar.setVideoTitle("My clip", false);
        assertEquals("My clip", ((TextView) view(R.id.videoTitle)).getText().toString());

        // auto-hide: a tap shows / hides the bar, and a shown bar hides itself after the timeout
        host.playerUI.controlBar.setHideTimeoutDur(200);
        View bar = host.playerUI.controlBarView;
        View surface = view(R.id.surfaceView);
        // The bar's state is captured before the tap, because a tap flips it whichever way it
        // starts.
        boolean shown = bar.getVisibility() == View.VISIBLE;
        touch(surface, MotionEvent.ACTION_DOWN, 10, 10);
        touch(surface, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(waitForEvent("video VIDEOVIEW_TABBED", 8000));
        assertTrue(until(() -> (bar.getVisibility() == View.VISIBLE) != shown));
        // Only when the tap has just shown the bar can the 200 ms timeout hide it again.
        if (!shown) assertTrue(until(() -> bar.getVisibility() != View.VISIBLE));
    }

    // 36: live mode shows the LIVE indicator, pause marks "Go LIVE", a click sends the go-live request
    @Test
    public void liveModeAndGoLive() throws Exception {
        startHost(null, "{\"url\":\"" + url("/media/hls/index.m3u8") + "\",\"isVod\":false,\"video_format\":\"hls\"}", null);
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        TextView live = view(R.id.liveButton);
        assertTrue(until(() -> live.getVisibility() == View.VISIBLE));
        assertEquals("LIVE", live.getText().toString());
        // In live mode the seek bar is not shown.
        assertNotEquals(View.VISIBLE, view(R.id.seekBar).getVisibility());
        host.sdk.video.pause();
        // Pausing a live stream turns the indicator into "Go LIVE", and a click on it goes back to
        // "LIVE".
        assertTrue(until(() -> live.getText().toString().equals("Go LIVE")));
        live.performClick();
        assertTrue(until(() -> live.getText().toString().equals("LIVE")));
    }

    // 37: a touch on the seek bar seeks the player; the stepped bar snaps to its steps
    @Test
    public void seekBarTouchSeeksAndSteppedBarSnaps() throws Exception {
        playClip();
        // Waits for a playhead whose position starts with a nonzero digit, so the clip has really
        // advanced before it is paused.
        assertTrue(until(() -> { synchronized (host.events) { return host.events.stream().anyMatch(e -> e.matches("video VIDEO_PLAYHEAD.* position=[1-9].*")); } }));
        host.sdk.video.pause();
        TextView time = view(R.id.videoTime);
        assertTrue(until(() -> time.getText().toString().endsWith("/00:02"))); // the bar knows the duration
        assertTrue(until(() -> host.sdk.video.getStatus().toString().contains("\"state\":\"Paused\"")));
        assertTrue(waitForEvent("video VIDEO_PAUSED", 5000));
        View bar = view(R.id.seekBar);
        // The first child of the seek bar receives the touches.
        View touchArea = ((ViewGroup) bar).getChildAt(0);
        assertTrue(bar.getWidth() > 0);
        // A touch at 75 % of the bar on the roughly 2000 ms clip asks for 0.75 * 2000 = 1500 ms,
        // and the thumb must follow within 1 px.
        touch(touchArea, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.75f, 2);
        touch(touchArea, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, 2);
        assertEquals(bar.getWidth() * 0.75f, view(R.id.thumb).getX(), 1f);
        // The condition is always false, so this only runs the looper for 300 ms and its result is
        // ignored.
        MediaTestSupport.idleUntil(() -> false, 300); // the seek is posted to the main thread
        // Events recorded before resuming are skipped, so only playheads after the seek are
        // checked.
        int seen = host.events.size();
        host.sdk.video.resume();
        // playback goes on from the 1500 ms the bar asked for: no playhead before it until the end
        assertTrue(waitForEvent("video VIDEO_ENDED", 8000));
        synchronized (host.events) {
            for (String e : host.events.subList(seen, host.events.size())) {
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("VIDEO_PLAYHEAD.* position=(\\d+)").matcher(e);
                // 1450 leaves 50 ms of slack under the 1500 ms seek target.
                if (m.find()) assertTrue(e, Long.parseLong(m.group(1)) >= 1450);
            }
        }

        // the caption settings menu's font scale bar (3 steps): a drag to 40% snaps to step 1
        view(R.id.closedCaptionButton).performLongClick();
        MediaTestSupport.idleUntil(() -> false, 200);
        JalvilixSteppedSeekBarUI stepped = view(R.id.font_scale_seekbar);
        assertNotNull(stepped);
        android.widget.SeekBar inner = stepped.findViewById(R.id.seekBar);
        // The inner bar shares its parent with one dot per step, so 3 steps give 4 children.
        assertEquals(3 + 1, ((ViewGroup) inner.getParent()).getChildCount()); // the bar and 3 step dots
        // 40 % of the track between the paddings; with 3 steps over progress 0 to 100 the steps
        // sit at 0, 50 and 100, and 40 is nearest to 50, giving step 1.
        float x = inner.getPaddingLeft() + (inner.getWidth() - inner.getPaddingLeft() - inner.getPaddingRight()) * 0.4f;
        touch(inner, MotionEvent.ACTION_DOWN, x, inner.getHeight() / 2f);
        touch(inner, MotionEvent.ACTION_UP, x, inner.getHeight() / 2f);
        assertEquals(1, stepped.getCurrentStep());
        assertEquals(50, inner.getProgress());
    }

    // 38: VTT cue text from the stream shows in the caption box, styled from code, and can be dragged
    @Test
    public void textCaptionsShowStyledAndDrag() throws Exception {
        startHost(null, subtitledHls(), null);
        host.playerUI.cc.setClosedCaptionVisibitility(View.VISIBLE);
        host.playerUI.cc.setClosedCaptionTextColor("#FF0000");
        TextView text = view(R.id.ccRawText);
        // The cue text from the WebVTT file must reach the raw caption text view.
        assertTrue(until(() -> text.getText().toString().equals("Hello captions")));
        View box = view(R.id.ccText);
        assertEquals(View.VISIBLE, box.getVisibility());
        // The "#FF0000" string is applied as opaque red, 0xffff0000.
        assertEquals(0xffff0000, text.getCurrentTextColor());
        int[] at = new int[2], barAt = new int[2];
        box.getLocationInWindow(at);
        view(R.id.bottomBarHolder).getLocationInWindow(barAt);
        // The failure message shows both positions; the caption box must end at or above the top
        // of the bottom bar.
        assertTrue(at[1] + box.getHeight() + " > " + barAt[1], at[1] + box.getHeight() <= barAt[1]); // above the bar
        float x0 = box.getX(), y0 = box.getY();
        // Down at (5,5) and move to (25,35) in the box's own coordinates drag it 20 px right and
        // 30 px down.
        touch(box, MotionEvent.ACTION_DOWN, 5, 5);
        touch(box, MotionEvent.ACTION_MOVE, 25, 35);
        touch(box, MotionEvent.ACTION_UP, 25, 35);
        assertTrue(box.getX() > x0 && box.getY() > y0);
    }

    // 40: the CC button opens the track picker; a pick shows captions and lights the CC button, None hides them
    @Test
    public void trackPickerFromCcButton() throws Exception {
        startHost(null, subtitledHls(), null);
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        host.sdk.video.pause();
        ImageButton cc = view(R.id.closedCaptionButton);
        cc.performClick();
        ViewGroup container = view(R.id.containerCont);
        assertTrue(until(() -> container.getChildCount() > 0));
        // Path from the picker container to its list of text rows: first child of the first child
        // of the first child.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) items.append(((TextView) list.getChildAt(i)).getText()).append('|');
        // The expected order is the header row, then "None", then the stream's renditions by name.
        assertTrue(items.toString(), items.toString().startsWith("Closed Captions|None|") && items.toString().contains("|English|"));
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().toString().equals("English")) list.getChildAt(i).performClick();
        assertTrue(until(() -> view(R.id.ccText).getVisibility() == View.VISIBLE));
        assertTrue(until(() -> resId(cc) == R.drawable.captions_selected));
        // Picking a track closes the picker container.
        assertEquals(View.GONE, container.getVisibility());
        cc.performClick();
        // A single child after reopening shows the old picker was replaced, not stacked.
        assertTrue(until(() -> container.getVisibility() == View.VISIBLE && container.getChildCount() == 1));
        ViewGroup list2 = (ViewGroup) ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Index 1 is the "None" row, per the order checked above.
        list2.getChildAt(1).performClick();
        assertTrue(until(() -> view(R.id.ccText).getVisibility() != View.VISIBLE && resId(cc) == R.drawable.captions));
    }

    /**
     * Takes ints so byte values above 0x7F can be written as hex literals without casts; each one
     * is narrowed to a byte.
     */
    private static void publish608(long ts, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        Bundle b = new Bundle();
        b.putLong("timestamp", ts);
        b.putByteArray("metadata", data);
        JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_METADATA_608, b);
    }

    /**
     * Rows are joined with '|' so a test can search the whole grid and then strip the separators
     * to see every character shown.
     */
    private String rows608() {
        StringBuilder sb = new StringBuilder();
        for (TextView row : ((JalvilixCC608UI) view(R.id.cc608Holder)).getRows()) sb.append(row.getText()).append('|');
        return sb.toString();
    }

    // 39: CEA-608 bytes timed on the playhead are decoded into the 15-row grid; toggle() switches to field 2
    @Test
    public void cc608RowsAndFieldToggle() throws Exception {
        // A 20 s stream, so the playhead that releases the 608 packets keeps moving.
        server.createContext("/ui/long.m3u8", ex -> MediaTestSupport.send(ex, 200, tsPlaylist(20, true)));
        startHost(null, "{\"url\":\"" + url("/ui/long.m3u8") + "\",\"isVod\":true,\"video_format\":\"hls\"}", null);
        assertTrue(waitForEvent("video VIDEO_STARTED", 10000));
        host.playerUI.cc.setClosedCaptionVisibitility(View.VISIBLE);
        View grid = view(R.id.cc608Holder);
        // This first packet makes the grid visible; the caption packets are sent only after that.
        publish608(0, 0xFC, 0x80, 0x80);
        assertTrue(until(() -> grid.getVisibility() == View.VISIBLE));
        // CC1: resume caption loading, row 15, "HI", end of caption
        publish608(0, 0xFC, 0x14, 0x20, 0xFC, 0x14, 0x70, 0xFC, 0x48, 0x49, 0xFC, 0x14, 0x2F);
        assertTrue(until(() -> rows608().contains("HI")));
        // Removing the separators and comparing to exactly "HI" proves no other cell of the grid
        // holds text.
        assertEquals("HI", rows608().replace("|", ""));
        host.playerUI.cc.toggle();
        publish608(0, 0xFC, 0x14, 0x20, 0xFD, 0x14, 0x20, 0xFD, 0x14, 0x70, 0xFD, 0x45, 0x53, 0xFD, 0x14, 0x2F);
        assertTrue(until(() -> rows608().contains("ES")));
        // An exact "ES" means the field 1 text is no longer on the grid once toggle() has switched
        // fields.
        assertEquals("ES", rows608().replace("|", ""));
    }

    // 41: a long press on CC opens the settings menu (typeface, font scale); the embeddable panel styles captions
    @Test
    public void captionSettingsMenuAndConfigPanel() throws Exception {
        // No media is loaded; only the caption views and menus are used.
        startHost(null, null, null);
        EnhancedTextViewHolder t = new EnhancedTextViewHolder(view(R.id.ccRawText));
        view(R.id.closedCaptionButton).performLongClick();
        ViewGroup menuHost = view(R.id.cc_settings_ui);
        // The second long press must not add a second menu to the host.
        view(R.id.closedCaptionButton).performLongClick(); // the bar stays above the open menu
        assertEquals(1, menuHost.getChildCount());
        ((android.widget.RadioButton) view(R.id.typeface_3)).setChecked(true);
        assertEquals(android.graphics.Typeface.MONOSPACE, t.view.getTypeface());
        // A tap on the menu background closes it and empties the host.
        view(R.id.background_image).performClick();
        assertEquals(0, menuHost.getChildCount());

        JalvilixCCConfigUI panel = new JalvilixCCConfigUI(host);
        // Attaching the panel to the player UI makes its choices style the same caption view the
        // player shows.
        panel.setPlayerUI(host.playerUI);
        float size = t.view.getTextSize();
        ((android.widget.RadioButton) panel.findViewById(R.id.Serif)).setChecked(true);
        assertEquals(android.graphics.Typeface.SERIF, t.view.getTypeface());
        ((android.widget.RadioButton) panel.findViewById(R.id.largefont)).setChecked(true);
        assertTrue(t.view.getTextSize() > size);
        ((android.widget.Spinner) panel.findViewById(R.id.txtSpinner)).setSelection(2);
        // Gives the spinner's selection callback time to run on the looper before the color is
        // read.
        MediaTestSupport.idleUntil(() -> false, 100);
        assertNotEquals(0xffffffff, t.view.getCurrentTextColor());
    }

    /**
     * Holds the caption TextView for the assertions made after the menus change it.
     */
    private static class EnhancedTextViewHolder {
        final TextView view;
        EnhancedTextViewHolder(TextView v) { view = v; }
    }

    // 42: Yes on the click-through dialog opens the URL; swipe and tap reach the app; SDK info logs fill the debug overlay
    @Test
    public void dialogsGesturesAndDebugLog() throws Exception {
        startHost(null, null, null);
        Bundle click = new Bundle();
        click.putString("type", "AdClick");
        click.putString("url", url("/ad/landing"));
        // The bundle carries the click type and the landing URL the dialog opens on Yes.
        host.playerUI.player.showYesNoDialog("More information?", click);
        MediaTestSupport.idleUntil(() -> false, 50);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        MediaTestSupport.idleUntil(() -> false, 50);
        // The started Intent's data must be the landing URL from the bundle.
        android.content.Intent opened = shadowOf(host.getApplication()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(url("/ad/landing"), opened.getDataString());

        View surface = view(R.id.surfaceView);
        long t = SystemClock.uptimeMillis();
        // The finger moves from x=250 to x=20, a 230 px leftward drag, which must give a left
        // swipe; the tap event is reported as well.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 20, 100, 0));
        assertTrue(waitForEvent("video VIDEOVIEW_TABBED", 8000));
        assertTrue(waitForEvent("video VIDEOVIEW_SWIPED", 8000));
        // The swipe direction is logged as the enum ordinal, so it is compared by ordinal.
        assertTrue(event("video VIDEOVIEW_SWIPED").contains("dir=" + JalvilixVideoUI.SwipeDirection.SWIPE_LEFT.ordinal()));

        // logLevel is static and shared with other tests, so it is saved here and restored in the
        // finally block.
        int level = JalvilixConfig.logLevel;
        JalvilixConfig.logLevel = JalvilixConfig.LogLevel.info.ordinal();
        try {
            host.playerUI.player.toggleDebugMenu();
            assertEquals(View.VISIBLE, view(R.id.debugArea).getVisibility());
            com.jalvilix.androidsdk.util.AnvtLog.i("UITest", "hello overlay");
            TextView debug = view(R.id.debugText);
            assertTrue(until(() -> debug.getText().toString().contains("hello overlay")));
        } finally {
            JalvilixConfig.logLevel = level;
        }
    }

    // 36, 37 (fault): GO LIVE clicks within 4 s are dropped, a drag to the end seeks to 99.5 %, CC clicks say fromUser
    @Test
    public void controlRulesThrottleAndCap() throws Exception {
        startHost(null, null, null);
        final java.util.List<String> sent = new java.util.ArrayList<>();
        // Collects every listener event with its bundle's text, so the assertions below can match
        // on the whole list.
        host.playerUI.setListener((e, b) -> sent.add(e + (b == null ? "" : " " + b)));
        View live = view(R.id.liveButton);
        // Two clicks right after each other fall within the 4 s window, so only one
        // GO_LIVE_REQUEST is expected.
        live.performClick();
        live.performClick();
        // Duration 600000 ms; a touch 50 px past the right end is held to the end, and 99.5 % of
        // it is 597000.
        host.playerUI.controlBar.setVideoTime(0, 600000);
        View bar = view(R.id.seekBar);
        View touchArea = ((ViewGroup) bar).getChildAt(0);
        touch(touchArea, MotionEvent.ACTION_DOWN, bar.getWidth() + 50, 2);
        touch(touchArea, MotionEvent.ACTION_UP, bar.getWidth() + 50, 2);
        view(R.id.closedCaptionButton).performClick();
        String all = sent.toString();
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of occurrences.
        assertEquals(all, 1, all.split("GO_LIVE_REQUEST", -1).length - 1);
        assertTrue(all, all.contains("SEEK_REQUEST Bundle[{seekPosition=597000}]"));
        assertTrue(all, all.contains("CC_BUTTON_CLICK Bundle[{fromUser=true}]"));
    }
}
