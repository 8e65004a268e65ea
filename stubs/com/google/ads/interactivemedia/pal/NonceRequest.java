/*
 * Stand-in for Google PAL's NonceRequest (com.google.ads.interactivemedia.pal), which no registry
 * serves: the values that describe the ad request the nonce is made for.
 */
package com.google.ads.interactivemedia.pal;

import android.net.Uri;

public final class NonceRequest {
    private final Builder values;

    /**
     * The builder itself is kept, not copied, so setters called on it after build() still change
     * this request's query and so its nonce.
     */
    private NonceRequest(Builder values) {
        this.values = values;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The request as a query string, in a fixed key order, with unset values left out.
     */
    String toQuery() {
        Uri.Builder query = new Uri.Builder();
        append(query, "url", values.descriptionURL);
        append(query, "omidv", values.omidVersion);
        append(query, "omidpn", values.omidPartnerName);
        append(query, "omidpv", values.omidPartnerVersion);
        append(query, "pt", values.playerType);
        append(query, "pv", values.playerVersion);
        append(query, "ap", values.willAdAutoPlay);
        append(query, "mu", values.willAdPlayMuted);
        append(query, "icons", values.iconsSupported);
        append(query, "ppid", values.ppid);
        append(query, "w", values.videoPlayerWidth);
        append(query, "h", values.videoPlayerHeight);
        return query.build().getEncodedQuery();
    }

    private static void append(Uri.Builder query, String key, Object value) {
        if (value != null) {
            query.appendQueryParameter(key, String.valueOf(value));
        }
    }

    public static final class Builder {
        private String descriptionURL;
        private String omidVersion;
        private String omidPartnerName;
        private String omidPartnerVersion;
        private String playerType;
        private String playerVersion;
        private Boolean willAdAutoPlay;
        private Boolean willAdPlayMuted;
        private Boolean iconsSupported;
        private String ppid;
        private Integer videoPlayerWidth;
        private Integer videoPlayerHeight;

        private Builder() {
        }

        public Builder descriptionURL(String descriptionURL) {
            this.descriptionURL = descriptionURL;
            return this;
        }

        public Builder omidVersion(String omidVersion) {
            this.omidVersion = omidVersion;
            return this;
        }

        public Builder omidPartnerName(String omidPartnerName) {
            this.omidPartnerName = omidPartnerName;
            return this;
        }

        public Builder omidPartnerVersion(String omidPartnerVersion) {
            this.omidPartnerVersion = omidPartnerVersion;
            return this;
        }

        public Builder playerType(String playerType) {
            this.playerType = playerType;
            return this;
        }

        public Builder playerVersion(String playerVersion) {
            this.playerVersion = playerVersion;
            return this;
        }

        public Builder willAdAutoPlay(Boolean willAdAutoPlay) {
            this.willAdAutoPlay = willAdAutoPlay;
            return this;
        }

        public Builder willAdPlayMuted(Boolean willAdPlayMuted) {
            this.willAdPlayMuted = willAdPlayMuted;
            return this;
        }

        public Builder iconsSupported(Boolean iconsSupported) {
            this.iconsSupported = iconsSupported;
            return this;
        }

        public Builder ppid(String ppid) {
            this.ppid = ppid;
            return this;
        }

        public Builder videoPlayerWidth(Integer videoPlayerWidth) {
            this.videoPlayerWidth = videoPlayerWidth;
            return this;
        }

        public Builder videoPlayerHeight(Integer videoPlayerHeight) {
            this.videoPlayerHeight = videoPlayerHeight;
            return this;
        }

        public NonceRequest build() {
            return new NonceRequest(this);
        }
    }
}
