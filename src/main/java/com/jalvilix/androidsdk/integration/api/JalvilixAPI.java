package com.jalvilix.androidsdk.integration.api;

import java.util.ArrayList;

/**
 * Top-level entry point for feed retrieval and for shutting the whole SDK instance down.
 */
public abstract class JalvilixAPI {

    /**
     * Get a list of available MCP feeds.
     *
     * @param feedURLs - can be one or more MCP feeds
     */
    public abstract boolean getMCPFeed(ArrayList<String> feedURLs);

    /**
     * Convenience overloaded method
     *
     * @param feedURL - use one MCP feeds only
     * */
    public boolean getMCPFeed(String feedURL) {
        // Wraps the single URL in a one-element list so both overloads share one implementation; a
        // null URL is passed through as a list entry.
        ArrayList<String> feeds = new ArrayList<>();
        feeds.add(feedURL);
        return getMCPFeed(feeds);
    }

    /**
     * Completely close down API, this will clean and release resources.
     * This operation is not stop or pause.
     *
     * @return true: if able to clean and release resources
     *
     * @see VideoAPI#stop()
     * */
    public abstract boolean close();

}
