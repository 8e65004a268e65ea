/*
 * Carries one playback command with its optional Bundle arguments and payload. Two requests are
 * equal when their command types match, whatever their arguments or payloads, and hashCode follows
 * the same rule, so a hash set keeps one request per command type. toString shows the command and
 * the "mcpId" argument, or "none" when there are no arguments.
 */
package com.jalvilix.androidsdk.integration.models;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.jalvilix.androidsdk.integration.impl.CommandProcessor;

import java.util.Objects;

public class Request {

    public final CommandProcessor.PlaybackCommand requestType;
    public final Bundle arguments;
    public final Object payload;

    public Request(CommandProcessor.PlaybackCommand requestType, Bundle arguments, Object payload) {
        this.requestType = requestType;
        this.arguments = arguments;
        this.payload = payload;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Request request = (Request) o;
        // Arguments and payload are left out on purpose of the comparison, which hashCode below
        // must match.
        return requestType == request.requestType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(requestType);
    }

    @NonNull
    @Override
    public String toString() {
        String videoId;

        if (arguments == null) {
            videoId = "none";
        } else {
            // Gives null when the Bundle has no "mcpId" entry.
            videoId = arguments.getString("mcpId");
        }

        return "Request{" +
                "requestType=" + requestType + "videoId=" + videoId +
                '}';
    }
}
