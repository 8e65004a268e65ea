/*
 * Builds one list of analytics trackers at creation and fans every lifecycle call, player event,
 * data event and video event out to them in list order. The list always starts with MacroManager
 * and ends with HealthMonitoringManager and PingTracker, with the trackers whose plugins are
 * active in JalvilixConfig in between. Commands sent through process go to the trackers in turn
 * until one returns a result, and getTracker finds a tracker by its class name so callers can
 * reach a specific plugin.
 */
package com.jalvilix.androidsdk.events;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.analytics.AkamaiQosTracker;
import com.jalvilix.androidsdk.analytics.AnalyticsPluginCommand;
import com.jalvilix.androidsdk.analytics.ComScoreManager;
import com.jalvilix.androidsdk.analytics.ConvivaManager;
import com.jalvilix.androidsdk.analytics.GoogleAnalyticsManager;
import com.jalvilix.androidsdk.analytics.HealthMonitoringManager;
import com.jalvilix.androidsdk.analytics.MoatManager;
import com.jalvilix.androidsdk.analytics.PingTracker;
import com.jalvilix.androidsdk.adobe.AdobeExperiencePlugin;
import com.jalvilix.androidsdk.adobe.HeartbeatTracker;
import com.jalvilix.androidsdk.adobe.HeartbeatV2Tracker;
import com.jalvilix.androidsdk.tracking.cva.CvaManager;
import com.jalvilix.androidsdk.measurement.OpenMeasurementManager;
import com.jalvilix.androidsdk.nielsen.NielsenDcrPlugin;
import com.jalvilix.androidsdk.nielsen.NielsenTvrManager;
import com.jalvilix.androidsdk.apiv2.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <p>
 * This class forwards video lifecycle events to the active analytics plugins,
 * such as heartbeat measurement and nielsen analytics.
 *
 */

public class AnalyticsManager implements SdkInfo.EventListener, JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener {
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * Weak, so the manager does not keep its context alive; trackers receive the context directly
     * in the constructor.
     */
    protected WeakReference<Context> contextRef;
    /**
     * The order of this list is the dispatch order and decides which tracker answers process
     * first.
     */
    private ArrayList<AnalyticsPluginCommand> trackers = new ArrayList<>();

    // --------------------------------------------------------------------------------------------
    // ctor

    public AnalyticsManager(Context context) {
        // Both checks run before any tracker is built, since trackers read JalvilixConfig while
        // being constructed, HealthMonitoringManager among them.
        if (context == null) {
            AnvtLog.e(TAG, "Context is null or invalid! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("Context is null or invalid! Unable to create Analytics Manager!");
        }
        if (JalvilixConfig.getInstance() == null) {
            AnvtLog.e(TAG, "JalvilixConfig is not initialized! Unable to create Analytics Manager!");
            throw new JalvilixSDKException("JalvilixConfig is not initialized! Unable to create Analytics Manager!");
        }

        contextRef = new WeakReference<>(context);
        JalvilixConfig anvCfg = JalvilixConfig.getInstance();

        // Replaces the list from the field initializer, so the list holds only the trackers added
        // below.
        trackers = new ArrayList<>();
        trackers.add(new MacroManager());

        if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.pal)) {
            trackers.add(new PalManager(context));
        }
        if (anvCfg.plugin.isActive(JalvilixConfig.Plugin.akamaiqos))
            trackers.add(new AkamaiQosTracker(context));

        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.comscore))
            trackers.add(new ComScoreManager(context));

        // This flag only logs; no tracker is added for it.
        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.comscorevce))
            AnvtLog.d(TAG, "Warning! ComScoreVCE is not implemented yet!");

        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.conviva))
        {
            // A Conviva tracker that throws while being created is left out and construction goes
            // on; exceptions from other trackers still abort the constructor.
            try {
                trackers.add(new ConvivaManager(context));
            }
            catch ( Exception eom ) {
                // Conviva is skipped if it cannot be created
            }
        }


        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.googleanalytics))
            trackers.add(new GoogleAnalyticsManager(context));

        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.cloudvideoanalytics))
            trackers.add(new CvaManager(context));

        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.adobeExperience))
            trackers.add(new AdobeExperiencePlugin());

        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.heartbeat)) {
            // Exactly one heartbeat tracker is added: V2 when mIsHb2Enabled is set, otherwise the
            // original one.
            if ( JalvilixConfig.getInstance().heartbeat.mIsHb2Enabled ) {
               trackers.add(new HeartbeatV2Tracker());
            } else {
               trackers.add(new HeartbeatTracker());
            }
        }
        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.moat))
            trackers.add(new MoatManager());
        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.nielsendcr))
            trackers.add(new NielsenDcrPlugin(context));
        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.nielsentvr))
            trackers.add(new NielsenTvrManager(context));
        if(anvCfg.plugin.isActive(JalvilixConfig.Plugin.openmeasurement))
            trackers.add(new OpenMeasurementManager(context));

        // Added whatever plugins are active, so health sampling and pings always take part.
        trackers.add(new HealthMonitoringManager());
        trackers.add(new PingTracker());
        // add other analytic plugin implementations here.
    }

    public void onStart() {
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onStart();

    }

    /**
     * Returns the first non-null result and skips the remaining trackers; if MacroManager answers
     * a command, no tracker after it sees that command. Returns null when none answers.
     */
    public JSONObject process(AnalyticsPluginCommand.Command cmd, JSONObject jsonObject) {
        for(AnalyticsPluginCommand tracker : trackers) {
            JSONObject ret = tracker.process(cmd, jsonObject);
            if(ret != null) {
                return ret;
            }
        }
        return null;
    }

    public void onPause() {
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onPause();
    }

    public void onStop() {
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onStop();
    }

    // --------------------------------------------------------------------------------------------
    // SdkInfo.EventListener

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent ev, String param1, Bundle param2) {
        // Tracker results are ignored and false is always returned, so every tracker sees each
        // event whatever the others report.
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onDataEvent(ev, param1, param2);
        return false;
    }

    @Override
    public boolean onEvent(SdkInfo.PlayerEvent ev, Bundle extra) {
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onEvent(ev, extra);
        return false;
    }

    // --------------------------------------------------------------------------------------------
    // JalvilixGlobals.JalvilixVideoEventListener

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent ev, Bundle extra) {
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.onVideoEvent(ev, extra);
        return false;
    }

    // --------------------------------------------------------------------------------------------

    public void attachUi(JalvilixPlayerUI playerUi) {
        // Each tracker gets the same UI instance, in list order.
        for(AnalyticsPluginCommand tracker : trackers)
            tracker.attachUi(playerUi);
    }

    /*
    Return the tracker object by class name if it's avaiable.
     */
    public AnalyticsPluginCommand getTracker(String namespace) {
        // Compares against getClass().getName(), the fully qualified name, so callers pass e.g.
        // "com.jalvilix.androidsdk.analytics.PingTracker"; a subclass does not match its parent's
        // name, a null name matches nothing, and the first match in list order wins.
        if (trackers != null) {
            for (AnalyticsPluginCommand tracker : trackers) {
                if (tracker.getClass().getName().equals(namespace)) {
                    return tracker;
                }
            }
        }
        return null;
    }
}
