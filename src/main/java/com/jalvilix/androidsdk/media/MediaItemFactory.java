/*
 * Builds an ExoPlayer MediaItem from a Playable, using its play URL and MIME type, an id from its
 * extras, and metadata whose extras carry the session JSON under "json". create asks
 * createDrmConfiguration for a Widevine setup. That returns null when no license URI is present or
 * when anything throws, and the item is then built without DRM.
 */
package com.jalvilix.androidsdk.media;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;

import java.util.Map;

public class MediaItemFactory {

  public static MediaItem create(Playable playable) {
    Uri videoUri = Uri.parse(playable.getCurrentPlayURL().toString());
    MediaItem.DrmConfiguration drm = createDrmConfiguration(playable);
    // "mcpId" serves as both the title and the media id; it falls back to "defaultId" when the
    // extras lack it.
    String metaTitle = playable.getExtraInfo().getString("mcpId", "defaultId");

    // Session JSON travels with the media item in its metadata extras
    String sessionJson = playable.getJalvilixVideoSessionJson().toString();

    Bundle extras = new Bundle();
    extras.putString("json", sessionJson);

    MediaMetadata metaData = new MediaMetadata.Builder()
        .setTitle(metaTitle)
        .setExtras(extras)
        .build();
    return new MediaItem.Builder()
        .setUri(videoUri)
        .setMimeType(playable.getFormat().getMimeType())
        .setMediaId(metaTitle)
        .setMediaMetadata(metaData)
        .setDrmConfiguration(drm)
        .build();
  }

  public static MediaItem.DrmConfiguration createDrmConfiguration(Playable playable){

    try {
      // f2 of the license information is used as the license URI, so a missing Playable, license
      // pair or URI means no DRM configuration.
      if(playable == null || playable.getLicenseInformation() == null || playable.getLicenseInformation().f2 == null) {
        return null;
      }
      Map<String, String> drmHeader = JalvilixConfig.getInstance().video.drmPropertyStrings;
      // Only on this exact device and model pair is securityLevel L3 added to the header map taken
      // from the config.
      if (Build.DEVICE.equals("fugu") && Build.MODEL.equals("Nexus Player")) {
        drmHeader.put("securityLevel", "L3");
      }
      // A single-session Widevine setup sends the configured property strings as license request
      // headers.
      return new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID)
          .setLicenseUri(playable.getLicenseInformation().f2)
          .setMultiSession(false)
          .setLicenseRequestHeaders(drmHeader)
          .build();
    } catch(Exception e) {
      // Any failure here also yields null, so create still builds a playable item, just without
      // DRM.
      return null;
    }
  }

  private static MediaItem.AdsConfiguration createAdsConfiguration(Playable playable) {
    try {
      if(JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)
          && JalvilixConfig.getInstance().video.isImaSdkEnabled) {
        Uri adTagUri = Uri.parse(JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl));
        return new MediaItem.AdsConfiguration.Builder(adTagUri).build();
      }
    } catch(Exception e) {
      return null;
    }
    return null;
  }
}
