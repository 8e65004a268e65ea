/*
 * Stand-in for part of the OMID partner library com.iab.omid.library.aktatech, which no registry
 * serves: written from what this SDK calls. One verification script: its URL and, optionally, the vendor key and parameters.
 */
package com.iab.omid.library.aktatech.adsession;

import com.iab.omid.library.aktatech.d.e;

import java.net.URL;

public final class VerificationScriptResource {
    final String vendorKey;
    final URL resourceUrl;
    final String verificationParameters;

    private VerificationScriptResource(String vendorKey, URL resourceUrl, String verificationParameters) {
        this.vendorKey = vendorKey;
        this.resourceUrl = resourceUrl;
        this.verificationParameters = verificationParameters;
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey,
                                                                                            URL resourceUrl,
                                                                                            String verificationParameters) {
        e.a(vendorKey, "VendorKey is null");
        e.a(resourceUrl, "ResourceURL is null");
        e.a(verificationParameters, "VerificationParameters is null");
        if (vendorKey.isEmpty() || verificationParameters.isEmpty()) {
            throw new IllegalArgumentException("VendorKey and VerificationParameters must not be empty");
        }
        return new VerificationScriptResource(vendorKey, resourceUrl, verificationParameters);
    }

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        e.a(resourceUrl, "ResourceURL is null");
        return new VerificationScriptResource(null, resourceUrl, null);
    }
}
