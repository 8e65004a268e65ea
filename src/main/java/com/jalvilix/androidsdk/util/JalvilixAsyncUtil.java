/*
 * Fetches text from a URL on an AsyncTask background thread, then either hands the result to a
 * Callback or returns it to the caller. All three asyncWget variants build a
 * JalvilixAsyncUtilNetwork task whose doInBackground calls JalvilixNetwork.wgetText with three
 * retries and the given timeout. The callback variant returns at once and delivers the text later
 * through onPostExecute, while the other two block on the task's get() until the fetch ends. A
 * null result means the fetch or the wait failed.
 */
package com.jalvilix.androidsdk.util;

import android.os.AsyncTask;

import java.util.concurrent.ExecutionException;

/**
 * Used to asynchronously http get text from urls.
 * Note this asynchronously handles this request through a
 * simple AsyncTask.
 */
public class JalvilixAsyncUtil {

    /**
     * Asynchronously loads the text from an url, and calls a callback
     * routine when it is done.  Will retry 3 times.
     * @param playlistURL - text/playlist url
     * @param timeout - timeout
     * @param callback - callback
     */
    public static void asyncWget(String playlistURL, int timeout, Callback callback) {
        // AsyncTask expects execute to be called from the main thread; if starting the task
        // throws, the callback is still invoked, with null, so the caller hears back.
        try {
            new JalvilixAsyncUtilNetwork(timeout, callback)
                    .execute(playlistURL);
        } catch (Exception e) {
            e.printStackTrace();
            //noinspection unchecked
            callback.call(null);
        }
    }

    /**
     * Asynchronously loads the text from an url. Will retry 3 times.
     * @param playlistURL - playlist url
     * @param timeout - timeout
     * @return  - url text
     */
    public static String asyncWget(String playlistURL, int timeout) {
        String urlData = null;
        try {
            // get() blocks the calling thread until doInBackground finishes; an interrupt or a
            // failure inside the task is printed and leaves urlData null.
            urlData = new JalvilixAsyncUtilNetwork(timeout)
                    .execute(playlistURL)
                    .get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return urlData;
    }

    /**
     * Asynchronously loads the text from an url, with a user agent.
     * Will retry 3 times.
     * @param playlistURL - playlist url
     * @param timeout - timeout
     * @param userAgent - user agent
     * @return - url text
     */
    public static String asyncWget(String playlistURL, int timeout, String userAgent) {
        String urlData = null;
        try {
            // A null agent is replaced by an empty string, so both branches pass two arguments and
            // fetchText takes its user-agent path either way.
            if(userAgent != null) {
                urlData = new JalvilixAsyncUtilNetwork(timeout)
                        .execute(playlistURL, userAgent)
                        .get();
            } else {
                urlData = new JalvilixAsyncUtilNetwork(timeout)
                        .execute(playlistURL, "")
                        .get();
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return urlData;
    }

    /**
     * The actual network async task driver
     */
    private static class JalvilixAsyncUtilNetwork extends AsyncTask<String, Void, String> {

        /** Connection timeout */
        private int timeout;

        /** the "done" callback handler */
        private Callback callback;

        /**
         * Constructor setting the timeout and callback on
         * completion.
         * @param timeout  - timeout
         * @param callback - called upon completion
         */
        protected JalvilixAsyncUtilNetwork(int timeout, Callback callback) {
            this.timeout = timeout; this.callback = callback;
        }

        /**
         * Constructor setting the timeout.  Use for synchronous calls.
         * @param timeout - timeout
         */
        protected JalvilixAsyncUtilNetwork(int timeout) {
            // With no callback, deliverResult does nothing, and the result reaches the caller only
            // through get().
            this(timeout, null);
        }

        @Override
        protected String doInBackground(String... urls) {
            return fetchText(urls);
        }

        protected String fetchText(String... urls) {
            // The same timeout value is passed for both timeout parameters of wgetText.
            int retries = 3;
            String res = null;
            // One argument means no user agent. Any second argument, even an empty one, selects
            // the overload that takes it, and further arguments are ignored.
            if (urls.length == 1) {
                res = JalvilixNetwork.wgetText(urls[0], retries, timeout, timeout);
            } else {
                res = JalvilixNetwork.wgetText(urls[0], retries, timeout, timeout, urls[1]);
            }
            return res;
        }

        @Override
        protected void onPostExecute(String text) {
            // AsyncTask runs this on the main thread after doInBackground returns, so the callback
            // runs there too.
            deliverResult(text);
        }

        /**
         * Presents the result to interested parties by calling
         * the callback with the result text
         * @param text - http response text
         */
        protected void deliverResult(String text) {
            if(callback != null) {
                callback.call(text);
            }
        }
    }
}
