package com.jalvilix.androidsdk.apiv2;

import android.net.Uri;
import android.os.AsyncTask;

import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feed API client.
 * <p>
 * Builds a feed request from parameters and filters and delivers the parsed JSON result
 * through a {@link FeedCallback}.
 * <p>
 */
public class Feed {
  private static final String LOG_TAG = "ANVFeed";
  /**
   * Lower time bounds are rounded down to multiples of 300 seconds, e.g. 1456167935 becomes
   * 1456167900.
   */
  private static int timeBucket = 5 * 60;  // Bucket size for time filter values.

  private ArrayList<Duple<String,String>> filters;        // DB field filters
  private HashMap<String,String> params;                  // Misc params
  private URI uri;                                        // Feed base URI
  private FeedCallback callback;                          // Delivery callback
  private int count;
  private int start;
  /**
   * Set by fetch() and never cleared; after that, the synchronized setters refuse changes.
   */
  private boolean requested = false;                      // To make sure no parameter changes after request


  /**
   * An interface to be implemented by Feed class user to receive Feed result.
   */
  public interface FeedCallback {
    /**
     * Called when a feed request has finished
     *
     * @param feed Feed data in JSON
     * @param start the 0-base document position of the first entry of this feed
     * @param count number of documents found in this page
     * @param total total number of documents matched by the query
     */
    void onFeedResult(JSONObject feed, int start, int count, int total);
  }

  public Feed(String base, FeedCallback callback) throws URISyntaxException {
    this(new URI(base), callback);
  }

  public Feed(URI base, FeedCallback callback) throws URISyntaxException {
    this.callback = callback;
    params = new HashMap<>();
    filters = new ArrayList<>();
    // Defaults: pages of 100 records starting at position 0.
    count = 100;
    start = 0;

    uri = base;
  }

  /**
   * Add a key-value API parameter. See feed API documents for allowable param names and values.
   * <p>
   * If a key already exists, this method overwrites the value with @value.
   * @param key API call param name
   * @param value API call param value
   * @return true if success. false if parameter setting has failed.
   */
  public synchronized boolean setParam(String key, String value) {
    if (requested) {
      AnvtLog.e(LOG_TAG, "Feed is already requested. Cannot change the parameters.");
      return false;
    }

    params.put(key, value);
    return true;

  }

  /**
   * Synchronize time range of the records to be fetched from the feed.
   * @param l epoch timestamp for lower bound (seconds)
   * @param h epoch timestamp for upper bound (seconds)
   */
  public synchronized void setTimeRange(long l, long h) {
    // Only the lower bound is bucketed; h goes into the filter unchanged.
    l = (l / timeBucket) * timeBucket;    // Bucket it

    // Construct range setting
    // &filters[]=c_ts_begin_l:[1456167935 TO 1456168232]
    String dateRange = String.format(Locale.US, "[%d TO %d]", l, h);
    // Each call appends another filter, so calling twice sends two time clauses.
    addFilter("c_ts_begin_l", dateRange);
  }

  /**
   * Synchronize either start or end upperbound of the records to be fetched from the feed.
   * @param max upper bound time
   * @param bottomLimit true if @max is the lower bound, otherwise assumed to be the upper bound
   */
  public synchronized void setTimeBound(long max, boolean bottomLimit) {

    // The bound is rounded down to a 300-second multiple in both modes, even when it is an upper
    // bound.
    long range = (max / timeBucket) * timeBucket;    // Bucket it
    String dateRange;

    if (bottomLimit) {
      dateRange = String.format(Locale.US, "[%d TO *]", range);
    } else {
      dateRange = String.format(Locale.US, "[* TO %d]", range);
    }

    addFilter("c_ts_begin_l", dateRange);

  }

  /**
   * Add filtering. Preferred way to setting range filtering to use setTime{Range|Bound}.
   *
   * @param field api feed field name (must be pre-defined)
   * @param key filtering clause value
   * @return true if success. false if parameter setting has failed.
   */
  public synchronized boolean addFilter(String field, String key) {
    if (requested) {
      AnvtLog.e(LOG_TAG, "Feed is already requested. Cannot change the parameters.");
      return false;
    }

    filters.add(new Duple<>(field, key));
    return true;
  }

  /**
   * Set a search keyword. Overwrites a previously set keyword.
   * @param query Search query keyword
   * @return true if success. false if parameter setting has failed.
   */
  public synchronized boolean setSearchKeyword(String query) {
    if (requested) {
      AnvtLog.e(LOG_TAG, "Feed is already requested. Cannot change the parameters.");
      return false;
    }

    if (params.containsKey("q")) {
      AnvtLog.w(LOG_TAG, "Search keyword has already been set. Overwriting the old value.");
    }

    params.put("q", query);
    return true;
  }


  /**
   * Set sort criteria
   * @param field Sorting target field name
   * @param ascMode true for ascending order sort, false for decending order
   * @return true if success. false if parameter setting has failed.
   */
  public synchronized boolean setSort(String field, boolean ascMode) {
    if (requested) {
      AnvtLog.e(LOG_TAG, "Feed is already requested. Cannot change the parameters.");
      return false;
    }

    String order;
    if (ascMode) order = "asc";
    else order = "desc";

    // Produces values like "name+asc"; the '+' is percent-encoded when the URI is built.
    params.put("sort",field + "+" + order);
    return true;
  }

  /**
   * Limit the number of records to be fetched from the feed in one fetch call.
   * @param count Number of records to be included in the response set
   */
  public void setCount(int count) {
    this.count = count;
  }

  /**
   * Set the document position of the first record to be included in the response set.
   * Set 0th to include the feed from the beginning.
   * @param start The document position of the first record to be include in the response set
   */
  public void setStart(int start) {
    this.start = start;
  }

  /**
   * Put an asynchronous fetch request.
   * <p>
   * Once this method is called, corresponding callback function will be called with the result.
   * <p>
   * A client cannot reuse a {@link Feed} once it put a request with fetch() method.
   */
  public synchronized void fetch() {

    // Set before building the request so no setter can change it mid-build.
    requested = true;

    // Only scheme, authority and path are kept; any query or fragment of the base URI is dropped.
    Uri.Builder reqBuilder = new Uri.Builder()
      .scheme(uri.getScheme())
      .encodedAuthority(uri.getRawAuthority())
      .path(uri.getPath());

    reqBuilder.appendQueryParameter("start", start + "");
    reqBuilder.appendQueryParameter("count", count + "");

    for (String param : params.keySet()) {
      String pval = params.get(param);
      reqBuilder.appendQueryParameter(param, pval);
    }

    for (Duple<String, String> filter : filters) {
      // Filters are sent as repeated "filters[]" parameters in the form field:clause, in insertion
      // order.
      reqBuilder.appendQueryParameter("filters[]", filter.f1 + ":" + filter.f2);
    }

    FeedFetchTask feedFetchTask = new FeedFetchTask();
    feedFetchTask.execute(reqBuilder.build());
  }

  /**
   * Retrieve individual feed item based on the item ID.
   * @param id absolute asset ID
   */
  public void fetchItem(int id) {

    Uri.Builder reqBuilder = new Uri.Builder()
      .scheme(uri.getScheme())
      .encodedAuthority(uri.getRawAuthority())
      .path(uri.getPath());

    reqBuilder.appendPath("items");
    reqBuilder.appendPath(id + "");

    // Wait limit of 10000, in JalvilixAsyncUtil's units.
    String json = JalvilixAsyncUtil.asyncWget(reqBuilder.build().toString(), 10000);

    if (json == null) {
      // All -1 values mean the request or parsing failed; a non-null feed with -1 values means the
      // format was wrong.
      callback.onFeedResult(null, -1, -1, -1);
      return;
    }

    JSONObject jobj = null;
    try {
      jobj = new JSONObject(json);
    } catch (JSONException e) {
      AnvtLog.e(LOG_TAG, "Feed parsing has failed. " + e.getMessage());
      callback.onFeedResult(null, -1, -1, -1);
      return;
    }

    JSONArray docs = jobj.optJSONArray("docs");
    int nF = jobj.optInt("numFound", -1);
    int s = jobj.optInt("start", -1);

    // A response missing docs, numFound or start is treated as corrupt rather than partly used.
    if (docs == null || nF == -1 || s == -1) {
      AnvtLog.e(LOG_TAG, "Feed format is corrupt");
      callback.onFeedResult(jobj, -1, -1, -1);
      return;
    }

    int nDocs = docs.length();
    callback.onFeedResult(jobj, s, nDocs, nF);
  }




  /**
   * A class to handle delivery of the query back to the caller.
   */
  private class FeedFetchTask extends AsyncTask<Uri, Void, JSONObject> {

    protected void onPreExecute() {
    }

    /*
     * Executed on worker thread - process the task
     */
    protected JSONObject requestFeed(Uri... api) {
      String url = api[0].toString();

      AnvtLog.d(LOG_TAG, "Fetching feed from: " + url);
      // Network fetch on the worker thread with a retry argument of 3.
      String json = JalvilixNetwork.wgetText(url, 3);
      if (json == null) {
        AnvtLog.e(LOG_TAG, "Connection has failed.");
        return null;
      }

      try {
        JSONObject jobj = new JSONObject(json);
        return jobj;
      } catch (JSONException e) {
        AnvtLog.e(LOG_TAG, "Unable to parse JSON: " + e.getMessage());
        AnvtLog.e(LOG_TAG, json);
      }

      return null;
    }


    /*
     * Executed on the main thread - publish progress updates
     */
    protected void handleProgress(Void... progress) {

    }

    /*
     * Executed on main thread after worker thread completion
     */
    protected void deliverResult(JSONObject jobj) {
      if (jobj == null) {
        callback.onFeedResult(jobj, -1, -1, -1);
        return;
      }

      JSONArray docs = jobj.optJSONArray("docs");
      int nF = jobj.optInt("numFound", -1);
      int s = jobj.optInt("start", -1);

      if (docs == null || nF == -1 || s == -1) {
        AnvtLog.e(LOG_TAG, "Feed format is corrupt");
        callback.onFeedResult(jobj, -1, -1, -1);
        return;
      }

      // Prep for next start value
      int nDocs = docs.length();
      // Moves the paging position forward so the next request continues from here, e.g. start 0
      // with 100 docs gives 100; fetch() itself stays blocked by requested.
      start = s + nDocs;

      callback.onFeedResult(jobj, s, nDocs, nF);
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
      handleProgress(progress);
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
      deliverResult(jsonObject);
    }

    @Override
    protected JSONObject doInBackground(Uri... msg) {
      return requestFeed(msg);
    }
  }


}
