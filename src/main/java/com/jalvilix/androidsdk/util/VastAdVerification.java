/*
 * Wraps one verification JSON object and reads its fields on demand. The vendor, tracking, JS
 * resource and params getters each read from the JSON on first call and cache the result in a
 * field, returning null when the wrapped JSON is null. getURLForJSResource builds on
 * getJSResource, which searches the resource list.
 */
package com.jalvilix.androidsdk.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastAdVerification {
    private JSONObject verificationJson;
    private String vendor;
    private JSONArray tracking;
    private JSONArray jsResources;
    private String params;


    public VastAdVerification(JSONObject adVerification) throws JSONException{
        verificationJson = adVerification;
    }

    public JSONObject getVastAdVerification(){
        return verificationJson;
    }

    public String getVendor(){
        if((vendor == null) && (verificationJson != null)){
            vendor = verificationJson.optString("vendor", "");
        }
        return vendor;
    }
    public JSONArray getTracking(){
        if((tracking == null) && (verificationJson != null)){
            tracking = verificationJson.optJSONArray("tracking");
        }
        return tracking;
    }
    public JSONArray getJsResources(){
        if ((jsResources == null) && (verificationJson != null)){
            jsResources = verificationJson.optJSONArray("js_resource");
        }
        return jsResources;
    }

    /**
     * Returns the first entry whose "api_framework" equals apiFramework ignoring case, or an empty
     * JSONObject when there is no list or no match.
     */
    public JSONObject getJSResource(String apiFramework){
        JSONObject resource = new JSONObject();
        JSONArray resources = getJsResources();
        if (resources != null) {
            for (int r=0; r < resources.length(); r++) {
                JSONObject resourceTest = resources.optJSONObject(r);
                String frameworkTest = resourceTest.optString("api_framework", "");
                if(frameworkTest.equalsIgnoreCase(apiFramework)){
                    resource = resourceTest;
                    break;
                }
            }
        }
        return (resources == null ? new JSONObject() : resource);
    }

    /**
     * With no matching resource the URL text is "", which java.net.URL rejects with
     * MalformedURLException.
     */
    public URL getURLForJSResource(String apiFramework) throws MalformedURLException {
        JSONObject resource = getJSResource(apiFramework);
        URL scriptUrl = new URL(resource.optString("url", ""));

        return scriptUrl;
    }

    public String getParams(){
        if ((params == null) && (verificationJson != null)){
            params = verificationJson.optString("params", "");
        }
        return params;
    }
}
