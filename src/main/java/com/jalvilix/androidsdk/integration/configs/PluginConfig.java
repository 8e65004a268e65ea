/*
 * Maps each Plugin to the PluginSetting that holds its settings, and answers isActive from that
 * setting. The map is filled once in the constructor from the JalvilixConfig fields plus two
 * settings passed in separately, so those fields must already be built.
 */
package com.jalvilix.androidsdk.integration.configs;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.PluginSetting;

import java.util.EnumMap;

/**
 * Tells which plugins are on: each Plugin is answered by the isActive() of its PluginSetting.
 */
public class PluginConfig {

    /**
     * EnumMap keeps one entry per Plugin in enum order and accepts null values.
     */
    public final EnumMap<JalvilixConfig.Plugin, PluginSetting> settings = new EnumMap<>(JalvilixConfig.Plugin.class);

    /**
     * akamaiQos and jalvilixTracker come in as arguments instead of being read from config.
     */
    public PluginConfig(JalvilixConfig config, AkamaiQosConfig akamaiQos, JalvilixTrackerConfig jalvilixTracker) {
        settings.put(JalvilixConfig.Plugin.adobeExperience, config.adobeExperienceConfig);
        settings.put(JalvilixConfig.Plugin.ads, config.ads);
        settings.put(JalvilixConfig.Plugin.akamaiqos, akamaiQos);
        // The tracker setting is stored under the Plugin.anvatotracker key.
        settings.put(JalvilixConfig.Plugin.anvatotracker, jalvilixTracker);
        settings.put(JalvilixConfig.Plugin.api, config.api);
        // Plugin.auth is answered by config.access.
        settings.put(JalvilixConfig.Plugin.auth, config.access);
        settings.put(JalvilixConfig.Plugin.chromecast, config.chromecast);
        settings.put(JalvilixConfig.Plugin.cloudvideoanalytics, config.cloudVideoAnalytics);
        settings.put(JalvilixConfig.Plugin.comscore, config.comscore);
        settings.put(JalvilixConfig.Plugin.comscorevce, config.comscoreVCE);
        settings.put(JalvilixConfig.Plugin.conviva, config.conviva);
        settings.put(JalvilixConfig.Plugin.dfp, config.dfp);
        settings.put(JalvilixConfig.Plugin.freewheel, config.freewheel);
        settings.put(JalvilixConfig.Plugin.googleanalytics, config.googleAnalytics);
        settings.put(JalvilixConfig.Plugin.googledcm, config.googleDCM);
        settings.put(JalvilixConfig.Plugin.heartbeat, config.heartbeat);
        settings.put(JalvilixConfig.Plugin.moat, config.moat);
        settings.put(JalvilixConfig.Plugin.nielsendcr, config.nielsenDCR);
        settings.put(JalvilixConfig.Plugin.nielsenocr, config.nielsenOCR);
        settings.put(JalvilixConfig.Plugin.nielsentvr, config.nielsenTVR);
        settings.put(JalvilixConfig.Plugin.openmeasurement, config.openMeasurement);
        settings.put(JalvilixConfig.Plugin.openpixel, config.openPixel);
        settings.put(JalvilixConfig.Plugin.pal, config.pal);
        settings.put(JalvilixConfig.Plugin.vpaid, config.vpaid);
    }

    public boolean isActive(JalvilixConfig.Plugin plugin) {
        PluginSetting setting = settings.get(plugin);
        // A plugin with no entry, or whose entry is null, counts as inactive.
        return setting != null && setting.isActive();
    }
}
