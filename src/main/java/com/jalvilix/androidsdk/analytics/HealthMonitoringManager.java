/*
 * Reports player health events as pixel requests, but only for a sampled share of video loads.
 * Data and video callbacks map each event to a HealthEvent on one shared builder, which already
 * holds the platform, device type, SDK version and anvack. At a load start the activation rate is
 * fetched if it is still 0, blocking until the fetch returns, and a draw then decides whether this
 * load is sampled. That flag governs every later event until the next load start, and sampled
 * events other than UNKNOWN are sent as a query URL on a background thread.
 */
package com.jalvilix.androidsdk.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.auto.value.AutoValue;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class HealthMonitoringManager extends JalvilixEventListener {
    private static final String TAG = "ANVHealthMonitoringManager";

    private static final int MAX_RETRIES = 3;

    public static final String RATE_KEY = "rate";

    /**
     * Fraction of loads to sample, read from the "rate" field of the health config. It stays 0
     * when the fetch fails or returns 0, so the next load start fetches again.
     */
    private double sampleRate = 0;

    /**
     * Built at construction time, so JalvilixConfig and its context must already exist, or creating
     * this manager fails with a NullPointerException.
     */
    private final HealthState.HealthStateBuilder healthStateBuilder = HealthState.builder()
            .setPlayerType(SdkInfo.PLATFORM)
            .setDeviceType(SdkInfo.detectDeviceType(JalvilixConfig.getInstance().context.get()).getValue())
            .setPlayerVersion(SdkInfo.SDK_VERSION)
            .setAnvack(JalvilixConfig.getInstance().anvack);

    /**
     * Set only at VIDEO_LOAD_STARTED and kept for every later event of that load, so a load that
     * was not drawn sends nothing, not even errors.
     */
    private boolean sampled = false;

    /**
     * The value string is sent as the "event" query parameter; UNKNOWN marks events that are never
     * sent.
     */
    enum HealthEvent {
        LOAD("load"),
        START("start"),
        ERROR("error"),
        WARN("warn"),
        UNKNOWN("unknown");

        private final String value;

        HealthEvent(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }

    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent ev, String data_provider_id, Bundle extra) {
        // Reset before the switch so events it ignores stay UNKNOWN and are dropped; extra must
        // not be null, and a missing errorCode becomes "0".
        healthStateBuilder.setEvent(HealthEvent.UNKNOWN);
        healthStateBuilder.setErrorCode(String.valueOf(extra.getInt("errorCode", 0)));

        switch (ev) {
            case VIDEO_LOAD_STARTED:
                healthStateBuilder.setEvent(HealthEvent.LOAD);
                if (sampleRate == 0) {
                    sampleRate = fetchActivationRate();
                }
                // Math.random() is in [0, 1), so a rate of 0.25 samples about one load in four, a
                // rate of 1 or more samples every load and 0 samples none.
                sampled = Math.random() < sampleRate;
                break;
            case VIDEO_LOAD_SUCCESS:
                healthStateBuilder.setEvent(HealthEvent.START);
                break;
            case AUTHZ_ERROR:
            case VIDEO_LOAD_FAILURE:
                healthStateBuilder.setEvent(HealthEvent.ERROR);
                break;
            case VIDEO_FAILOVER_FAILURE:
                healthStateBuilder.setEvent(HealthEvent.WARN);
                break;
            default:
                break;
        }
        if (sampled) {
            // The builder is shared, so build() snapshots its current fields; later events change
            // the builder, not this HealthState.
            HealthState healthState = healthStateBuilder.build();
            if (healthState.getEvent() != HealthEvent.UNKNOWN) {
                sendHealthState(healthState);
            }
        }

        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent ev, Bundle extra) {
        healthStateBuilder.setEvent(HealthEvent.UNKNOWN);
        // Other video events stay UNKNOWN and are dropped, so the error code left over from a data
        // event is never sent for them.
        if (ev == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // Playback errors report errorType as their code, defaulting to "0".
            healthStateBuilder.setEvent(HealthEvent.ERROR)
                    .setErrorCode(extra.getString("errorType", "0"));
        }
        if (sampled) {
            HealthState healthState = healthStateBuilder.build();
            if (healthState.getEvent() != HealthEvent.UNKNOWN) {
                sendHealthState(healthState);
            }
        }
        return false;
    }

    /**
     * Runs the download on a new single thread, passing MAX_RETRIES to wgetText, and waits with
     * future.get(), so the calling thread blocks until it ends. A null response, a body without a
     * numeric "rate", a JSON failure, or a failed or interrupted wait all give 0.0.
     */
    private static double fetchActivationRate() {
        Callable<Double> rateCallable = new Callable<Double> () {
            @Override
            public Double call() throws Exception {
                String response;
                try {
                    response = JalvilixNetwork.wgetText(SdkInfo.HEALTH_CONFIG_URL, MAX_RETRIES);
                    if (response != null) {
                        AnvtLog.d(TAG, response);
                        double sampleRate = (new JSONObject(response)).getDouble(RATE_KEY);
                        AnvtLog.d(TAG, String.format("Health Analytics activation rate: %f", sampleRate));
                        return sampleRate;
                    }
                } catch (JSONException e) {
                    AnvtLog.e(TAG, String.format("Exception retrieving health analytics rate: %s", e.getLocalizedMessage()));
                }
                return 0.0;
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Double> future = executor.submit(rateCallable);

        try {
            return future.get();
        } catch (ExecutionException | InterruptedException e) {
            AnvtLog.e(TAG, String.format("Error getting health analytics rate: %s", e.getLocalizedMessage()));
        }
        return 0.0;
    }

    /**
     * Runs the request on a fresh single-thread executor and returns at once; the caller never
     * learns whether the pixel arrived.
     */
    private static void sendHealthState(final HealthState state) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                JalvilixNetwork.wgetText(buildPixelUrl(state), MAX_RETRIES);
                AnvtLog.d(TAG, String.format("Sent health state request: %s", state));
            }
        });
    }

    private static String buildPixelUrl(HealthState healthState) {
        Uri.Builder pixelUri = Uri.parse(SdkInfo.PIXEL_URL)
                .buildUpon()
                .appendQueryParameter("event", healthState.getEvent().getValue())
                .appendQueryParameter("player_type", healthState.getPlayerType())
                .appendQueryParameter("device_type", healthState.getDeviceType())
                .appendQueryParameter("player_version", healthState.getPlayerVersion())
                .appendQueryParameter("anvack", healthState.getAnvack());

        // Only error and warning pixels carry error_code; a VIDEO_LOAD_FAILURE with errorCode 42
        // adds error_code=42, while a start pixel has none.
        if (healthState.getEvent() == HealthEvent.ERROR ||
                healthState.getEvent() == HealthEvent.WARN) {
            pixelUri.appendQueryParameter("error_code", healthState.getErrorCode());
        }

        return pixelUri.toString();
    }

    @AutoValue
    static abstract class HealthState {

        abstract HealthEvent getEvent();
        abstract String getPlayerType();
        abstract String getDeviceType();
        abstract String getPlayerVersion();
        abstract String getAnvack();
        abstract String getErrorCode();

        /**
         * Defaults event to UNKNOWN and error code to "0"; the four player fields are set by the
         * manager's field initializer, and AutoValue's build() fails if any is still unset.
         */
        static HealthStateBuilder builder() {

            return new AutoValue_HealthMonitoringManager_HealthState.Builder()
                    .setEvent(HealthEvent.UNKNOWN)
                    .setErrorCode("0");
        }

        @AutoValue.Builder
        static abstract class HealthStateBuilder {

            abstract HealthStateBuilder setEvent(HealthEvent event);
            abstract HealthStateBuilder setPlayerType(String playerType);
            abstract HealthStateBuilder setDeviceType(String deviceType);
            abstract HealthStateBuilder setPlayerVersion(String playerVersion);
            abstract HealthStateBuilder setAnvack(String anvack);
            abstract HealthStateBuilder setErrorCode(String errorCode);
            abstract HealthState build();

        }

    }

}
