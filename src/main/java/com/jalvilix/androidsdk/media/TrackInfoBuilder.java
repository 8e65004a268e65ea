/*
 * Turns the tracks in a MappedTrackInfo into a JSON string stored in a Bundle under "trackInfo".
 * Renderers are kept only if they have at least one track group and are of audio, text or video
 * type. Each kept renderer becomes a key ("video", "audio" or "captions") holding an array of
 * every track in all its groups. Every track records its id, and video adds width and height.
 * Video and audio add bitrate and lang, and captions add lang only. For example, one video
 * renderer with two tracks gives {"video":[{...},{...}]}.
 */
package com.jalvilix.androidsdk.media;

import android.os.Bundle;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackInfoBuilder {

  public static Bundle buildTrackInfo(MappingTrackSelector.MappedTrackInfo mappedTrackInfo) {
    Bundle data = new Bundle();
    JSONObject ret = new JSONObject();
    try {

      // Renderers rejected by hasSupportedTracks get no key at all, so the JSON can be empty.
      for (int rendererIndex = 0; rendererIndex < mappedTrackInfo.getRendererCount(); rendererIndex++) {
        if (!hasSupportedTracks(mappedTrackInfo, rendererIndex)) continue;
        String rendererName = getRendererTypeName(mappedTrackInfo.getRendererType(rendererIndex));
        TrackGroupArray types = mappedTrackInfo.getTrackGroups(rendererIndex);
        JSONArray types_info = new JSONArray();
        // All groups of a renderer are flattened into one array, so group boundaries are lost.
        for (int groupIndex = 0; groupIndex < types.length; groupIndex++) {
          TrackGroup group = types.get(groupIndex);
          for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
            Format f = group.getFormat(trackIndex);
            JSONObject track = new JSONObject();
            track.put("id", f.id);
            if (rendererName.equals("video")) {
              track.put("width", f.width);
              track.put("height", f.height);
            }
            if (rendererName.equals("video") || rendererName.equals("audio")) {
              track.put("bitrate", f.bitrate);
              track.put("lang", f.language);
            }
            if (rendererName.equals("captions")) {
              track.put("lang", f.language);
            }

            types_info.put(track);
          }
        }
        // If two renderers share a type, the later put replaces the earlier renderer's array.
        ret.put(rendererName, types_info);
      }

    } catch (Exception e) {
    }
    // An exception mid-loop still leaves the renderers finished so far in the output.
    data.putString("trackInfo", ret.toString());
    return data;
  }

  private static boolean hasSupportedTracks(MappingTrackSelector.MappedTrackInfo mappedTrackInfo, int rendererIndex) {
    // A renderer with no track groups is excluded before its type is even checked.
    if (mappedTrackInfo.getTrackGroups(rendererIndex).length == 0) {
      return false;
    }
    int trackType = mappedTrackInfo.getRendererType(rendererIndex);
    return isSupportedRendererType(trackType);
  }

  private static boolean isSupportedRendererType(int type) {
    switch (type) {
      case C.TRACK_TYPE_AUDIO:
      case C.TRACK_TYPE_TEXT:
      case C.TRACK_TYPE_VIDEO:
        return true;
      default:
        return false;
    }
  }

  /**
   * Because buildTrackInfo filters types first, "None" is never produced there.
   */
  private static String getRendererTypeName(int type) {
    switch (type) {
      case C.TRACK_TYPE_VIDEO:
        return "video";
      case C.TRACK_TYPE_AUDIO:
        return "audio";
      case C.TRACK_TYPE_TEXT:
        return "captions";
      default:
        return "None";
    }
  }
}
