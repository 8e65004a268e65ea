/*
 * A one-method interface the app implements; onTouchUp takes and returns nothing.
 */
package com.jalvilix.androidsdk.util;

/**
 * Implemented by the app to hear when the user has touched a control bar button.
 */
public interface InteractionListener {
    void onTouchUp();
}
