package com.jalvilix.androidsdk.media;

import static org.junit.Assert.assertEquals;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.util.MimeTypes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoBuilderTest {

  private static RendererCapabilities renderer(int type) {
    return new RendererCapabilities() {
      public String getName() { return "r" + type; }
      public int getTrackType() { return type; }
      public int supportsFormat(Format format) {
        return RendererCapabilities.create(MimeTypes.getTrackType(format.sampleMimeType) == type
            ? C.FORMAT_HANDLED : C.FORMAT_UNSUPPORTED_TYPE);
      }
      public int supportsMixedMimeTypeAdaptation() { return ADAPTIVE_NOT_SUPPORTED; }
    };
  }

  @Test
  public void tracksOfPlayerRenderersAreListedByType() throws Exception {
    DefaultTrackSelector selector = new DefaultTrackSelector(RuntimeEnvironment.getApplication());
    selector.init(() -> { }, DefaultBandwidthMeter.getSingletonInstance(RuntimeEnvironment.getApplication()));
    Format video = new Format.Builder().setId("v1").setSampleMimeType(MimeTypes.VIDEO_H264)
        .setWidth(64).setHeight(48).setAverageBitrate(20000).build();
    Format text = new Format.Builder().setId("cc").setSampleMimeType(MimeTypes.TEXT_VTT)
        .setLanguage("en").build();
    Object mapped = selector.selectTracks(
        new RendererCapabilities[] {renderer(C.TRACK_TYPE_VIDEO), renderer(C.TRACK_TYPE_TEXT),
            renderer(C.TRACK_TYPE_METADATA)},
        new TrackGroupArray(new TrackGroup(video), new TrackGroup(text)),
        new MediaPeriodId(new Object()), Timeline.EMPTY).info;

    JSONObject info = new JSONObject(
        TrackInfoBuilder.buildTrackInfo((MappedTrackInfo) mapped).getString("trackInfo"));

    assertEquals(2, info.length());
    JSONObject v = info.getJSONArray("video").getJSONObject(0);
    assertEquals("v1", v.getString("id"));
    assertEquals(64, v.getInt("width"));
    assertEquals(20000, v.getInt("bitrate"));
    assertEquals("en", info.getJSONArray("captions").getJSONObject(0).getString("lang"));
  }
}
