/*
 * Plain mutable holder of UI switches that callers set directly; each field starts at the default
 * shown and nothing here checks or links the values.
 */
package com.jalvilix.androidsdk.integration.configs;

import android.view.View;

import java.util.ArrayList;

public class UIConfig {
    public boolean isExternalCCActive = false;
    public double externalCCDisplayOffset = 0;
    @Deprecated
    public boolean isChromecastActive = false;
    public boolean isAdClickPopupActive = true;
    public boolean isAdWebViewEnabled = true;
    public boolean isAdIconRenderingEnabled = true;
    public boolean isVrPlayerActive = false;
    public boolean isLoadingSpinnerActive = true;
    /**
     * Starts empty; callers add views to this same list object.
     */
    public ArrayList<View> friendlyObstructionViews = new ArrayList<>();
    public boolean isCropToFit = false;
}
