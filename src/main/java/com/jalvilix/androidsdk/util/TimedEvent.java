/*
 * Holds an immutable time and type plus a mutable Bundle. When the caller passes a Bundle, that
 * same object is kept, so changes made through addString are seen by both.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * A metadata or caption event due at a playhead time (ms), with its data in a Bundle.
 */
public class TimedEvent {

    public enum MetadataType {EVENT_METADATA, EVENT_AD, EVENT_AD_FINISHED, EVENT_608, EVENT_TTML, EVENT_CC}

    private final long time;
    private final MetadataType type;
    private final Bundle bundle;

    public TimedEvent(long time, MetadataType type) {
        this(time, type, new Bundle());
    }

    public TimedEvent(long time, MetadataType type, Bundle bundle) {
        this.time = time;
        this.type = type;
        // A null bundle becomes an empty one, so getBundle and getInteger never meet null.
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public long getTime() {
        return time;
    }

    public MetadataType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }

    /** The int under key; a numeric string is parsed, anything else gives 0. */
    public int getInteger(String key) {
        // A Number is truncated, so 3.9 gives 3. A string is parsed strictly: "42" gives 42, but "
        // 42" or "4.2" give 0, as does a missing key.
        Object value = bundle.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void addString(String key, String value) {
        bundle.putString(key, value);
    }

    @Override
    public String toString() {
        return "TimedEvent{" + type + " @" + time + "}";
    }
}
