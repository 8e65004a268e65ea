/*
 * Process-wide SDK configuration. Each init call replaces both the static JSON and the instance.
 * init then builds one object per section, each viewing its path of that JSON, and fills unset
 * parameters with placeholders. Finally it runs extra set-up for the sections present and records
 * the device id. getInstance returns null until init has run, and objects that kept an earlier
 * instance still hold it afterwards. toJSON returns the very object passed to init.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;

import com.jalvilix.androidsdk.integration.configs.AccessConfig;
import com.jalvilix.androidsdk.integration.configs.AdobeExperienceConfig;
import com.jalvilix.androidsdk.integration.configs.AdsConfig;
import com.jalvilix.androidsdk.integration.configs.AkamaiQosConfig;
import com.jalvilix.androidsdk.integration.configs.ApiConfig;
import com.jalvilix.androidsdk.integration.configs.ChromecastConfig;
import com.jalvilix.androidsdk.integration.configs.CloudVideoAnalyticsConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreConfig;
import com.jalvilix.androidsdk.integration.configs.ComscoreVCEConfig;
import com.jalvilix.androidsdk.integration.configs.ConvivaConfig;
import com.jalvilix.androidsdk.integration.configs.DfpConfig;
import com.jalvilix.androidsdk.integration.configs.FreewheelConfig;
import com.jalvilix.androidsdk.integration.configs.GoogleAnalyticsConfig;
import com.jalvilix.androidsdk.integration.configs.GoogleDCMConfig;
import com.jalvilix.androidsdk.integration.configs.HeartbeatConfig;
import com.jalvilix.androidsdk.integration.configs.JalvilixTrackerConfig;
import com.jalvilix.androidsdk.integration.configs.MoatConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenDCRConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenOCRConfig;
import com.jalvilix.androidsdk.integration.configs.NielsenTVRConfig;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.integration.configs.OpenPixelConfig;
import com.jalvilix.androidsdk.integration.configs.PalConfig;
import com.jalvilix.androidsdk.integration.configs.PluginConfig;
import com.jalvilix.androidsdk.integration.configs.UIConfig;
import com.jalvilix.androidsdk.integration.configs.UserInfoConfig;
import com.jalvilix.androidsdk.integration.configs.VideoConfig;
import com.jalvilix.androidsdk.integration.configs.VpaidConfig;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Global SDK configuration: the access key and secret, and one JSON object holding every section
 * (api/, restrictions/, preroll/, plugins/...). Each PluginSetting field views one path of that
 * JSON. Set it up with {@link #init} before {@link JalvilixSDK#getInstance}.
 */
public class JalvilixConfig {

    public static String TAG = "JalvilixConfig";

    /** A log line prints only when its LogLevel ordinal is at least this value. */
    public static int logLevel = LogLevel.warning.ordinal();

    private static JalvilixConfig instance = null;
    /**
     * Static and shared by every instance; init replaces it.
     */
    private static JSONObject configJSON = new JSONObject();

    /**
     * Held weakly so the config does not keep the context alive; get() can return null.
     */
    public WeakReference<Context> context;
    public String anvack;
    public String secKey;

    /**
     * These three are created by the field initializers, before init assigns the section fields
     * below.
     */
    public VideoConfig video = new VideoConfig();
    public UIConfig ui = new UIConfig();
    public UserInfoConfig userInfo = new UserInfoConfig();

    /**
     * Assigned only by init; on an instance not built there they stay null.
     */
    public AccessConfig access;
    public ApiConfig api;
    public AdsConfig ads;
    public PalConfig pal;
    public VpaidConfig vpaid;
    public ComscoreConfig comscore;
    public ComscoreVCEConfig comscoreVCE;
    public ConvivaConfig conviva;
    public CloudVideoAnalyticsConfig cloudVideoAnalytics;
    public AdobeExperienceConfig adobeExperienceConfig;
    public ChromecastConfig chromecast;
    public OpenMeasurementConfig openMeasurement;
    public HeartbeatConfig heartbeat;
    public DfpConfig dfp;
    public FreewheelConfig freewheel;
    public GoogleAnalyticsConfig googleAnalytics;
    public GoogleDCMConfig googleDCM;
    public MoatConfig moat;
    public NielsenDCRConfig nielsenDCR;
    public NielsenTVRConfig nielsenTVR;
    public NielsenOCRConfig nielsenOCR;
    public OpenPixelConfig openPixel;
    public PluginConfig plugin;

    /**
     * Creates the configuration the SDK reads. A plugin is on when its section is in config
     * (e.g. "plugins": {"dfp": {...}}); see each configs/* class for its path.
     *
     * @param context any context; the application context is kept
     * @param anvack  access key
     * @param secKey  secret key used to sign the API requests
     * @param config  the configuration JSON; it becomes the live object returned by toJSON()
     */
    public static JalvilixConfig init(Context context, String anvack, String secKey, JSONObject config) {
        // Set before the object is built, so field initializers and section constructors read the
        // new JSON. A null config becomes an empty object.
        configJSON = config != null ? config : new JSONObject();
        JalvilixConfig cfg = new JalvilixConfig();
        // The application context is preferred, so an activity passed in is not the context kept.
        cfg.context = new WeakReference<>(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        cfg.anvack = anvack;
        cfg.secKey = secKey;
        cfg.access = new AccessConfig();
        cfg.api = new ApiConfig();
        cfg.ads = new AdsConfig();
        cfg.pal = new PalConfig();
        cfg.vpaid = new VpaidConfig();
        cfg.comscore = new ComscoreConfig();
        cfg.comscoreVCE = new ComscoreVCEConfig();
        cfg.conviva = new ConvivaConfig();
        cfg.cloudVideoAnalytics = new CloudVideoAnalyticsConfig();
        cfg.adobeExperienceConfig = new AdobeExperienceConfig();
        cfg.chromecast = new ChromecastConfig();
        cfg.openMeasurement = new OpenMeasurementConfig();
        cfg.heartbeat = new HeartbeatConfig();
        cfg.dfp = new DfpConfig();
        cfg.freewheel = new FreewheelConfig();
        cfg.googleAnalytics = new GoogleAnalyticsConfig();
        cfg.googleDCM = new GoogleDCMConfig();
        cfg.moat = new MoatConfig();
        cfg.nielsenDCR = new NielsenDCRConfig();
        cfg.nielsenTVR = new NielsenTVRConfig();
        cfg.nielsenOCR = new NielsenOCRConfig();
        cfg.openPixel = new OpenPixelConfig();
        // The Akamai QoS and tracker sections have no field here; they are handed to PluginConfig.
        cfg.plugin = new PluginConfig(cfg, new AkamaiQosConfig(), new JalvilixTrackerConfig());
        // Published before the steps below, so any getInstance() call made during them returns
        // this new config.
        instance = cfg;

        // Unset parameters of every section read as their "[NAME]" placeholder.
        for (PluginSetting setting : cfg.plugin.settings.values()) {
            // This runs for every section in plugin.settings, whether or not it is active.
            setting.init(setting.mDefVal);
        }
        // Sections present from the start get the same set-up as PluginSetting.setPluginEnabled.
        if (cfg.plugin.isActive(Plugin.nielsenocr)) {
            cfg.nielsenOCR.populateNielsenOCRFields(context);
        }
        if (cfg.plugin.isActive(Plugin.comscorevce)) {
            cfg.comscoreVCE.populateComscoreVceFields(context);
        }
        if (cfg.plugin.isActive(Plugin.openpixel)) {
            cfg.openPixel.populateOpenPixelFields();
        }
        // The device id is stored before populateUserInfo runs.
        cfg.userInfo.setUserInfo(UserInfo.deviceId, UtilityFunctions.getUUID(context).toString());
        cfg.userInfo.populateUserInfo(context);
        return cfg;
    }

    public static JalvilixConfig getInstance() {
        return instance;
    }

    public static JSONObject toJSON() {
        return configJSON;
    }

    /**
     * One "[NAME]" placeholder per constant of enumClass.
     */
    public static JSONObject createDefaultJSON(Class<? extends Enum<?>> enumClass) {
        JSONObject json = new JSONObject();
        for (Enum<?> constant : enumClass.getEnumConstants()) {
            try {
                // For example, AkamaiQosParam gives {"configUrl":"[configUrl]"}. That "[" prefix
                // is how AkamaiQosTracker recognizes an unset URL.
                json.put(constant.toString(), "[" + constant.toString() + "]");
            } catch (JSONException e) {
                AnvtLog.e(TAG, "Unable to create the default entry " + constant);
            }
        }
        return json;
    }

    public enum LogLevel {debug, info, warning, error}

    /**
     * Section names, used for example with plugin.isActive to test whether a section is present.
     */
    public enum Plugin {
        adobeExperience, ads, akamaiqos, anvatotracker, api, auth, chromecast, cloudvideoanalytics, comscore,
        comscorevce, conviva, dfp, freewheel, googleanalytics, googledcm, heartbeat, moat, nielsendcr, nielsenocr,
        nielsentvr, openmeasurement, openpixel, pal, vpaid
    }

    /** URL templates of the backend. */
    public enum ApiParam {video, tve, time, seckey, event_metadata_by_mcpeventid, event_metadata_by_upid}

    public enum AuthParams {mvpd, tve}

    public enum UserInfo {
        /**
         * The string in each constant's constructor is its key in the API user object; for
         * example, latitude is sent as "glt".
         */
        mvpdId("mvpd"), mvpdToken("mvpd_token"), deviceId("device_id"), latitude("glt"), longitude("glg"),
        geoZip("geo_zip"), maxRating("max_rating");

        private final String postObjectKey;

        UserInfo(String postObjectKey) {
            this.postObjectKey = postObjectKey;
        }

        /** The key of this value in the "user" object of an API request. */
        public String getPostObjectKey() {
            return postObjectKey;
        }
    }

    public enum AdsParam {adTagUrl}

    public enum PalParam {description_url, ppid, nonceTimeout, noncePeriod, expectedVideoPlayerWidth, expectedVideoPlayerHeight}

    public enum VpaidParam {adUrl, player_url}

    public enum ComscoreParam {c2, c3, c4, appname, brandname, implementation_id, project_id}

    public enum ComscoreVCEParam {did_x, impl_type, platform, device}

    public enum ConvivaParam {customerKey, gatewayUrl, isLive, logLevel}

    public enum ClouldVideoAnalyticsParam {trackerId, configUrl, enableGeoLocation}

    public enum AdobeExperienceParams {adobeAppId, griffonUrl}

    public enum AdobeExperienceFields {videoName, videoID, videoStreamType, adBreakName, chapterName}

    public enum ChromecastParam {appId}

    public enum AkamaiQosParam {configUrl}

    public enum JalvilixTrackerParam {url}

    public enum DFPParam {server_url, prerollAdTag, pal_nonce}

    public enum DFPClientParam {adTagUrl, customParams}

    public enum FWParam {server_url}

    public enum HeartbeatFields {
        ;

        /** The value configured for this field in the heartbeat section. */
        public String getValue() {
            // Reads through the static instance, so init must have run first.
            return instance.heartbeat.getParam(toString());
        }
    }

    /**
     * Keys of the Nielsen values under the heartbeat section, used to build the Nielsen metadata.
     */
    public enum HeartbeatNielsenParams {assetID, program, title, length, segB, segC, adLoadType, adModel, airDate, isFullEpisode, vcID, channel}

    public enum NielsenDCRParam {app_id, app_name, app_version, sf_code, channel}

    public enum NielsenTVRParam {app_id, app_name, app_version, sf_code}

    public enum NielsenOCRParam {device_id, platform, device}

    public enum OpenPixelParam {platform, os_version, device}

    public enum GoogleDCMParam {advertiser_id}

    public enum GoogleAnalyticsParam {tracker_id}

    public enum GoogleAnalyticsCustomDimensionFields {videoSecondsViewed}

    /**
     * Custom metric names for the Google Analytics section.
     */
    public enum GoogleAnalyticsCustomMetricFields {
        videoPlayerLoad, videoStart, videoContentPlay, videoAdStart, videoAdComplete, videoPause, videoComplete,
        videoView10SecondsCheckPoint, videoView25CheckPoint, videoView50CheckPoint, videoView75CheckPoint
    }

    public enum MoatParam {partnerCode}
}
