// Stand-in for the Nielsen App SDK (com.nielsen.app.sdk), which no registry serves: checks its
// config, keeps the session and opt-out state, and records every measurement call (play,
// loadMetadata, playhead, ID3, stop) in place of the pings to the collector. While the user is
// opted out nothing is recorded.
package com.nielsen.app.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class AppSdk {

    public static final int EVENT_STARTUP = 2000;
    public static final int EVENT_SHUTDOWN = 2001;
    public static final int EVENT_INITIATE = 2002;
    public static final int EVENT_FATAL = 2003;

    private static final String OPT_OUT = "nielsenappsdk://1";
    private static final String OPT_IN = "nielsenappsdk://0";

    private static final List<AppSdk> instances = new ArrayList<>();

    private final IAppNotifier notifier;
    private final String appId;
    private final boolean valid;
    private boolean optedOut;
    private boolean playing;
    private boolean closed;
    private final List<String> calls = new ArrayList<>();

    public AppSdk(Context context, String config, IAppNotifier notifier) {
        this(context, parse(config), notifier);
    }

    public AppSdk(Context context, JSONObject config, IAppNotifier notifier) {
        this.notifier = notifier;
        String id = config != null ? config.optString("appid", "") : "";
        // A missing or placeholder ("[app_id]", "null") app id makes the instance invalid.
        this.valid = context != null && id.length() > 0 && !id.startsWith("[") && !id.equals("null");
        this.appId = id;
        synchronized (instances) {
            instances.add(this);
        }
        notify(valid ? EVENT_STARTUP : EVENT_FATAL, valid ? "AppSdk started" : "AppSdk config has no valid appid");
    }

    private static JSONObject parse(String config) {
        try {
            return new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private void notify(int code, String description) {
        if (notifier != null) {
            notifier.onAppSdkEvent(System.currentTimeMillis(), code, description);
        }
    }

    public boolean isValid() {
        return valid && !closed;
    }

    private synchronized void record(String call) {
        if (isValid() && !optedOut) {
            calls.add(call);
        }
    }

    public void play(String channelInfo) {
        playing = true;
        record("play " + channelInfo);
    }

    public void play(JSONObject channelInfo) {
        play(String.valueOf(channelInfo));
    }

    public void loadMetadata(String metadata) {
        record("loadMetadata " + metadata);
    }

    public void loadMetadata(JSONObject metadata) {
        loadMetadata(String.valueOf(metadata));
    }

    public void setPlayheadPosition(long position) {
        if (playing) {
            record("setPlayheadPosition " + position);
        }
    }

    public void sendID3(String payload) {
        record("sendID3 " + payload);
    }

    public void stop() {
        if (playing) {
            record("stop");
        }
        playing = false;
    }

    /** The opt-out page for this app: the state it would switch the user to. */
    public String userOptOutURLString() {
        if (!isValid()) {
            return null;
        }
        return (optedOut ? OPT_IN : OPT_OUT) + "?appid=" + appId;
    }

    /** Takes the URL the opt-out page navigated to: nielsenappsdk://1 opts out, nielsenappsdk://0 back in. */
    public synchronized boolean userOptOut(String url) {
        if (url == null || !isValid()) {
            return false;
        }
        if (url.startsWith(OPT_OUT)) {
            optedOut = true;
        } else if (url.startsWith(OPT_IN)) {
            optedOut = false;
        } else {
            return false;
        }
        notify(EVENT_INITIATE, "user opt-" + (optedOut ? "out" : "in"));
        return true;
    }

    public void close() {
        stop();
        closed = true;
        notify(EVENT_SHUTDOWN, "AppSdk closed");
    }

    // Recorder of this stand-in.
    public static List<AppSdk> getInstances() {
        synchronized (instances) {
            return new ArrayList<>(instances);
        }
    }

    public synchronized List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    public synchronized boolean isOptedOut() {
        return optedOut;
    }
}
