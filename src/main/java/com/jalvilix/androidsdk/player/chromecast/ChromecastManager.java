/*
 * Tracks whether a Cast session is connected and links the SDK event bus to a custom-namespace
 * message channel on the receiver. The constructor and onResume read the session manager's current
 * session. A session listener, registered on the main thread, updates castSession and the
 * connected flag as sessions start, resume, fail or end. Every change of the flag goes through
 * setConnected, which attaches the inbound message callback and publishes connect or disconnect
 * video events. Outbound strings pass through a main-looper handler to the session, and inbound
 * JSON messages are mapped by their name field to internal player events.
 */
package com.jalvilix.androidsdk.player.chromecast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.events.SdkInfo.EventListener;
import com.jalvilix.androidsdk.events.SdkInfo.PlayerEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.PlayerLifecycle;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: ChromecastManager <br>
 *
 * Description: Chromecast manager encapsulates all the aspects of chromecast usage.
 */

public class ChromecastManager extends PlayerLifecycle implements EventListener {

    private final static String TAG = "JalvilixChromecastManager";
    /**
     * Channel used both for outbound messages in the handler and for the inbound callback attached
     * in setConnected; the receiver has to use the same namespace for messages to arrive in either
     * direction.
     */
    private static final String NAMESPACE = "urn:x-cast:com.jalvilix.chromecast";

    private final SessionManagerListener<CastSession> sessionListener;

    private final SessionManager sessionManager;
    /**
     * Last session seen from the manager or the listener; it is replaced on resume and when a
     * session starts or resumes, and it may be null when the manager reports no current session.
     */
    private CastSession castSession;

    private Handler handler;

    /**
     * Mirrors the last state accepted by setConnected; it starts false, so a setConnected(false)
     * from the constructor publishes nothing.
     */
    private boolean connected = false;
    /**
     * JSON parsed from the latest EVENT_CHROMECAST_USER_DATA event; it stays null until one with
     * valid JSON arrives, and invalid JSON keeps the previous value.
     */
    private JSONObject customData;

    public ChromecastManager(Context context) {
        super();
        sessionListener = new SessionListener();
        // The handler is created before any other setup, so it already exists when
        // sendCustomMessage2 queues a message.
        createHandler();
        configureReceiverAppId(context);
        // Unlike in configureReceiverAppId, nothing here catches a failure from getSharedInstance,
        // so such a failure escapes the constructor.
        sessionManager = CastContext.getSharedInstance(context).getSessionManager();
        castSession = sessionManager.getCurrentCastSession();
        // The registration is only posted, so a session callback can arrive before or after the
        // check below seeds the state; both paths go through setConnected, which ignores repeats.
        registerSessionListener();
        if (castSession != null && castSession.isConnected()) {
            setConnected(true);
        } else {
            setConnected(false);
        }
    }

    // Sets the receiver application id from the SDK config, if one is configured.
    private void configureReceiverAppId(Context context) {
        // Any throwable from reading the config or setting the id is swallowed, which leaves the
        // Cast context's receiver id as it was.
        try {
            String castReceiverAppId = JalvilixConfig.getInstance().chromecast.appId;
            if (castReceiverAppId != null) {
                CastContext.getSharedInstance(context).setReceiverApplicationId(castReceiverAppId);
            }
        } catch (Throwable ignored) {
        }
    }

    public JSONObject getCustomData() {
        return customData;
    }

    //region Lifecycle
    @Override
    protected void onResume() {
        // Re-adds the listener that onPause removed, then re-reads the current session because
        // callbacks fired while paused were not received.
        registerSessionListener();
        castSession = sessionManager.getCurrentCastSession();
        if (castSession != null && castSession.isConnected()) {
            setConnected(true);
        } else {
            setConnected(false);
        }
        super.onResume();
    }

    private void registerSessionListener() {
        // Posting to the main looper makes the add run on the main thread whatever thread calls
        // this, and keeps adds and removes in the order they were requested.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    private void unregisterSessionListener() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (sessionManager != null) {
                    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterSessionListener();
    }

    @Override
    protected void close() {
        // Only removes the listener; castSession, the handler and the connected flag are left as
        // they are.
        unregisterSessionListener();
    }

    @Override
    protected void reset() {}
    //endregion

    @Override
    public boolean onEvent(PlayerEvent playerEvent, Bundle bundle) {
        // Only user-data events are handled; a bundle without the chromecastUserData key leaves
        // customData unchanged.
        if (playerEvent == PlayerEvent.EVENT_CHROMECAST_USER_DATA) {
            String userData = bundle.getString("chromecastUserData");
            if (userData != null) {
                try {
                    customData = new JSONObject(userData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Returns false for every event, including the handled one.
        return false;
    }


    /**
     * Queues the message for the main thread and returns true once it is queued, not once it is
     * sent. It returns false without queuing when the manager is closed or castSession is null.
     */
    public boolean sendCustomMessage2(String customMessage) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (castSession == null) {
            AnvtLog.e(TAG, "sendCustomMessage() has failed. CastSession is not available");
            return false;
        }

        Bundle data = new Bundle();
        data.putString("customMessage", customMessage);

        // msg.what carries the enum ordinal, which the handler checks with MessageType.matches,
        // and the bundle travels as msg.obj.
        Message msg = handler.obtainMessage(MessageType.SendCustomMessage.ordinal(), data);
        msg.sendToTarget();
        return true;
    }

    /**
     * Message kinds are identified by ordinal; SendCustomMessage is ordinal 0, so reordering the
     * constants changes the value carried in msg.what.
     */
    private enum MessageType {
        SendCustomMessage;

        public boolean matches(int ordinal) {
            return ordinal() == ordinal;
        }
    }

    private void createHandler() {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                int messageType = msg.what;
                Bundle data = null;
                if (msg.obj != null) {
                    data = (Bundle) msg.obj;
                }

                // Every SendCustomMessage queued by sendCustomMessage2 carries a bundle, so data
                // is non-null on this path.
                if (MessageType.SendCustomMessage.matches((messageType))) {
                    // Uses castSession as it is when the message is handled, which can differ from
                    // the session present when the message was queued.
                    castSession.sendMessage(NAMESPACE, data.getString("customMessage"));
                }
            }
        };
    }

    /**
     * Forwards each onSession callback to a shorter method. Started and resumed bind the session,
     * failures and end disconnect, and starting, ending, resuming and suspended do nothing.
     */
    private class SessionListener implements SessionManagerListener<CastSession> {
        public void onStarting(CastSession session) {
        }

        public void onStarted(CastSession session, String sessionId) {
            bindSession(session);
        }

        public void onStartFailed(CastSession session, int i) {
            disconnect();
        }

        public void onEnding(CastSession session) {
        }

        public void onEnded(CastSession session, int error) {
            disconnect();
        }

        public void onResuming(CastSession session, String sessionId) {
        }

        public void onResumed(CastSession session, boolean wasSuspended) {
            bindSession(session);
        }

        public void onResumeFailed(CastSession session, int i) {
            disconnect();
        }

        /**
         * A suspension leaves connected true; a later resume, resume failure or end decides the
         * state.
         */
        public void onSuspended(CastSession session, int reason) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            onSuspended(session, reason);
        }

        @Override
        public void onSessionStarting(CastSession session) {
            onStarting(session);
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            onStarted(session, sessionId);
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            onStartFailed(session, error);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            onResuming(session, sessionId);
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            onResumed(session, wasSuspended);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            onResumeFailed(session, error);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            onEnding(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            onEnded(session, error);
        }
    }

    /**
     * The session is stored before setConnected so the callback is attached to it; setConnected
     * returns early when already connected, so attaching happens only on a false-to-true change.
     */
    private void bindSession(CastSession session) {
        this.castSession = session;
        setConnected(true);
    }

    /**
     * Leaves castSession in place; only the flag changes and the disconnect event is published.
     */
    private void disconnect() {
        setConnected(false);
    }

    /**
     * Acts only on a change. From false to true it attaches MessageCallback on NAMESPACE and
     * publishes CHROMECAST_CONNECTED, even if attaching throws an IOException, which is printed.
     * From true to false it publishes CHROMECAST_DISCONNECTED.
     */
    private void setConnected(boolean connected) {
        if (this.connected == connected) {
            return;
        }

        if (connected) {
            try {
                castSession.setMessageReceivedCallbacks(NAMESPACE, new MessageCallback());
            } catch (IOException e) {
                e.printStackTrace();
            }

            JalvilixSDK.publishVideoEvent(VideoEvent.CHROMECAST_CONNECTED, null);
        } else {
            JalvilixSDK.publishVideoEvent(VideoEvent.CHROMECAST_DISCONNECTED, null);
        }

        // The flag is updated last, after the event has been published.
        this.connected = connected;
    }

    /**
     * Runs for each message received on NAMESPACE and dispatches on the name field, ignoring case;
     * names not listed below publish no internal event.
     */
    private class MessageCallback implements Cast.MessageReceivedCallback {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespaceString, String message) {
            try {
                JSONObject jsonObject = new JSONObject(message);
                String name = jsonObject.optString("name");
                if (name != null) {
                    Bundle bundle = new Bundle();
                    // Internal event subscribers receive the whole raw message text under the
                    // message key.
                    bundle.putString("message", message);
                    // A verified status publishes the token from args[1] and returns early, so no
                    // custom-data event follows. An unverified one publishes a disconnect event
                    // without changing the connected flag.
                    if (name.equalsIgnoreCase("VERIFICATION_STATUS")) {
                        JSONArray args = jsonObject.getJSONArray("args");
                        boolean isVerified = (Boolean) args.get(0);
                        if (isVerified) {
                            Bundle sessionData = new Bundle();
                            sessionData.putString("token", (String) args.get(1));
                            JalvilixSDK.publishVideoEvent(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, sessionData);
                            return;
                        } else {
                            JalvilixSDK.publishVideoEvent(VideoEvent.CHROMECAST_DISCONNECTED, null);
                        }
                    } else if (name.equalsIgnoreCase("METADATA_LOADED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_METADATA_LOADED, bundle);
                    } else if (name.equalsIgnoreCase("CAPTION_STATUS")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_CAPTION_STATUS, bundle);
                    } else if (name.equalsIgnoreCase("PLAYING_START")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_PLAYING_START, bundle);
                    } else if (name.equalsIgnoreCase("VIDEO_STARTED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_VIDEO_STARTED, bundle);
                    } else if (name.equalsIgnoreCase("USER_PAUSE")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_USER_PAUSE, bundle);
                    } else if (name.equalsIgnoreCase("USER_RESUME")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_USER_RESUME, bundle);
                    } else if (name.equalsIgnoreCase("VIDEO_COMPLETED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_VIDEO_COMPLETED, bundle);
                    } else if (name.equalsIgnoreCase("AD_BREAKS")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_AD_BREAKS, bundle);
                    } else if (name.equalsIgnoreCase("AD_BREAK_STARTED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_AD_BREAK_STARTED, bundle);
                    } else if (name.equalsIgnoreCase("AD_STARTED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_AD_STARTED, bundle);
                    } else if (name.equalsIgnoreCase("AD_COMPLETED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_AD_COMPLETED, bundle);
                    } else if (name.equalsIgnoreCase("AD_BREAK_COMPLETED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_AD_BREAK_COMPLETED, bundle);
                    } else if (name.equalsIgnoreCase("SEEK_STARTED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_SEEK_STARTED, bundle);
                    } else if (name.equalsIgnoreCase("SEEK_ENDED")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_SEEK_ENDED, bundle);
                    } else if (name.equalsIgnoreCase("CHROMECAST_RECEIVER_ERROR")) {
                        JalvilixSDK.publishInternalEvent(PlayerEvent.CHROMECAST_RECEIVER_ERROR, bundle);
                    }
                }
            } catch (JSONException e) {
                // Invalid JSON skips the dispatch but still falls through to the custom-data event
                // below.
                e.printStackTrace();
            }

            // Reached for every message except a verified VERIFICATION_STATUS, including unknown
            // names and unparseable text.
            Bundle bundle = new Bundle();
            bundle.putString("castdata", message);
            JalvilixSDK.publishVideoEvent(VideoEvent.CHROMECAST_CUSTOM_DATA_RECEIVED, bundle);
        }
    }

}
