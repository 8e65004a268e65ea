/*
 * Wraps ExoPlayer's DefaultHttpDataSource.Factory. The setters pass straight through to one shared
 * inner factory and return this for chaining. Request properties are held back and merged with the
 * SDK header only when createDataSource runs, so each new data source gets the header value
 * current at that moment.
 */
package com.jalvilix.androidsdk.util;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP data sources for the player and the downloads: ExoPlayer's default HTTP data source that
 * also sends the SDK's X-Jalvilix-User-Agent header.
 */
public class JalvilixHttpDataSource {

    public static final class Factory implements HttpDataSource.Factory {

        private final DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        /**
         * The caller's properties, kept apart so the SDK header can be added again on every
         * creation.
         */
        private final Map<String, String> defaultRequestProperties = new HashMap<>();

        public Factory setUserAgent(@Nullable String userAgent) {
            factory.setUserAgent(userAgent);
            return this;
        }

        public Factory setTransferListener(@Nullable TransferListener transferListener) {
            factory.setTransferListener(transferListener);
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            factory.setConnectTimeoutMs(connectTimeoutMs);
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            factory.setReadTimeoutMs(readTimeoutMs);
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            factory.setAllowCrossProtocolRedirects(allowCrossProtocolRedirects);
            return this;
        }

        @Override
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            // Replaces rather than merges: a second call drops the keys set by the first.
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        @Override
        public HttpDataSource createDataSource() {
            // Built fresh each time. The caller's properties go in after the header, so a caller
            // key equal to USERAGENT_X overrides it, and a null userAgentX just leaves the header
            // out.
            Map<String, String> properties = new HashMap<>();
            if (JalvilixNetwork.userAgentX != null) {
                properties.put(JalvilixNetwork.USERAGENT_X, JalvilixNetwork.userAgentX);
            }
            properties.putAll(defaultRequestProperties);
            factory.setDefaultRequestProperties(properties);
            return factory.createDataSource();
        }
    }
}
