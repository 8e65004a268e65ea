/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. What a native ad session runs with: the partner, the OMID JS service script and the
 * verification scripts.
 */
package com.iab.omid.library.aktatech.adsession;

import com.iab.omid.library.aktatech.d.e;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdSessionContext {
    final Partner partner;
    final String omidJsScriptContent;
    final List<VerificationScriptResource> verificationScriptResources;
    final String contentUrl;
    final String customReferenceData;

    private AdSessionContext(Partner partner, String omidJsScriptContent, List<VerificationScriptResource> resources,
                             String contentUrl, String customReferenceData) {
        this.partner = partner;
        this.omidJsScriptContent = omidJsScriptContent;
        this.verificationScriptResources = Collections.unmodifiableList(new ArrayList<>(resources));
        this.contentUrl = contentUrl;
        this.customReferenceData = customReferenceData;
    }

    public static AdSessionContext createNativeAdSessionContext(Partner partner, String omidJsScriptContent,
                                                                List<VerificationScriptResource> verificationScriptResources,
                                                                String contentUrl, String customReferenceData) {
        e.a(partner, "Partner is null");
        e.a(omidJsScriptContent, "OM SDK JS script content is null");
        e.a(verificationScriptResources, "VerificationScriptResources is null");
        return new AdSessionContext(partner, omidJsScriptContent, verificationScriptResources, contentUrl,
                customReferenceData);
    }
}
