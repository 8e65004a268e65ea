/*
 * Hosts the SDK for a single load. onCreate builds JalvilixConfig from intent extras, creates the
 * SDK with this activity as both its video and data listener, attaches the player view and loads
 * the input the intent names. URL inputs are wrapped into a JSON handle first, and the extras
 * decide the video type. Each lifecycle callback is forwarded to the SDK only once the SDK exists,
 * and every event is kept in the events list for ExampleRun to poll.
 */
package com.jalvilix.example;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The example host app: configures the SDK, puts the player on screen and loads what its intent
 * names: a media URL, a URL handle JSON, or a backend video id. Every video and data event is printed.
 */
public class ExampleActivity extends AppCompatActivity
        implements JalvilixGlobals.JalvilixVideoEventListener, JalvilixGlobals.JalvilixDataEventListener {

    /**
     * Intent extra keys; ExampleRun fills them from system properties.
     */
    public static final String EXTRA_INPUT = "input";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_CONFIG = "config";
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_SECRET = "secret";

    /** Each event as printed (the listeners return false, so the SDK's own plugins get the events too): "video EVENT {bundle}" or "data EVENT param {bundle}". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    public JalvilixSDK sdk;
    public JalvilixPlayerUI playerUI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        playerUI = findViewById(R.id.playerUI);
        // The config must be initialized before JalvilixSDK.getInstance. A missing config extra
        // gives an empty JSON object, so no plugin section is active.
        try {
            String config = getIntent().getStringExtra(EXTRA_CONFIG);
            JalvilixConfig.init(this, getIntent().getStringExtra(EXTRA_KEY), getIntent().getStringExtra(EXTRA_SECRET),
                    config == null ? new JSONObject() : new JSONObject(config));
            sdk = JalvilixSDK.getInstance(this, this, this);
            sdk.video.initPlayer(this, playerUI);
            String input = getIntent().getStringExtra(EXTRA_INPUT);
            if (input != null) {
                String type = getIntent().getStringExtra(EXTRA_TYPE);
                if (input.matches("^(https?|file)://.*")) {
                    input = urlHandle(input);
                }
                // Without a type extra, a JSON handle plays as VIDEO_TYPE_URL and anything else,
                // such as a bare id, plays as VIDEO_TYPE_MCP. valueOf throws
                // IllegalArgumentException for a type name that is not a constant.
                sdk.video.load(input, JalvilixGlobals.VideoType.valueOf(type != null ? type
                        : input.startsWith("{") ? "VIDEO_TYPE_URL" : "VIDEO_TYPE_MCP"));
            }
        } catch (JSONException | JalvilixSDKException e) {
            // A malformed config or a failed SDK set-up stops the activity instead of leaving a
            // half-initialized player.
            throw new IllegalStateException(e);
        }
    }

    /** The URL handle the SDK plays: the format named by the URL's ending. */
    private static String urlHandle(String url) throws JSONException {
        // Query and fragment are cut off so the ending test sees only the path. For example,
        // "a.mpd#t=5" becomes "a.mpd", which gives mpd. Any other ending falls back to mp4, and
        // isVod is always true.
        String path = url.replaceAll("[?#].*", "");
        String format = path.endsWith(".m3u8") ? "hls" : path.endsWith(".mpd") ? "mpd" : "mp4";
        return new JSONObject().put("url", url).put("isVod", true).put("video_format", format).toString();
    }

    private void print(String line) {
        // The list is synchronized because ExampleRun reads it while listener callbacks add to it.
        events.add(line);
        Log.i("ExampleActivity", line);
        System.out.println(line);
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle param) {
        print("video " + event + " " + param);
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String param, Bundle bundle) {
        print("data " + event + " " + param + " " + bundle);
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // sdk stays null when onCreate threw before creating it.
        if (sdk != null) sdk.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sdk != null) sdk.onResume();
    }

    @Override
    public void onBackPressed() {
        // The SDK handles back first, then the activity's default handling runs.
        if (sdk != null) sdk.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The SDK is torn down before the activity's own destroy.
        if (sdk != null) sdk.onDestroy();
        super.onDestroy();
    }
}
