/*
 * Feeds player and ad playback events into an Open Measurement (OMID) ad session for native video
 * ads. The constructor validates the config and fetches the OMID JS service script. Until that
 * script arrives, trackEvent queues each event as a Runnable in pendingTasks, and onServiceLoaded
 * then posts the queue to the main-thread handler in arrival order. handleEvent runs on the main
 * thread and maps each OmEvent to session work: OM_INITIALIZE activates the SDK and builds the
 * Partner, OM_AD_START builds and starts an AdSession, quartile and player events go to
 * MediaEvents, and completion or skip closes the session. reportError sets a sticky error flag
 * after which new events are dropped, and release posts teardown onto the main thread.
 */
package com.jalvilix.androidsdk.measurement;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.configs.OpenMeasurementConfig;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Callback;
import com.jalvilix.androidsdk.util.VastAdVerification;
import com.iab.omid.library.aktatech.Omid;
import com.iab.omid.library.aktatech.adsession.AdEvents;
import com.iab.omid.library.aktatech.adsession.AdSession;
import com.iab.omid.library.aktatech.adsession.AdSessionConfiguration;
import com.iab.omid.library.aktatech.adsession.AdSessionContext;
import com.iab.omid.library.aktatech.adsession.CreativeType;
import com.iab.omid.library.aktatech.adsession.FriendlyObstructionPurpose;
import com.iab.omid.library.aktatech.adsession.ImpressionType;
import com.iab.omid.library.aktatech.adsession.Owner;
import com.iab.omid.library.aktatech.adsession.Partner;
import com.iab.omid.library.aktatech.adsession.VerificationScriptResource;
import com.iab.omid.library.aktatech.adsession.media.InteractionType;
import com.iab.omid.library.aktatech.adsession.media.MediaEvents;
import com.iab.omid.library.aktatech.adsession.media.Position;
import com.iab.omid.library.aktatech.adsession.media.VastProperties;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OpenMeasurementTracker {
    private final static String LOG_TAG = "OpenMeasurementTracker";
    /**
     * View ids looked up inside playerUI and registered as friendly obstructions on each new ad
     * session; an id not found in the current layout is skipped.
     */
    private static int[] obstructionViewIds = new int[]{
        R.id.jalvilixControlBar,
        R.id.jalvilixCC,
        R.id.adVpaidView,
        R.id.dfpAdContainer,
        R.id.iconOverlayLayout,
        R.id.spinningWheel,
    };

    /**
     * Bound to the main looper; every event task and the release teardown run through it, so the
     * session state below is only changed on the main thread.
     */
    private Handler handler;
    private Context context;
    private OpenMeasurementConfig config;
    /**
     * Stays null until the script is loaded; while null, trackEvent queues instead of posting.
     * Guarded by this instance's lock together with pendingTasks.
     */
    private String omidJsService = null;
    private OpenMeasurementManager listener;
    private JalvilixPlayerUI playerUI = null;
    /**
     * Events received before the service script loaded, kept in arrival order and posted in that
     * order by onServiceLoaded.
     */
    private ArrayList<Runnable> pendingTasks;

    /**
     * Static, so shared by every tracker: when a script is cached under a URL matching the
     * requested one (ignoring case), loadOmidJs reuses it without a download.
     */
    private static String cachedServiceUrl = null;
    private static String cachedServiceScript = null;

    protected boolean omidActive = false;
    /**
     * Once reportError sets this it is not cleared here, and from then on trackEvent drops events
     * and loadOmidJs does nothing.
     */
    protected boolean inErrorState = false;
    /**
     * True while the async download is in flight, so a second load request reports an error
     * instead of starting another fetch.
     */
    protected boolean loadingService = false;
    protected Partner partner;

    /**
     * Bundle of the ad whose session started successfully; getAdPosition and getAdDuration read it
     * when the start is reported.
     */
    private Bundle adParams;
    private AdSession adSession;
    private List<VerificationScriptResource> verificationResources;
    private AdSessionConfiguration adSessionConfiguration;
    private AdSessionContext adSessionContext;

    private AdEvents adEvents;
    private MediaEvents mediaEvents;

    /**
     * Current volume reported to MediaEvents; savedVolume is the level restored on unmute. Both
     * start at full volume, 1.0.
     */
    private float volume = 1.0f;
    private float savedVolume = 1.0f;
    /**
     * Remember open buffering and pause states so resume and buffer end only emit events that
     * match an earlier start.
     */
    private boolean buffering = false;
    private boolean paused = false;

    public OpenMeasurementTracker(OpenMeasurementManager listener, Context context, OpenMeasurementConfig config) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
        this.pendingTasks = new ArrayList<>();

        // validateConfig must run first: a missing URL sets inErrorState, and loadOmidJs then
        // returns without fetching.
        validateConfig();
        loadOmidJs(config.omidJsServiceUrl);
    }

    /**
     * Tasks already posted still run, but from now on trackEvent drops new events and no script
     * load starts.
     */
    public void reportError(String message) {
        AnvtLog.e(LOG_TAG, message);
        inErrorState = true;
    }

    public void setPlayerUI(JalvilixPlayerUI playerUI) {
        this.playerUI = playerUI;
    }

    /**
     * Posted rather than run inline so teardown happens on the main thread, after event tasks
     * already posted to the handler, which runs them in posting order.
     */
    public void release() {
        // Delegate async to the main thread
        Runnable task = new Runnable() {
            public void run() {
                closeAdSession(false);
                // releaseResources has to come after closeAdSession because it nulls the handler
                // and clears the pending work.
                releaseResources();
            }
        };

        handler.post(task);
    }

    public void trackEvent(final OmEvent event) {
        trackEvent(event, null, context);
    }

    public void trackEvent(final OmEvent event, final Bundle bundle) {
        trackEvent(event, bundle, context);
    }

    /**
     * In error state the event is dropped. Otherwise it is wrapped so handleEvent always runs on
     * the main thread, either posted now or posted later when the script arrives.
     */
    public void trackEvent(final OmEvent event, final Bundle bundle, final Context context) {
        if (inErrorState) {
            AnvtLog.w(LOG_TAG, "OpenMeasurementManager is in error state. Ignoring event: " + event);
            return;
        }

        // Delegate async to the main thread
        Runnable task = new Runnable() {
            public void run() {
                handleEvent(event, bundle, context);
            }
        };

        // The null check and the queue add hold the same lock as onServiceLoaded, so an event
        // cannot fall between the script being set and the queue being drained.
        synchronized (this) {
            if (omidJsService == null) {
                // If serviceJS is not loaded, keep event for later execution
                pendingTasks.add(task);
                return;
            }
        }

        // Delegate task execution to the main thread
        handler.post(task);
    }

    /**
     * Runs on the main thread only. OM_AD_START relies on OM_INITIALIZE having been handled
     * earlier, because the session context uses the Partner built in activateOmid.
     */
    private void handleEvent(OmEvent event, Bundle data, Context context) {
        switch (event) {
            case OM_INITIALIZE:
                activateOmid();
                break;

            case OM_PLAYER_ERROR: {
                closeAdSession(false);
                break;
            }

            case OM_PLAYER_VIEW_UPDATED: {
                registerAdView();
                break;
            }

            case OM_PLAYER_PAUSED: {
                paused = true;
                trackPause();
                break;
            }

            // Closes any open buffering before reporting resume. For example, pause, then buffer
            // start, then resumed emits pause, bufferStart, bufferFinish, resume and resets both
            // flags; with neither flag set nothing is sent.
            case OM_PLAYER_RESUMED: {
                if (buffering) trackBufferEnd();
                if (paused) trackResume();
                paused = false;
                buffering = false;
                break;
            }

            case OM_PLAYER_BUFFER_START: {
                buffering = true;
                trackBufferStart();
                break;
            }

            case OM_PLAYER_BUFFER_END: {
                // Only a buffer end that follows a buffer start is reported, so repeated end
                // events produce a single bufferFinish.
                if (buffering) {
                    buffering = false;
                    trackBufferEnd();
                }
                break;
            }

            // Saves the level before muting. For example, at 0.6 a mute reports 0.0 and the next
            // unmute restores and reports 0.6.
            case OM_PLAYER_MUTE: {
                savedVolume = volume;
                volume = 0.0f;
                trackVolumeChanged();
                break;
            }

            case OM_PLAYER_UNMUTE: {
                volume = savedVolume;
                trackVolumeChanged();
                break;
            }

            case OM_PLAYER_VOLUME_CHANGED: {
                // A "volume" float in the bundle becomes both the current and the restore level;
                // with no bundle the unchanged current value is reported again.
                if (data != null) {
                    volume = data.getFloat("volume", volume);
                    savedVolume = volume;
                }
                trackVolumeChanged();
                break;
            }

            case OM_AD_START:
                // If startAdSession fails it leaves adSession null, and trackAdStart then returns
                // without reporting anything.
                startAdSession(data);
                trackAdStart();
                break;

            case OM_AD_25_PERCENT:
                trackFirstQuartile();
                break;

            case OM_AD_50_PERCENT:
                trackMidpoint();
                break;

            case OM_AD_75_PERCENT:
                trackThirdQuartile();
                break;

            case OM_AD_COMPLETE:
                // Completion reports complete. Skip and player error both close the session as
                // skipped.
                closeAdSession(true);
                break;

            case OM_AD_SKIP:
                closeAdSession(false);
                break;

            case OM_AD_USER_INTERACTION: {
                trackUserInteraction(data);
                break;
            }

            default:
                break;
        }
    }

    /**
     * A null config or any missing required field puts the tracker into error state, which blocks
     * the script load and every later event.
     */
    private void validateConfig() {
        if (config == null
                || config.partnerAppVersion == null
                || config.partnerName == null
                || config.namespace == null
                || config.omidJsServiceUrl == null) {
            reportError("Invalid OpenMeasurementConfig. Verify that all the required parameters are set.");
        }
    }

    /**
     * Three paths: do nothing if the script is already loaded or the tracker has failed, reuse the
     * static cached script on a case-insensitive URL match, or start one async download. A null
     * URL or a load already in progress reports an error.
     */
    private void loadOmidJs(final String url) {
        // Only load OMID JSService if not loaded yet and not in error state.
        if (omidJsService != null || inErrorState) {
            return;
        } else if (cachedServiceUrl != null && url.equalsIgnoreCase(cachedServiceUrl) && cachedServiceScript != null) {
            // Reuse current loaded OMID JSService script
            onServiceLoaded(cachedServiceScript);
        }
        else if (url == null || omidJsService != null || loadingService) {
            reportError("Failed to load the omidJSService.");
            return;
        } else {
            loadingService = true;

            // The callback clears loadingService before anything else, so a failed download leaves
            // the tracker in error state rather than stuck loading; non-null data is taken as the
            // script text.
            JalvilixAsyncUtil.asyncWget(url, OpenMeasurementManager.DEFAULT_TIMEOUT_MS, new Callback() {
                @Override
                public Object call(Object data) {
                    loadingService = false;

                    if (data == null) {
                        reportError("Could not load the OMIDJSService. Please verify: " + url);
                        return null;
                    }

                    onServiceLoaded((String) data);
                    return null;
                }
            });
        }
    }

    /**
     * Shares its lock with trackEvent's queueing check. Each queued task is posted once, in the
     * order received, and the queue is then emptied.
     */
    private synchronized void onServiceLoaded(String js) {
        omidJsService = js;

        // Execute any task received before OMIDJSService was loaded
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (Runnable task : pendingTasks) {
                handler.post(task);
            }
            pendingTasks.clear();
        }
    }

    /**
     * Must succeed before an ad session can be built, since it sets partner. The version is only
     * logged: config.omidApiVersion if set, otherwise the SDK's own.
     */
    private void activateOmid() {
        try {
            String version = (config.omidApiVersion != null) ? config.omidApiVersion : Omid.getVersion();

            Omid.activate(context);
            // If activation leaves the SDK inactive, the tracker enters error state and no Partner
            // is created.
            omidActive = Omid.isActive();

            if (!omidActive) {
                reportError("OMID SDK failed to activate.");
                return;
            }

            partner = Partner.createPartner(config.partnerName, config.partnerAppVersion);
            AnvtLog.d(LOG_TAG, "OMSDK successfully activated. OMID API Version: " + version);

        } catch (Exception e) {
            e.printStackTrace();
            reportError("Error when creating Partner. Verify configuration partnerName and partnerAppVersion");
        }
    }

    /**
     * Builds the session in a fixed order, each step running only if every earlier one succeeded:
     * verification resources, configuration, context, session, event trackers, view registration,
     * friendly obstructions. On the first failure its message is logged and partial state is torn
     * down. Only full success stores params and starts the session.
     */
    private void startAdSession(Bundle params) {
        AnvtLog.i(LOG_TAG, "startAdSession");
        String errorMsg = null;

        // A previous session that is still open is closed as skipped before a new one is built.
        if (adSession != null) {
            stopAdSession();
        }

        if (!createVerificationResources(params))
            errorMsg = "Failed to prepare verification resources";

        if (errorMsg == null && !createSessionConfiguration(Owner.NATIVE))
            errorMsg = "Failed to prepare AdSessionConfiguration";

        if (errorMsg == null && !createSessionContext(""))
            errorMsg = "Failed to prepare AdEvents and VideoEvents resources";

        if (errorMsg == null && !createAdSession())
            errorMsg = "Failed to prepare AdSession";

        if (errorMsg == null && !createEventTrackers())
            errorMsg = "Failed to prepare AdEvents and VideoEvents resources";

        if (errorMsg == null && !registerAdView())
            errorMsg = "Failed to prepare viewability";

        if (errorMsg == null && !addFriendlyObstructions())
            errorMsg = "Failed to prepare ad view friendly obstructions. Verify that your friendly views are a family of the View class";

        // After this failure path adSession is null, so every track call for this ad becomes a
        // no-op.
        if (errorMsg != null) {
            AnvtLog.w(LOG_TAG, errorMsg + ". Ad session not started");
            stopAdSession();
        } else {
            adParams = params;
            adSession.start();
        }
    }

    /**
     * Reads the "verifications" JSON array string, defaulting to "[]", which gives an empty list.
     * Only an unparsable array fails the step; an entry that throws is logged and skipped, so
     * three entries with one bad one yield two resources.
     */
    private boolean createVerificationResources(Bundle params) {
        this.verificationResources = new ArrayList<>();
        String metadata = params.getString("verifications", "[]");
        JSONArray verifications;

        try {
            verifications = new JSONArray(metadata);
        } catch (JSONException e) {
            AnvtLog.w(LOG_TAG, "Could not parse verification resources. Verify Verification metadata: " + metadata);
            e.printStackTrace();
            return false;
        }

        for (int i = 0; i < verifications.length(); i++) {
            String params_ = null, vendor;
            URL url;
            VerificationScriptResource verificationResource = null;


            try {
                VastAdVerification verification = new VastAdVerification(verifications.getJSONObject(i));
                url = verification.getURLForJSResource("omid");
                vendor = verification.getVendor();
                params_ = verification.getParams();
                // The vendor is passed only together with non-empty parameters; otherwise the
                // resource is built from the URL alone.
                if (params_ != null && params_.length() > 0) {
                    verificationResource = VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, url, params_);
                } else {
                    verificationResource = VerificationScriptResource.createVerificationScriptResourceWithoutParameters(url);
                }
            } catch (Exception e) {
                AnvtLog.w(LOG_TAG, "Could not create VerificationScriptResources. Verify Verification metadata: " + metadata);
                continue;
            }

            if (verificationResource != null)
                verificationResources.add(verificationResource);
        }

        return true;
    }

    /**
     * Video creative, impression counted at begin-to-render, impression and media events both
     * owned by the given owner (NATIVE from startAdSession), verification not isolated.
     */
    private boolean createSessionConfiguration(Owner owner) {
        try {
            Owner impressionOwner = owner;
            Owner videoEventsOwner = owner;
            boolean isolateVerification = false;

            // For native integrations, set the owner of AdEvents and MediaEvents to Native
            adSessionConfiguration =
                AdSessionConfiguration.createAdSessionConfiguration(
                    CreativeType.VIDEO,
                    ImpressionType.BEGIN_TO_RENDER,
                    impressionOwner,
                    videoEventsOwner,
                    isolateVerification
                );

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Combines the Partner from activateOmid, the loaded service script and this ad's verification
     * resources; no content URL is passed.
     */
    private boolean createSessionContext(String customReferenceData) {
        try {
            String contentURL = null;
            adSessionContext =
                AdSessionContext.createNativeAdSessionContext(partner, omidJsService, verificationResources, customReferenceData, contentURL);
            return true;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only IllegalArgumentException is caught here, and it marks the step as failed.
     */
    private boolean createAdSession() {
        try {
            adSession = AdSession.createAdSession(adSessionConfiguration, adSessionContext);
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fails when no session exists or setPlayerUI was never called, so a missing player UI aborts
     * startAdSession. OM_PLAYER_VIEW_UPDATED runs it again to register the current player view
     * with the live session.
     */
    private boolean registerAdView() {
        if (adSession == null || playerUI == null)
            return false;

        try {
            adSession.registerAdView(playerUI);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Registers views with purpose OTHER and no reason text: first the built-in player overlays
     * found under playerUI, then any app-supplied views from the global JalvilixConfig UI
     * settings. Any exception fails the whole step.
     */
    private boolean addFriendlyObstructions() {
        try {
            FriendlyObstructionPurpose purpose = FriendlyObstructionPurpose.OTHER;

            // Register defined player views as FriendlyObstruction
            for (int id : obstructionViewIds) {
                View obstruction = playerUI.findViewById(id);

                if (obstruction != null) {
                    adSession.addFriendlyObstruction(obstruction, purpose, null);
                }
            }

            // Register external friendly views
            ArrayList<View> externalViews = JalvilixConfig.getInstance().ui.friendlyObstructionViews;

            if (externalViews != null && !externalViews.isEmpty()) {
                // Clone views list to avoid concurrent modification exception
                ArrayList<View> views = (ArrayList<View>)externalViews.clone();

                AnvtLog.d(LOG_TAG, "Found Friendly Views. Registering them with OpenMeasurement...");

                for (View view : views) {
                    adSession.addFriendlyObstruction(view, purpose, null);
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both trackers are created after the session exists and before adSession.start(), which is
     * the order startAdSession uses.
     */
    private boolean createEventTrackers() {
        try {
            adEvents = AdEvents.createAdEvents(adSession);
            mediaEvents = MediaEvents.createMediaEvents(adSession);
            return true;
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void stopAdSession() {
        closeAdSession(false);
    }

    /**
     * Sends complete or skipped before finish; an exception from that call is only printed, so
     * finish still runs. The per-ad objects are then cleared so later track calls hit the
     * null-session guard, while adSessionContext and adParams stay until replaced.
     */
    private void closeAdSession(boolean completed) {
        AnvtLog.i(LOG_TAG, "closeAdSession. Ad completed: " + completed);

        if (adSession != null) {
            try {
                if (completed)
                    mediaEvents.complete();
                else
                    mediaEvents.skipped();
            } catch (Exception e) {
                e.printStackTrace();
            }

            adSession.finish();
            adSession = null;
        }

        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }

        if (adSessionConfiguration != null) {
            adSessionConfiguration = null;
        }

        if (adEvents != null) {
            adEvents = null;
        }

        if (mediaEvents != null) {
            mediaEvents = null;
        }
    }

    // ************************************* OpenMeasurement Ad Event Handlers *************************************
    private void trackAdStart() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackAdStart");

        try {
            // Reported as non-skippable media with autoplay set, at the position taken from the
            // ad's "type".
            VastProperties vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(true, getAdPosition());
            adEvents.loaded(vastProperties);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // The impression is reported after loaded and outside the try blocks.
        adEvents.impressionOccurred();

        try {
            // Duration comes from the ad bundle and volume from the current state; a missing
            // duration is sent as 0.
            mediaEvents.start(getAdDuration(), getVolume());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackFirstQuartile() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackAdFirstQuartile");

        try {
            mediaEvents.firstQuartile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackMidpoint() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackAdMidPoint");

        try {
            mediaEvents.midpoint();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackThirdQuartile() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackAdThirdQuartile");

        try {
            mediaEvents.thirdQuartile();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackVolumeChanged() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackVolumeChanged");

        try {
            mediaEvents.volumeChange(volume);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackResume() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackUserResume");

        try {
            mediaEvents.resume();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackPause() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackUserPause");

        try {
            mediaEvents.pause();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackBufferStart() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackVideoBufferStart");

        try {
            mediaEvents.bufferStart();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackBufferEnd() {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackVideoBufferEnd");

        try {
            mediaEvents.bufferFinish();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reason "acceptinvitation" maps to invitation accepted and "clickthrough" to click. Any other
     * or missing reason sends nothing.
     */
    private void trackUserInteraction(Bundle data) {
        if (adSession == null) return;
        AnvtLog.i(LOG_TAG, "trackAdUserInteraction");

        try {
            String reason = data.getString("reason");
            if (reason != null) {
                if (reason.equals("acceptinvitation")) {
                    mediaEvents.adUserInteraction(InteractionType.INVITATION_ACCEPTED);
                }
                else if (reason.equals("clickthrough")) {
                    mediaEvents.adUserInteraction(InteractionType.CLICK);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every message still queued on the handler, including event tasks posted after release,
     * then clears the script and queue under the lock shared with trackEvent.
     */
    private void releaseResources() {
        handler.removeCallbacksAndMessages(null);
        handler = null;

        synchronized (this) {
            omidJsService = null;

            if (pendingTasks != null) {
                pendingTasks.clear();
                pendingTasks = null;
            }
        }

        if (verificationResources != null) {
            verificationResources.clear();
            verificationResources = null;
        }

        listener = null;
    }

    // **************************************** OMID Utilities ******************************************

    private Position getAdPosition() {
        // Defaults to PREROLL. A "type" of "midroll" or "postroll" in any case maps to that
        // position; any other or missing value stays preroll.
        Position pos = Position.PREROLL;

        if (adParams != null) {
            String posValue = adParams.getString("type");

            if (posValue != null) {
                if (posValue.equalsIgnoreCase("midroll"))
                    pos = Position.MIDROLL;
                else if (posValue.equalsIgnoreCase("postroll"))
                    pos = Position.POSTROLL;
            }
        }

        return pos;
    }

    private float getAdDuration() {
        float duration = 0.0f;

        if (adParams != null) {
            // For example, a "duration" of 15.5 gives 15.5f; a missing key or no params gives 0.
            duration = (float)adParams.getDouble("duration", 0.0);
        }

        return duration;
    }

    private float getVolume() {
        return this.volume;
    }
}
