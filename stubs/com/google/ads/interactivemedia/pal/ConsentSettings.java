/*
 * Stand-in for Google PAL's ConsentSettings (com.google.ads.interactivemedia.pal), which no
 * registry serves. The SDK builds it with no consent values set.
 */
package com.google.ads.interactivemedia.pal;

public final class ConsentSettings {

    private ConsentSettings() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Has no setters, unlike PAL's builder, on which consent such as allowing storage is set.
     */
    public static final class Builder {
        private Builder() {
        }

        public ConsentSettings build() {
            return new ConsentSettings();
        }
    }
}
