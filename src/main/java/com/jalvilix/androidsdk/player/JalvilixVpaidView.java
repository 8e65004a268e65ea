/*
 * Hosts a VPAID HTML player in a WebView and connects its JavaScript to this SDK. loadAd stores
 * the VastAd, picks the player URL from config or a default, and on the main thread registers the
 * bridge and loads the page. The page calls getConfig to fetch the ad's parameters and trackers,
 * and reports events through dispatchEvent. Each event's name selects a handler through the
 * reflective map built in setupWebView, and handlers publish SDK video or internal events.
 * adFinished, reset by loadAd and set by complete or error, stops a repeated complete from
 * publishing twice.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class JalvilixVpaidView extends WebView {

  private static final String logTag = JalvilixVpaidView.class.getSimpleName();

  private static final String DEFAULT_PLAYER_URL = "https://player.example/vpaid/vpaid.html";

  private VastAd vastAd;
  /**
   * Maps the page's eventName strings to handler methods; filled once per view in setupWebView and
   * read on the JavaScript bridge thread.
   */
  private HashMap<String, Method> eventHandlers = new HashMap<>();
  private boolean adFinished = false;

  public JalvilixVpaidView(Context context) {
    super(context);
    setupWebView();
  }

  public JalvilixVpaidView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupWebView();
  }

  public JalvilixVpaidView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupWebView();
  }

  /**
   * Run by each constructor, so every instance has the same settings and handler map.
   */
  private void setupWebView() {
    final WebSettings webSettings = getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    webSettings.setDomStorageEnabled(true);
    // This setter exists from API 17, which the check guards; it lets the ad page start media
    // without a tap.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      webSettings.setMediaPlaybackRequiresUserGesture(false);
    }
    setWebChromeClient(new WebChromeClient());

    // getDeclaredMethod also finds the protected handlers by name. A renamed handler throws here,
    // the trace is printed, and the puts after it in this block are skipped.
    try {
      eventHandlers.put("start", JalvilixVpaidView.class.getDeclaredMethod("onAdStart", JSONObject.class));
      eventHandlers.put("durationChange", JalvilixVpaidView.class.getDeclaredMethod("onAdDurationChange", JSONObject.class));
      eventHandlers.put("complete", JalvilixVpaidView.class.getDeclaredMethod("onAdComplete", JSONObject.class));
      eventHandlers.put("error", JalvilixVpaidView.class.getDeclaredMethod("onAdError", JSONObject.class));
      eventHandlers.put("freepod", JalvilixVpaidView.class.getDeclaredMethod("onAdFreePod", JSONObject.class));
      eventHandlers.put("adClick", JalvilixVpaidView.class.getDeclaredMethod("onAdClick", JSONObject.class));
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }


  public void loadAd(VastAd ad) {
    this.vastAd = ad;
    String url = JalvilixConfig.getInstance().vpaid.getParam(JalvilixConfig.VpaidParam.player_url.toString());
    // Falls back to the default when the setting is missing, empty, or still equal to the
    // parameter name wrapped in brackets, compared case-insensitively.
    if (url == null || url.isEmpty() || url.equalsIgnoreCase("[" + JalvilixConfig.VpaidParam.player_url.toString() + "]")) {
      url = DEFAULT_PLAYER_URL;
    }

    adFinished = false;
    final String finalUrl = url;
    // WebView calls must run on the main thread, and the bridge is added before loadUrl because a
    // new interface only becomes visible to pages loaded after it.
    final Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        addJavascriptInterface(new JalvilixVpaidInterface(), "anvvpaidinterface");
        loadUrl(finalUrl + "?device=android");
        setVisibility(VISIBLE);
      }
    });
  }

  /**
   * Turns each tracker key into a JSON array of its URLs; a key whose put fails is skipped and the
   * rest are kept.
   */
  private JSONObject trackersToJson(HashMap<String, ArrayList<String>> trackers) {
    JSONObject result = new JSONObject();
    for (String s : trackers.keySet()) {
      try {
        ArrayList<String> trackingStrings = trackers.get(s);
        result.put(s, new JSONArray(trackingStrings));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return result;
  }

  protected void onAdStart(JSONObject event) {
    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_STARTED, null);
  }

  protected void onAdDurationChange(JSONObject event) {
    try {
      // Reads params.duration only; a missing or non-integer value prints a stack trace, and the
      // log line runs either way.
      event.getJSONObject("params").getInt("duration");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    AnvtLog.d(logTag, "durationChange");
  }

  protected void onAdClick(JSONObject event) {
    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, null);
  }

  protected void onAdComplete(JSONObject event) {
    // Repeated complete events, or complete after an error, are ignored.
    if (adFinished) return;

    adFinished = true;

    // hide our view after finish.
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        setVisibility(INVISIBLE);
      }
    });

    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
  }

  protected void onAdError(JSONObject event) {
    // Set without checking first, so an error after complete still publishes a playback error with
    // canRetry false.
    adFinished = true;

    // hide our view after finish.
    Handler h = new Handler(Looper.getMainLooper());
    h.post(new Runnable() {
      @Override
      public void run() {
        setVisibility(INVISIBLE);
      }
    });

    Bundle info = new Bundle();
    info.putBoolean("canRetry", false);

    JalvilixSDK.publishVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, info);
  }

  protected void onAdFreePod(JSONObject event) {
    AnvtLog.d(logTag, "adFreePod");

    JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_AD_FREE_POD, null);
  }

  private class JalvilixVpaidInterface {

    @JavascriptInterface
    public void dispatchEvent(String eventInfo) {
      AnvtLog.d(logTag, "dispatchEvent: eventInfo:" + eventInfo);

      try {
        JSONObject event = new JSONObject(eventInfo);
        String eventName = event.getString("eventName");
        // Names with no registered handler are logged and dropped.
        Method method = eventHandlers.get(eventName);
        if (method == null) {
          AnvtLog.d(logTag, "dispatchEvent: unhandled event " + eventName);
          return;
        }
        // Runs the handler on the enclosing view; an exception inside it arrives wrapped in
        // InvocationTargetException and is printed.
        method.invoke(JalvilixVpaidView.this, event);
      } catch (JSONException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public String getConfig() {
      // Reads the VastAd stored by loadAd; a failed put prints a trace and the object is returned
      // with the fields set before it.
      JSONObject obj = new JSONObject();
      try {
        obj.put("adParams", vastAd.getAdParameters());
        obj.put("adUnit", vastAd.getPlayURL());
        obj.put("width", vastAd.getWidth());
        obj.put("height", vastAd.getHeight());
        obj.put("adDuration", vastAd.getDuration());
        obj.put("trackingUrls", trackersToJson(vastAd.getRawTrackers()));
        obj.put("device", "android");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      return obj.toString();
    }

    @JavascriptInterface
    public void log(String message) {
      // Prefixes page messages so they stand apart in the SDK debug log.
      AnvtLog.d(logTag, "Log from VPAID Player: " + message);
    }
  }
}
